/*
 * Answers every request with one HttpHandler bound to 127.0.0.1. handle reads query and POST form
 * parameters and looks up the session from the JSESSIONID cookie, then passes both to route, which
 * picks a handler by path and returns the status that handle logs. The constructor reads the
 * pipe-separated data tables once, skipping blank and # lines, while content files are read whole
 * on each request before any Range is applied. Sessions, tickets, records and joins change under
 * the instance lock, which the synchronized handlers and the session lookup take.
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the e-platform server (app endpoints under
 * /ep/, see shared/PROTOCOL.md M1-M7, P1-P8), its CAS sign-in (/cas/), the update service (/update/) and the CC video
 * service (/cc/video/{videoId}). One JDK com.sun.net.httpserver program; every reply is worked out from the data
 * folder (users, modules, grants, coursewares, media, content files) and this instance's in-memory state (sessions,
 * tickets, captchas, joins, records). A fresh start is a fresh state.
 *
 * Start: java stubserver.StubServer [port=18080] [dataDir=stubs/server/data]; in tests StubServer.start(port, dir).
 *
 * Paths: /cas/client/get_tgt, /cas/client/get_st, /cas/captcha.png, /cas/web/register/save; /ep/cas_security_check
 * (app-id, ?st=), /ep/cas_security_logout; /ep/home/... (401 without a signed-in JSESSIONID session); /content/... and
 * /ep/content/... (files of data/content, free); /stream/... (files of data/stream, need a token); /update/... (files
 * of data/update); /cc/video/{id} (data/cc/{id}.mp4). In served .xml/.html/.json text "{HOST}" becomes
 * "http://" + the request's Host, so data URLs follow the port. Files answer Range: bytes=N- with 206. data/quirks.txt
 * names paths answered as a failing server (a status) or one that ignores Range (200) would.
 *
 * Token rule (P4): the "stream" domain is everything under /stream/ (the Flash items' and the HTML cue points' _a.flv
 * audio). Such a URL needs ?uid=&due=&base=&token= where due is an epoch second not yet past, base a prefix of the
 * path ("/stream/") and token = first 32 hex digits of SHA-256(secret|uid|due|base), secret random per instance;
 * otherwise 403. P4 hands out uid, dur (= due, two hours ahead), base and token. Video mp4s (protocol 2) are plain
 * content: the catalogue queues them without a token.
 */
public class StubServer implements HttpHandler {

	static final String STREAM_BASE = "/stream/";

	/** One learning record of a user's sco in a courseware (P7 writes, P3/P5/P6/M3/M7 read). */
	public static class ScoRecord {
		public long id;
		public String userid;
		public long coursewareId;
		public String scoId;
		public int learnDuration;
		public int completionStatus;
		public String suspendData;
		public long lastAccessTime;
	}

	static class User {
		long id;
		String userid, password, nick;
	}

	static class Module {
		long id;
		String code, name, desc, teacher, adviceTime, trialDays;

		boolean trial() {
			return !trialDays.isEmpty();
		}
	}

	static class Grant {
		long moduleId;
		String alias, leftTime;
		boolean informal;
	}

	static class Courseware {
		long id, moduleId;
		int type, learnTime;
		String name, teacher, entry;
	}

	static class Session {
		String id, userid, captcha;
		Long coursewareId;
		int sequence;
	}

	private final File dataDir;
	private final int port;
	private HttpServer server;
	private ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private final String secret = Long.toHexString(random.nextLong());

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<Long, Module> modules = new LinkedHashMap<Long, Module>();
	private final Map<String, List<Grant>> grants = new HashMap<String, List<Grant>>();
	private final Map<Long, Courseware> coursewares = new LinkedHashMap<Long, Courseware>();
	private final Map<Long, String[]> media = new HashMap<Long, String[]>();
	private final Map<String, String> quirks = new HashMap<String, String>();

	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> tgts = new HashMap<String, String>();
	private final Map<String, String[]> sts = new HashMap<String, String[]>();
	private final List<ScoRecord> records = new ArrayList<ScoRecord>();
	private final List<String[]> objectives = new ArrayList<String[]>();
	private String latestCaptcha;
	private long recordSeq;

	StubServer(int port, File dataDir) throws IOException {
		this.port = port;
		this.dataDir = dataDir.getCanonicalFile();
		for (String[] r : rows("users.txt")) {
			User u = new User();
			u.id = Long.parseLong(r[0]);
			u.userid = r[1];
			u.password = r[2];
			u.nick = r[3];
			users.put(u.userid, u);
			grants.put(u.userid, new ArrayList<Grant>());
		}
		for (String[] r : rows("modules.txt")) {
			Module m = new Module();
			m.id = Long.parseLong(r[0]);
			m.code = r[1];
			m.name = r[2];
			m.desc = r[3];
			m.teacher = r[4];
			m.adviceTime = r[5];
			m.trialDays = r[6];
			modules.put(m.id, m);
		}
		for (String[] r : rows("grants.txt")) {
			Grant g = new Grant();
			g.moduleId = Long.parseLong(r[1]);
			g.alias = r[2];
			g.leftTime = r[3];
			grants.get(r[0]).add(g);
		}
		for (String[] r : rows("coursewares.txt")) {
			Courseware c = new Courseware();
			c.id = Long.parseLong(r[0]);
			c.moduleId = Long.parseLong(r[1]);
			c.type = Integer.parseInt(r[2]);
			c.name = r[3];
			c.teacher = r[4];
			c.learnTime = Integer.parseInt(r[5]);
			c.entry = r[6];
			coursewares.put(c.id, c);
		}
		for (String[] r : rows("media.txt"))
			media.put(Long.parseLong(r[0]), new String[] { r[1], r[2] });
		for (String[] r : rows("quirks.txt"))
			quirks.put(r[0], r[1]);
	}

	public static StubServer start(int port, File dataDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		StubServer s = new StubServer(port, dataDir);
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		System.out.println("stub server on http://127.0.0.1:" + port + "/ serving " + s.dataDir);
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		start(port, dir);
	}

	/** Text of the latest captcha drawn (also logged). */
	public synchronized String latestCaptcha() {
		return latestCaptcha;
	}

	/** Copies of the learning records of one user, in the order they were first saved. */
	public synchronized List<ScoRecord> records(String userid) {
		List<ScoRecord> list = new ArrayList<ScoRecord>();
		for (ScoRecord r : records) {
			if (r.userid.equals(userid)) {
				ScoRecord c = new ScoRecord();
				c.id = r.id;
				c.userid = r.userid;
				c.coursewareId = r.coursewareId;
				c.scoId = r.scoId;
				c.learnDuration = r.learnDuration;
				c.completionStatus = r.completionStatus;
				c.suspendData = r.suspendData;
				c.lastAccessTime = r.lastAccessTime;
				list.add(c);
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ dispatch

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 500;
		String user = "-";
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			Session s = session(ex);
			if (s != null && s.userid != null)
				user = s.userid;
			status = route(ex, path, p, s);
		} catch (Exception e) {
			if (ex.getResponseCode() > 0) {
				// the client went away while the body was written
				status = ex.getResponseCode();
				user += " aborted: " + e.getMessage();
			} else {
				e.printStackTrace();
				status = send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + ex.getRequestMethod() + " "
					+ ex.getRequestURI() + " -> " + status + " [" + user + "]");
			ex.close();
		}
	}

	int route(HttpExchange ex, String path, Map<String, String> p, Session s) throws Exception {
		String quirk = quirks.get(path);
		if (quirk != null && !quirk.equals("200"))
			return send(ex, Integer.parseInt(quirk), "text/plain", new byte[0]);
		if (path.equals("/cas/client/get_tgt"))
			return getTgt(ex, p);
		if (path.equals("/cas/client/get_st"))
			return getSt(ex, p);
		if (path.equals("/cas/captcha.png"))
			return captcha(ex, s);
		if (path.equals("/cas/web/register/save"))
			return register(ex, p, s);
		if (path.equals("/ep/cas_security_check"))
			return checkSt(ex, p, path);
		if (path.equals("/ep/cas_security_logout")) {
			synchronized (this) {
				if (s != null)
					sessions.remove(s.id);
			}
			return json(ex, 200, map("success", true));
		}
		if (path.startsWith("/ep/home/")) {
			if (s == null || s.userid == null)
				return json(ex, 401, map("success", false, "errMsg", "sign-in required"));
			return app(ex, path.substring("/ep/home/".length()).split("/"), p, s);
		}
		if (path.startsWith("/ep/content/"))
			return file(ex, "content/" + path.substring("/ep/content/".length()));
		if (path.startsWith("/content/") || path.startsWith("/update/"))
			return file(ex, path.substring(1));
		if (path.startsWith(STREAM_BASE)) {
			if (!tokenValid(path, p))
				return send(ex, 403, "text/plain", "token required".getBytes(StandardCharsets.UTF_8));
			return file(ex, path.substring(1));
		}
		if (path.startsWith("/cc/video/"))
			return file(ex, "cc/" + path.substring("/cc/video/".length()) + ".mp4");
		return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ CAS

	synchronized int getTgt(HttpExchange ex, Map<String, String> p) throws IOException {
		User u = users.get(lower(p.get("userid")));
		if (u == null || !u.password.equals(p.get("password")))
			return json(ex, 200, map("success", false, "errMsg", "wrong userid or password"));
		String tgt = "TGT-" + randomHex();
		tgts.put(tgt, u.userid);
		return json(ex, 200, map("success", true, "tgt", tgt, "st", newSt(u.userid, p.get("service"))));
	}

	synchronized int getSt(HttpExchange ex, Map<String, String> p) throws IOException {
		String userid = tgts.get(p.get("tgt"));
		if (userid == null || !users.containsKey(userid))
			return json(ex, 200, map("success", false, "errMsg", "ticket granting ticket unknown"));
		return json(ex, 200, map("success", true, "st", newSt(userid, p.get("s")), "service", p.get("s")));
	}

	String newSt(String userid, String service) {
		String st = "ST-" + randomHex();
		sts.put(st, new String[] { userid, service });
		return st;
	}

	/** The app-id: validates and consumes the service ticket, opens a signed-in session. */
	synchronized int checkSt(HttpExchange ex, Map<String, String> p, String path) throws IOException {
		String[] st = sts.remove(p.get("st"));
		if (st == null || st[1] == null || !path.equals(URI.create(st[1]).getPath()) || !users.containsKey(st[0]))
			return json(ex, 200, map("success", false, "errMsg", "service ticket not valid"));
		User u = users.get(st[0]);
		Session s = newSession(ex);
		s.userid = u.userid;
		return json(ex, 200, map("success", true, "id", u.id, "userid", u.userid, "nick", u.nick));
	}

	int captcha(HttpExchange ex, Session s) throws IOException {
		String text = "";
		for (int i = 0; i < 4; i++)
			text += random.nextInt(10);
		synchronized (this) {
			if (s == null)
				s = newSession(ex);
			s.captcha = text;
			latestCaptcha = text;
		}
		System.out.println("captcha for session " + s.id + ": " + text);
		BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 40);
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(random.nextInt(0xffffff)).brighter());
			g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
		}
		g.setColor(new Color(30, 60, 140));
		drawDigits(g, text, 10, 8, 14, 24);
		g.dispose();
		return send(ex, 200, "image/png", png(img));
	}

	synchronized int register(HttpExchange ex, Map<String, String> p, Session s) throws IOException {
		String userid = lower(p.get("userid"));
		String password = str(p.get("password"));
		List<Object> errors = new ArrayList<Object>();
		String captcha = s == null ? null : s.captcha;
		if (captcha == null || !captcha.equalsIgnoreCase(str(p.get("__captcha_str_key")).trim())) {
			errors.add(map("field", "__captcha_str_key", "msg", "is wrong"));
			if (s != null)
				s.captcha = null;
		}
		if (userid.length() < 5 || userid.length() > 35 || !userid.matches("[a-z0-9_.@-]+"))
			errors.add(map("field", "userid", "msg", "must be 5-35 letters, digits or _.@-"));
		else if (users.containsKey(userid))
			errors.add(map("field", "userid", "msg", "is taken"));
		if (password.length() < 5 || password.length() > 15)
			errors.add(map("field", "password", "msg", "must be 5-15 characters"));
		else if (!password.equals(p.get("passwordConfirm")))
			errors.add(map("field", "password", "msg", "does not match the confirmation"));
		if (str(p.get("nick")).trim().isEmpty())
			errors.add(map("field", "nick", "msg", "is required"));
		if (!errors.isEmpty())
			return json(ex, 200, map("success", false, "validateErrors", errors, "errMsg", "registration refused"));
		User u = new User();
		for (User o : users.values())
			u.id = Math.max(u.id, o.id);
		u.id++;
		u.userid = userid;
		u.password = password;
		u.nick = p.get("nick");
		users.put(userid, u);
		grants.put(userid, new ArrayList<Grant>());
		s.captcha = null;
		return json(ex, 200, map("success", true));
	}

	// ------------------------------------------------------------------ app endpoints

	synchronized int app(HttpExchange ex, String[] seg, Map<String, String> p, Session s) throws Exception {
		String path = String.join("/", seg);
		User u = users.get(s.userid);
		String last = seg[seg.length - 1];
		if (path.startsWith("my/modules/list/")) {
			List<Object> rows = new ArrayList<Object>();
			for (Grant g : grants.get(u.userid)) {
				Module m = modules.get(g.moduleId);
				rows.add(row(moduleUserId(u, m.id), "moduleId", m.id, "moduleName", m.name, "moduleShortDesc", m.desc,
						"authSourceAlias", g.alias, "informalUser", g.informal, "leftTime", g.leftTime));
			}
			return json(ex, 200, page(rows, last, p));
		}
		if (path.startsWith("experience/modules/list/")) {
			List<Object> rows = new ArrayList<Object>();
			for (Module m : modules.values())
				if (m.trial() && grant(u, m.id) == null)
					rows.add(row(m.id, "name", m.name, "teacherName", m.teacher, "adviceTime", m.adviceTime, "moduleId", m.id,
							"moduleName", m.name, "moduleShortDesc", m.desc));
			return json(ex, 200, page(rows, last, p));
		}
		if (path.startsWith("my/modules/img/")) {
			Module m = modules.get(parseLong(last));
			if (m == null)
				return send(ex, 404, "text/plain", "no such module".getBytes(StandardCharsets.UTF_8));
			return send(ex, 200, "image/png", moduleImage(m));
		}
		if (path.equals("my/modules/js/normal") || path.equals("my/modules/js/experience"))
			return json(ex, 200, map("success", true, "lastLearn", lastLearn(u, last.equals("experience"))));
		if (path.startsWith("experience/modules/checkjoin/") || path.startsWith("experience/modules/join/")) {
			Module m = modules.get(parseLong(last));
			String err = m == null || !m.trial() ? "no such trial module" : grant(u, m.id) != null ? "you have joined this module already" : null;
			if (err != null)
				return json(ex, 200, map("success", false, "errorMsg", err));
			if (seg[2].equals("join")) {
				Grant g = new Grant();
				g.moduleId = m.id;
				g.alias = "Trial";
				g.informal = true;
				g.leftTime = m.trialDays + " days";
				grants.get(u.userid).add(g);
			}
			return json(ex, 200, map("success", true));
		}
		if (path.startsWith("my/modules/coursewares/mobile/"))
			return moduleCoursewares(ex, u, seg, p);
		if (path.startsWith("couresware/play/json/")) {
			Courseware c = coursewares.get(parseLong(last));
			if (c == null)
				return json(ex, 404, map("success", false, "errMsg", "no such courseware"));
			if (!mayPlay(u, c))
				return json(ex, 403, map("success", false, "errMsg", "no permission for this courseware"));
			s.coursewareId = c.id;
			s.sequence++;
			return json(ex, 200, map("success", true, "ctx", map("coursewareType", c.type, "coursewareHtmlUrl",
					host(ex) + "/content/" + c.entry, "sequenceToken", s.sequence)));
		}
		if (path.startsWith("couresware/play/video/info/")) {
			String[] md = media.get(parseLong(last));
			if (md == null)
				return json(ex, 200, map("success", false, "errMsg", "no such media"));
			if (md[0].equals("16"))
				return json(ex, 200, map("success", true, "url", map("protocol", 16, "def", 1, "defaultHost", host(ex) + "/cc/video", "url", md[1])));
			int def = 0;
			String[] suffixes = { "_hd.mp4", "_sd.mp4", "_mobile.mp4" };
			for (int i = 0; i < 3; i++)
				if (new File(dataDir, "content/" + md[1] + suffixes[i]).isFile())
					def |= 1 << i;
			return json(ex, 200, map("success", true, "url", map("protocol", 2, "def", def, "defaultHost", host(ex) + "/content", "url", md[1])));
		}
		if (!path.startsWith("couresware/runtime/"))
			return json(ex, 404, map("success", false, "errMsg", "unknown call"));
		// runtime calls act on the session's courseware, set by the last play/json
		Courseware c = s.coursewareId == null ? null : coursewares.get(s.coursewareId);
		path = path.substring("couresware/runtime/".length());
		if (c == null && !path.equals("manifest/xml"))
			return json(ex, 200, map("success", false, "errMsg", "no courseware opened in this session"));
		if (path.equals("manifest/xml")) {
			if (c == null || !c.entry.endsWith(".xml"))
				return send(ex, 404, "text/plain", "no manifest".getBytes(StandardCharsets.UTF_8));
			return file(ex, "content/" + c.entry);
		}
		if (path.equals("sco/records")) {
			List<Object> list = new ArrayList<Object>();
			for (ScoRecord r : records)
				if (r.userid.equals(u.userid) && r.coursewareId == c.id)
					list.add(map("id", r.id, "coursewareId", r.coursewareId, "scoId", r.scoId, "completionStatus", r.completionStatus,
							"learnDuration", r.learnDuration, "formatLearnDuration", String.format("%02d:%02d:%02d",
									r.learnDuration / 3600, r.learnDuration / 60 % 60, r.learnDuration % 60)));
			return json(ex, 200, map("success", true, "records", list));
		}
		if (path.equals("auth/token")) {
			String due = "" + (System.currentTimeMillis() / 1000 + 2 * 3600);
			String uid = "" + u.id;
			return json(ex, 200, map("success", true, "uid", uid, "token",
					Arrays.asList(map("domain", "stream", "dur", due, "token", sign(uid, due, STREAM_BASE), "base", STREAM_BASE))));
		}
		if (path.equals("record/init")) {
			ScoRecord latest = null;
			for (ScoRecord r : records)
				if (r.userid.equals(u.userid) && r.coursewareId == c.id && (latest == null || r.lastAccessTime >= latest.lastAccessTime))
					latest = r;
			return json(ex, 200, map("success", true, "record", latest == null ? null
					: map("exitNodeId", latest.scoId, "lastAccessTime", latest.lastAccessTime)));
		}
		if (path.equals("node/record/init")) {
			ScoRecord r = record(u, c, p.get("_node"), false);
			if (r == null)
				return json(ex, 200, map("success", true));
			Map<String, Object> m = map("success", true, "record", map("lastAccessTime", r.lastAccessTime));
			if (r.suspendData != null)
				m.put("suspendData", r.suspendData);
			return json(ex, 200, m);
		}
		if (path.equals("record/save"))
			return save(ex, u, c, p, s);
		return json(ex, 404, map("success", false, "errMsg", "unknown call"));
	}

	int moduleCoursewares(HttpExchange ex, User u, String[] seg, Map<String, String> p) throws Exception {
		Module m = null;
		if (seg.length > 5 && seg[4].equals("code")) {
			for (Module o : modules.values())
				if (o.code.equals(seg[5]))
					m = o;
		} else if (seg.length > 4)
			m = modules.get(parseLong(seg[4]));
		if (m == null)
			return json(ex, 200, map("success", false, "errMsg", "no such module"));
		if (grant(u, m.id) == null && !(m.trial() && "true".equals(p.get("_exp"))))
			return json(ex, 200, map("success", false, "errMsg", "you have no access to this module"));
		List<Object> list = new ArrayList<Object>();
		for (Courseware c : coursewares.values()) {
			if (c.moduleId != m.id)
				continue;
			int total = 0, completed = 0, seconds = 0, passed = 0;
			for (String[] item : items(c))
				if (item[2] != null)
					total++;
			for (ScoRecord r : records)
				if (r.userid.equals(u.userid) && r.coursewareId == c.id) {
					seconds += r.learnDuration;
					if (r.completionStatus == 1)
						completed++;
				}
			for (String[] o : objectives)
				if (o[0].equals(u.userid) && o[1].equals("" + c.id) && o[3].equals("1"))
					passed++;
			String htmlUrl = c.type == 4 ? "content/" + c.entry : host(ex) + "/content/" + c.entry;
			list.add(map("id", c.id, "name", c.name, "totalItems", total, "completedItems", completed, "passedObjectives", passed,
					"learnedMinutes", seconds, "totalObjectives", objectives(c), "courseware",
					map("type", c.type, "name", c.name, "teacherName", c.teacher, "learnTime", c.learnTime, "htmlUrl", htmlUrl)));
		}
		return json(ex, 200, map("success", true, "moduleUserId", moduleUserId(u, m.id), "coursewares", list));
	}

	int save(HttpExchange ex, User u, Courseware c, Map<String, String> p, Session s) throws IOException {
		String act = str(p.get("_act")), key = str(p.get("_key")), value = str(p.get("_value"));
		if (act.equals("sco") && p.get("_sco") != null) {
			ScoRecord r = record(u, c, p.get("_sco"), true);
			if (key.equals("session.time"))
				r.learnDuration += (int) Double.parseDouble(value);
			else if (key.equals("suspend.data"))
				r.suspendData = value;
			else if (key.equals("completion.status"))
				r.completionStatus = Integer.parseInt(value);
			else
				return json(ex, 200, map("success", false, "errMsg", "unknown key " + key));
			r.lastAccessTime = System.currentTimeMillis();
		} else if (act.equals("obj") && p.get("_obj") != null && key.equals("master.status")) {
			String[] o = null;
			for (String[] x : objectives)
				if (x[0].equals(u.userid) && x[1].equals("" + c.id) && x[2].equals(p.get("_obj")))
					o = x;
			if (o == null)
				objectives.add(o = new String[] { u.userid, "" + c.id, p.get("_obj"), null });
			o[3] = value;
		} else
			return json(ex, 200, map("success", false, "errMsg", "unknown record " + act + " " + key));
		s.sequence++;
		return json(ex, 200, map("success", true, "sequenceToken", s.sequence));
	}

	ScoRecord record(User u, Courseware c, String scoId, boolean create) {
		for (ScoRecord r : records)
			if (r.userid.equals(u.userid) && r.coursewareId == c.id && r.scoId.equals(scoId))
				return r;
		if (!create || scoId == null)
			return null;
		ScoRecord r = new ScoRecord();
		r.id = ++recordSeq;
		r.userid = u.userid;
		r.coursewareId = c.id;
		r.scoId = scoId;
		records.add(r);
		return r;
	}

	Object lastLearn(User u, boolean experience) throws Exception {
		ScoRecord last = null;
		for (ScoRecord r : records) {
			Courseware c = coursewares.get(r.coursewareId);
			if (r.userid.equals(u.userid) && modules.get(c.moduleId).trial() == experience
					&& (last == null || r.lastAccessTime >= last.lastAccessTime))
				last = r;
		}
		if (last == null)
			return null;
		Courseware c = coursewares.get(last.coursewareId);
		String node = "";
		for (String[] item : items(c))
			if (item[0].equals(last.scoId))
				node = item[1];
		return map("coursewareId", c.id, "coursewareName", c.name, "lastLearnTime", last.lastAccessTime, "moduleUserId",
				moduleUserId(u, c.moduleId), "exitNodeName", node);
	}

	boolean mayPlay(User u, Courseware c) {
		return grant(u, c.moduleId) != null || modules.get(c.moduleId).trial();
	}

	Grant grant(User u, long moduleId) {
		for (Grant g : grants.get(u.userid))
			if (g.moduleId == moduleId)
				return g;
		return null;
	}

	static long moduleUserId(User u, long moduleId) {
		return u.id * 10000 + moduleId;
	}

	static Map<String, Object> row(Object id, Object... columns) {
		List<Object> cols = new ArrayList<Object>();
		for (int i = 0; i < columns.length; i += 2)
			cols.add(map("name", columns[i], "value", "" + columns[i + 1]));
		return map("id", "" + id, "columns", cols);
	}

	static Map<String, Object> page(List<Object> rows, String page, Map<String, String> p) {
		int size = p.get("pageCount") == null ? 10 : Integer.parseInt(p.get("pageCount"));
		int from = Math.min(rows.size(), (Math.max(1, Integer.parseInt(page)) - 1) * size);
		List<Object> body = rows.subList(from, Math.min(rows.size(), from + size));
		return map("success", true, "count", body.size(), "body", body);
	}

	// ------------------------------------------------------------------ manifests

	/** Items of a courseware's manifest as {id, title, leafOrNull}; a leaf is an item that points at content. */
	List<String[]> items(Courseware c) throws Exception {
		List<String[]> list = new ArrayList<String[]>();
		Element root = manifest(c);
		if (root == null)
			return list;
		NodeList nodes = root.getElementsByTagName("item");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (c.type == 1)
				list.add(new String[] { e.getAttribute("identifier"), childText(e, "title"), e.hasAttribute("identifierref") ? "" : null });
			else if (c.type == 2 && !"3".equals(e.getAttribute("type")))
				list.add(new String[] { e.getAttribute("id"), childText(e, "title"), e.getAttribute("href").isEmpty() ? null : "" });
			else if (c.type == 3)
				list.add(new String[] { e.getAttribute("id"), e.getAttribute("title"), e.hasAttribute("video-entry") ? "" : null });
		}
		return list;
	}

	int objectives(Courseware c) throws Exception {
		Element root = manifest(c);
		int n = 0;
		if (root != null && c.type == 3) {
			NodeList tags = root.getElementsByTagName("tag");
			for (int i = 0; i < tags.getLength(); i++)
				if ("true".equals(((Element) tags.item(i)).getAttribute("is-objective")))
					n++;
		}
		return n;
	}

	Element manifest(Courseware c) throws Exception {
		File f = new File(dataDir, "content/" + c.entry);
		if (c.type > 3 || !f.isFile())
			return null;
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
	}

	static String childText(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				return n.getTextContent().trim();
		return "";
	}

	// ------------------------------------------------------------------ files, tokens

	int file(HttpExchange ex, String rel) throws IOException {
		File f = new File(dataDir, rel).getCanonicalFile();
		File root = new File(dataDir, rel.substring(0, rel.indexOf('/')));
		if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile())
			return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		byte[] data = Files.readAllBytes(f.toPath());
		String name = f.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = ext.equals("xml") ? "text/xml; charset=UTF-8" : ext.equals("html") || ext.equals("htm") ? "text/html; charset=UTF-8"
				: ext.equals("json") ? "application/json; charset=UTF-8" : ext.equals("png") ? "image/png" : ext.equals("mp4") ? "video/mp4"
				: ext.equals("flv") ? "video/x-flv" : ext.equals("apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		if (type.contains("charset"))
			data = new String(data, StandardCharsets.UTF_8).replace("{HOST}", host(ex)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-\\d*") && !"200".equals(quirks.get(ex.getRequestURI().getPath()))) {
			String[] r = range.substring(6).split("-", -1);
			long from = Long.parseLong(r[0]);
			long to = r[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(r[1]), data.length - 1);
			if (from >= data.length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				return send(ex, 416, type, new byte[0]);
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			return send(ex, 206, type, Arrays.copyOfRange(data, (int) from, (int) to + 1));
		}
		return send(ex, 200, type, data);
	}

	boolean tokenValid(String path, Map<String, String> p) {
		String uid = p.get("uid"), due = p.get("due"), base = p.get("base"), token = p.get("token");
		if (uid == null || due == null || base == null || token == null || !due.matches("\\d{1,12}"))
			return false;
		return path.startsWith(base) && Long.parseLong(due) >= System.currentTimeMillis() / 1000 && token.equals(sign(uid, due, base));
	}

	String sign(String uid, String due, String base) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((secret + "|" + uid + "|" + due + "|" + base).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 16; i++)
				sb.append(String.format("%02x", d[i]));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ images

	byte[] moduleImage(Module m) throws IOException {
		BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((m.id * 0.137f) % 1, 0.45f, 0.9f));
		g.fillRect(0, 0, 120, 80);
		g.setColor(Color.WHITE);
		g.fillOval(8, 8, 34, 34);
		g.setColor(Color.DARK_GRAY);
		drawDigits(g, "" + m.id, 50, 44, 14, 26);
		g.dispose();
		return png(img);
	}

	/** Draws digits as seven-segment strokes, so no font is needed. */
	static void drawDigits(Graphics2D g, String digits, int x, int y, int w, int h) {
		// segments a b c d e f g per digit
		String[] on = { "1111110", "0110000", "1101101", "1111001", "0110011", "1011011", "1011111", "1110000", "1111111", "1111011" };
		g.setStroke(new BasicStroke(3));
		for (char ch : digits.toCharArray()) {
			String s = on[ch - '0'];
			int m = y + h / 2, b = y + h, r = x + w;
			int[][] seg = { { x, y, r, y }, { r, y, r, m }, { r, m, r, b }, { x, b, r, b }, { x, m, x, b }, { x, y, x, m }, { x, m, r, m } };
			for (int i = 0; i < 7; i++)
				if (s.charAt(i) == '1')
					g.drawLine(seg[i][0], seg[i][1], seg[i][2], seg[i][3]);
			x += w + 8;
		}
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ HTTP helpers

	Session session(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null)
			return null;
		for (String part : cookie.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("JSESSIONID"))
				synchronized (this) {
					return sessions.get(kv[1]);
				}
		}
		return null;
	}

	Session newSession(HttpExchange ex) {
		Session s = new Session();
		s.id = randomHex().toUpperCase();
		sessions.put(s.id, s);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
		return s;
	}

	String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (h != null ? h : "127.0.0.1:" + port);
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		if (ex.getRequestMethod().equals("POST")) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	static void parseForm(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty())
				p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	static int json(HttpExchange ex, int status, Object body) throws IOException {
		StringBuilder sb = new StringBuilder();
		writeJson(body, sb);
		return send(ex, status, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type);
		h.set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
		return status;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static void writeJson(Object o, StringBuilder sb) {
		if (o == null || o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
				sb.append(sep);
				writeJson(e.getKey(), sb);
				sb.append(':');
				writeJson(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object e : (List<Object>) o) {
				sb.append(sep);
				writeJson(e, sb);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char ch : o.toString().toCharArray()) {
				if (ch == '"' || ch == '\\')
					sb.append('\\').append(ch);
				else if (ch < 0x20)
					sb.append(String.format("\\u%04x", (int) ch));
				else
					sb.append(ch);
			}
			sb.append('"');
		}
	}

	List<String[]> rows(String name) throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				list.add(line.split("\\|", -1));
		return list;
	}

	String randomHex() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	static long parseLong(String s) {
		return s.matches("\\d{1,18}") ? Long.parseLong(s) : -1;
	}

	static String lower(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	static String str(String s) {
		return s == null ? "" : s;
	}
}
