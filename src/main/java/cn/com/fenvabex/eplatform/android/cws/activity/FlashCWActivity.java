/*
 * Plays the audio or video stream of one Flash courseware item through a bound AudioService and
 * records how long the learner listened. Once the service connects, initPlay resolves cached or
 * remote manifest data. The shared asyncRequestListener then chains the requests: play info,
 * catalogue, item XML, token. initAudio hands the final URL to the player, either a stream URL or
 * a finished local download. The first buffering update starts playback and a 5-second handler
 * chain that credits learn time to the local database. currentTime (stream start offset in
 * seconds), lastTime (shown position in ms), sco_id and the span lists in asynTask are shared by
 * the UI callbacks, the player callbacks and that chain.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareFlashCata;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareFlashCatas;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareFlashRes;
import cn.com.fenvabex.eplatform.android.cws.model.LearnRecordDBHelper;
import cn.com.fenvabex.eplatform.android.cws.service.AudioService;
import cn.com.fenvabex.eplatform.android.cws.util.AsyncTaskUtil;
import cn.com.fenvabex.eplatform.android.cws.util.CaclLearnTime;
import cn.com.fenvabex.eplatform.android.cws.util.UmengAnalyticsUtil;
import cn.com.fenvabex.eplatform.android.cws.xml.ParseCoursewareCata;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.util.FileUtils;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.MD5Utils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;

import io.vov.vitamio.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashCWActivity extends CWSBaseActivity {

	public static final String TAG = "FlashCWActivity";
	private List<CoursewareFlashCata> flashCataItems;
	private List<CoursewareFlashRes> flashCateReses;
	
	private LearnRecordDBHelper dbHelper;
	private String coursewareName;
	private String coursewareItemName;
	private Dialog dialog;
	// 当前播放课件sco的id
	private String sco_id = "";
	/**
	 * Base prefix that resource hrefs from the catalogue are appended to; it always ends with "/".
	 * Online it comes from the play-info response, offline it is read back from the hostPath file.
	 */
	private String manifestRootPath;
	private DownloadManager downloadManager;
	private String dirName;
	/**
	 * Course identifiers come from intent extras and default to 0 or null when absent; they are
	 * part of every cache path, request id and database key below.
	 */
	private long coursewareId;
	private int coursewareType;
	private String coursewareItemId;
	/**
	 * Stream URL parsed from the item XML; initAudio appends the query string to it.
	 */
	private String flvPath;
	private long moduleUserId;
	/**
	 * Local text file holding manifestRootPath, so an offline run can rebuild resource paths.
	 */
	private String hostPath;
	/**
	 * Local copy of the catalogue XML; loadManifest reuses it even when online.
	 */
	private String manifestPath;

	private ProgressBar progressBar;
	private TextView tv_cur_time;
	private SeekBar seekBar;
	private ImageView imageView;
	/**
	 * Resume position in milliseconds from the intent; prepareData consumes it once.
	 */
	private int playRecordedTime = 0;
	
	/**
	 * True while playing a downloaded file. Positions reported by the player are then absolute; a
	 * stream instead starts at currentTime, so that offset must be added.
	 */
	private boolean isFlvExist = false;
	/**
	 * One-shot flags that let the next progress report move lastTime straight to the reported
	 * position instead of stepping it by one second.
	 */
	private boolean hasSeektoProgress = false;
	private boolean isSelectedItem = false;
	
	/**
	 * Stream start offset in seconds, sent as the s parameter and added to every progress report
	 * for streams.
	 */
	private int currentTime = 0;
	/**
	 * Displayed position in milliseconds, driven only by updateProgress and reset to 0 for each
	 * new item.
	 */
	private int lastTime;
	
	private AudioService.PlayTasker tasker;
	public static final int MSG_CAL_LRC = 3;
	/**
	 * Seconds between database saves, and also the learn time each save credits, so one playing
	 * interval adds exactly 5.
	 */
	private static final int SAVE_LEARN_TIME_DURATION = 5;
	private SimpleDateFormat format;
	/**
	 * Set when buffering starts during playback, so a buffering-end event restores the play button
	 * only if the spinner was shown.
	 */
	private boolean isStart;
	private boolean mIsBound;
	private AsyncTaskUtil asynTask;

	// 用于播放前，进度跳转到对应时间
	private boolean isInitStartAudio = true;

	// A newly loaded source starts at its first buffering update; later updates leave a pause alone.
	private boolean needStartAudio = false;

	/**
	 * Wall-clock time of the last onResume, used to measure the visible duration reported in
	 * onPause.
	 */
	private long startTime;
	
	/**
	 * learnTime value from the server's suspendData for the current sco; saveTimeSpan merges it
	 * with the locally stored spans.
	 */
	protected String learnTimeString = "";
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CAL_LRC:
				parseLearnRecords();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_html_coursewares);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.html_courseware, menu);
		return true;
	}
	
	/**
	 * Home flushes any unsent learn records and closes the screen. Any other menu item opens the
	 * catalogue dialog, or shows a toast while no catalogue has loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					asynTask.submitSurplusRecord();
				}
			}).start();
			// The calling thread waits half a second after starting the submission thread before
			// finish is called.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
		} else {
			if (flashCataItems == null) {
				ToastUtils.showToastInUIQueue(this, R.string.no_html_label);
			} else {
				showDialog();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back gets the same flush-then-finish handling as the home button, and the event still
		// reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					asynTask.submitSurplusRecord();
				}
			}).start();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 每5秒钟插入本地数据库
	 */
	protected void parseLearnRecords() {
		// Each run credits 5 seconds to the current sco only while the player is playing. It then
		// reposts itself, even after an exception. The chain stops only when a null dbHelper,
		// onDestroy or a newer load removes the pending message.
		if (dbHelper != null) {
			try {
				if (tasker != null && tasker.isPlaying()) {
					// Each run stands for one message interval.
					dbHelper.saveScoLearnDuration(moduleUserId, AccountHolder.account.userid, coursewareId, sco_id, SAVE_LEARN_TIME_DURATION, 0);
					saveTimeSpan();
					// A new span opens where saveTimeSpan just closed the last one; for example
					// lastTime 65400 ms becomes second 65.
					asynTask.startTimeList.add(lastTime / 1000);
				}
				sendParseLearnRecordsMessage();
			} catch (Exception e) {
				sendParseLearnRecordsMessage();
			}
		}
	}

	/**
	 * 插入数据库消息发送
	 */
	protected void sendParseLearnRecordsMessage() {
		if (handler != null) {
			Message msg = handler.obtainMessage(MSG_CAL_LRC);
			// The delay is 5 * 1000 = 5000 ms.
			handler.sendMessageDelayed(msg, SAVE_LEARN_TIME_DURATION * 1000);
		}
	}

	@Override
	protected void findView() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tv_cur_time = (TextView) findViewById(R.id.text1);
		
		imageView = (ImageView) findViewById(R.id.imageView1);

		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// Seeking stays disabled until the first buffering update of a loaded source enables it.
		seekBar.setEnabled(false);

		findViewById(R.id.checkbox).setVisibility(View.GONE);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A downloaded file is seeked in the player directly. A stream is reloaded
				// instead: a fresh token request restarts it at currentTime, for example progress
				// 125300 ms gives s=125.
				int pro = seekBar.getProgress();
				if (isFlvExist) {
					tasker.setSeekTo(pro);
					imageView.setImageResource(R.drawable.audio_pause_file);
				} else {
					seekBar.setProgress(pro);
					currentTime = pro / 1000;
					showWaiting(R.string.loading_msg);
					loadToken();
				}
				// Tells updateProgress to accept the post-seek position even though it jumps.
				hasSeektoProgress = true;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles playback and swaps the icon to show the action the next tap will take.
				if (tasker.isPlaying()) {
					tasker.pauseAudio();
					imageView.setImageResource(R.drawable.audio_play_file);
				} else {
					tasker.startAudio();
					imageView.setImageResource(R.drawable.audio_pause_file);
				}
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void initView() {
		// All cache files live under the download manager's target directory, in one subdirectory
		// per user.
		dirName = DownloadManager.DownloadCfg.CFG.targetDirectory + "/";

		dbHelper = new LearnRecordDBHelper(this);

		asynTask = new AsyncTaskUtil(this);

		// Used only to render lastTime in tv_cur_time.
		format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("Asia/BeiJing"));

		moduleUserId = getIntent().getLongExtra("module_user_id", 0L);
		
		coursewareId = getIntent().getLongExtra("courseware_id", 0L);
		coursewareType = getIntent().getIntExtra("courseware_type", 0);
		coursewareItemId = getIntent().getStringExtra("courseware_item_id");
		coursewareItemName = getIntent().getStringExtra("courseware_item_name");
		coursewareName = getIntent().getStringExtra("courseware_name");
		
		setTitle(coursewareItemName);

		// Milliseconds; prepareData converts it to seconds.
		playRecordedTime = getIntent().getIntExtra("last_play_time", 0);

		findViewById(R.id.relativelayout).setVisibility(View.VISIBLE);

		// Playback setup does not continue here but in onServiceConnected, once tasker exists.
		doBindService();
	}

	/**
	 * 初始化阅读相关设置 网络状态为0时，若没有下载，则提示并退出阅读 有下载则取出本地xml并且初始化
	 */
	private void initPlay() {
		showWaiting(-1);

		// The file names are MD5 hashes of the user id and of type/id-based keys, so each user and
		// courseware gets its own cached manifest. The get_catagule response writes to this same
		// path.
		manifestPath = dirName
				+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())
				+ File.separator
				+ MD5Utils.encodeMD5String(coursewareType + "/" + coursewareId
						+ "/" + "home/couresware/runtime/manifest/xml") + ".xml";

		// Same hashing scheme as manifestPath, with ".txt" for the saved root prefix.
		hostPath = dirName
				+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())
				+ File.separator
				+ MD5Utils.encodeMD5String(coursewareType + "/" + coursewareId)
				+ ".txt";

		// Network state 0 is treated as offline. Only a previously cached manifest allows
		// playback; otherwise the exit dialog is shown.
		if (NetworkUtils.checkNetworkState(this) == 0) {
			File file = new File(manifestPath);
			if (file.exists()) {
				try {
					CoursewareFlashCatas catas = ParseCoursewareCata.parseFlashCoursewareCata(new FileInputStream(file));
					flashCataItems = catas.flashCataItems;
					flashCateReses = catas.flashRes;
					// Restores the root prefix saved by a previous online run.
					manifestRootPath = StringUtils
							.decodeUTF8String(new FileInputStream(hostPath));
					prepareData();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				closeWaiting();
				Log.i("TAG", "initHtmlPlay");
				exitCurActivity();
			}
		} else {

			// Online path: the response arrives as "flash_init_play" and continues the request
			// chain in the listener.
			String url = "home/couresware/play/json/" + coursewareId + "?credit=true";
			HttpRequestFactory.HttpRequest req = Constants
					.createNoCacheHttpRequest(this, url, "flash_init_play");
			req.readCachePolicy = HttpRequestFactory.HttpRequest.RCP_LIVE_FAIL;

			startAsyncRequest(false, req, asyncRequestListener, false);
		}
	}

	/**
	 * 当网络状态良好情况下 以html转码为xml的文件为出发点 下载所需内容 并初始化
	 */
	private HttpRequestFactory.HttpAsyncRequestListener asyncRequestListener = new HttpRequestFactory.HttpAsyncRequestListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onRequestSuccess(InputStream input,
				HttpRequestFactory.HttpRequest request, boolean fromCache) {
			// Dispatches on requestId. The catalogue and token ids include coursewareId, so they
			// must be built the same way as in loadManifest and loadToken.
			if ("flash_init_play".equals(request.requestId)) {
				Map<String, Object> result = JsonUtils.parseMap(input);
				if (result != null
						&& Boolean.parseBoolean("" + result.get("success"))) {
					Map<String, Object> ctx = (Map<String, Object>) result
							.get("ctx");

					String coursewareHtmlUrl = "" + ctx.get("coursewareHtmlUrl");

					// Drops any query string first; for example "a/b/index.xml?v=2" becomes
					// "a/b/index.xml", and then the root "a/b/".
					if (coursewareHtmlUrl.contains("?")) {
						coursewareHtmlUrl = coursewareHtmlUrl.substring(0,
								coursewareHtmlUrl.indexOf("?"));
					}

					if (coursewareHtmlUrl.endsWith(".xml")) {
						int index = coursewareHtmlUrl.lastIndexOf("/");
						manifestRootPath = coursewareHtmlUrl.substring(0,
								index +1);
					} else {
						manifestRootPath = coursewareHtmlUrl + "/";
					}
					
					// Persists the root prefix, creating the per-user directory if needed, so the
					// offline branch of initPlay can read it.
					File file = new File(hostPath);
					File parentFile = file.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
					FileUtils.copy(
							new ByteArrayInputStream(manifestRootPath.getBytes()), file);
					loadManifest();
				}
			} else if (("get_catagule_" + coursewareId).equals(request.requestId)) {
				// The catalogue is cached to manifestPath, then parsed from the same bytes rather
				// than re-read from disk.
				String result = StringUtils.decodeUTF8String(input);
				File file = new File(manifestPath);
				File parentFile = file.getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				FileUtils.copy(
						new ByteArrayInputStream(result.getBytes()), file);
				
				CoursewareFlashCatas catas = ParseCoursewareCata.parseFlashCoursewareCata(new ByteArrayInputStream(result
								.getBytes()));
				flashCataItems = catas.flashCataItems;
				flashCateReses = catas.flashRes;
				prepareData();
				
			} else if ("get_xml_data".equals(request.requestId)) {
				// Item XML yields the stream URL; a token is needed before it can be played.
				flvPath = ParseCoursewareCata.parseFlashFlvUrl(input);
				loadToken();
			} else if (("get_token_" + coursewareId).equals(request.requestId)) {
				Map<String, Object> result = JsonUtils.parseMap(input);
				// The waiting indicator closes whether or not the token response reports success;
				// only success leads to initAudio.
				closeWaiting();
				if (result != null
						&& Boolean.valueOf("" + result.get("success"))) {
					initAudio(result, null);
				}
			}
		}

		@Override
		public void onRequestFail(int status, HttpResponse response,
				HttpRequestFactory.HttpRequest request) {
			// Failures only hide the waiting indicator; no request is retried.
			closeWaiting();
		}
	};

	private void loadManifest() {
		// A cached catalogue is used when present; otherwise it is fetched and the response
		// continues in the listener.
		File file = new File(manifestPath);
		if (file.exists()) {
			try {
				closeWaiting();
				CoursewareFlashCatas catas = ParseCoursewareCata.parseFlashCoursewareCata(new FileInputStream(file));
				flashCataItems = catas.flashCataItems;
				flashCateReses = catas.flashRes;
				prepareData();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			HttpRequestFactory.HttpRequest req = Constants.createNoCacheHttpRequest(this, "home/couresware/runtime/manifest/xml",
					"get_catagule_" + coursewareId);
			req.readCachePolicy = HttpRequestFactory.HttpRequest.RCP_LIVE_FAIL;
			startAsyncRequest(false, req, asyncRequestListener, false);
		}
	}
	
	private void initRecord() {
		// Fetches the server's saved state for the current sco. learnTimeString takes its
		// learnTime, or becomes empty when success is false, suspendData is absent or the request
		// fails. A JSONException leaves the previous value.
		HttpRequestFactory.HttpRequest req = Constants.createNoCacheHttpRequest(this,
				"home/couresware/runtime/node/record/init?_node=" + sco_id, "init_record_" + sco_id);
		req.readCachePolicy = HttpRequestFactory.HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, new HttpRequestFactory.HttpAsyncRequestListener() {
			
			@Override
			public void onRequestSuccess(InputStream input,
					HttpRequestFactory.HttpRequest request, boolean fromCache) {
				try {
					JSONObject jsonObject = new JSONObject(StringUtils.decodeUTF8String(input));
					if (jsonObject.getBoolean("success") && jsonObject.has("suspendData")) {
						String suspendData = jsonObject.getString("suspendData");
						// suspendData is itself a JSON string, so it is parsed a second time.
						JSONObject object = new JSONObject(suspendData);
						learnTimeString = object.getString("learnTime");
					} else {
						learnTimeString = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequestFactory.HttpRequest request) {
				learnTimeString = "";
			}
		}, false);
	}

	private void prepareData() {
		
		// Without a catalogue nothing can be played, so the chain stops here.
		if (flashCataItems == null) {
			return;
		}
		
		String refId = null;
		String id = null;
		// Picks the first entry that has a refId and either matches coursewareItemId or, when no
		// item id was given, comes first. If none qualifies, id and refId stay null and
		// loadXmlData finds no resource.
		for (int i = 0; i < flashCataItems.size(); i++) {
			final CoursewareFlashCata item = flashCataItems.get(i);
			
			if (StringUtils.isEmpty(coursewareItemId) || coursewareItemId.equals(item.id)) {
				if (!StringUtils.isEmpty(item.refId)) {
					refId = item.refId;
					id = item.id;
					// The title change is posted to the UI thread because this can run from a
					// network callback.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setTitle(item.title);
							coursewareItemName = item.title;
						}
					});
					break;
				}
			}
		}
		
		// The resume position is applied once, for example 90500 ms gives currentTime 90. It is
		// then cleared, so later calls keep currentTime as it stands.
		if (playRecordedTime != 0) {
			currentTime = playRecordedTime / 1000;
			playRecordedTime = 0;
		}
		
		loadXmlData(id, refId);
	}
	
	private void loadXmlData(String id, String refId) {
		// Starts fresh span lists for the new sco, with the first span opening at currentTime,
		// before asynTask is restarted for that sco.
		asynTask.startTimeList.clear();
		asynTask.stopTimeList.clear();
		asynTask.startTimeList.add(currentTime);
		asynTask.resetAsyncTask();
		
		sco_id = id;
		// With lastTime 0, updateProgress takes the first report as is.
		lastTime = 0;
		isFlvExist = false;
		asynTask.asyncTask(coursewareId, sco_id);
		
		// Must match the key the download side uses for this item; STATUS_DOWNLOADED together with an
		// existing file means a finished local copy is played instead of streaming.
		String category = coursewareType + "/" + coursewareId
				+ "/" + moduleUserId + "/" + sco_id + "/0";
		
		DownloadManager.DownloadTask task = downloadManager.find(category, AccountHolder.getAccountUserId(), DownloadManager.FLAG_SINGLE);
		// A finished download whose file still exists is played locally without any network
		// request.
		if (task != null && task.status == DownloadManager.STATUS_DOWNLOADED && new File(task.file).exists()) {
			closeWaiting();
			isFlvExist = true;
			initAudio(null, task.file);
		} else {
			if (flashCateReses == null) {
				closeWaiting();
				return;
			}
			
			String xmlPath = null;
			// Finds the resource whose id equals refId; with duplicates the last match wins
			// because the loop does not break.
			for (int i = 0; i < flashCateReses.size(); i++) {
				CoursewareFlashRes res = flashCateReses.get(i);
				if (res.id.equals(refId)) {
					xmlPath = manifestRootPath + res.fileHref;
				}
			}
			
			// No XML resource means nothing playable: the player area is hidden and a toast shown.
			if (xmlPath == null || !xmlPath.endsWith(".xml")) {
				closeWaiting();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.relativelayout).setVisibility(View.GONE);
					}
				});
				ToastUtils.showToastInUIQueue(this, R.string.item_none_label);
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.relativelayout).setVisibility(View.VISIBLE);
				}
			});
			// Offline without a local download cannot stream, so the exit dialog is shown.
			if (NetworkUtils.checkNetworkState(this) == 0) {
				closeWaiting();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						exitCurActivity();
					}
				});
			} else {
				HttpRequestFactory.HttpRequest req = Constants
						.createNoCacheHttpRequest(this, xmlPath, "get_xml_data");
				req.readCachePolicy = HttpRequestFactory.HttpRequest.RCP_LIVE_FAIL;
				startAsyncRequest(false, req, asyncRequestListener, false);
				
				// The suspendData request runs alongside the item XML request; the two do not wait
				// for each other.
				initRecord();
			}
		}
	}
	
	/**
	 * flv播放的凭证
	 */
	private void loadToken() {
		// Also called after a stream seek; the response reaches initAudio, which uses the current
		// currentTime.
		HttpRequestFactory.HttpRequest req = Constants
				.createNoCacheHttpRequest(this, "home/couresware/runtime/auth/token",
						"get_token_" + coursewareId);
		req.readCachePolicy = HttpRequestFactory.HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, asyncRequestListener, false);
	}
	
	private void doBindService() {
		bindService(new Intent(this, AudioService.class), connection,
				Context.BIND_AUTO_CREATE);
		// mIsBound is set right after the bind request so that doUnbindService unbinds at most
		// once.
		mIsBound = true;
	}

	private void doUnbindService() {
		if (mIsBound) {
			// Holds the same lock as initAudio, so tasker is not cleared while a load is under
			// way. The last position is stored only when something has played, i.e. lastTime > 0.
			synchronized (connection) {
				if (tasker != null) {
					tasker.resetTimer();
				}
				tasker = null;
				unbindService(connection);
				mIsBound = false;
				asynTask.resetAsyncTask();

				if (dbHelper != null) {
					if (lastTime > 0) {
						dbHelper.savePlayRecord(AccountHolder.account.userid, coursewareId, 
								sco_id, lastTime, coursewareName, coursewareType, moduleUserId, Constants.moduleFlag);
					}
				}
			}
		}
	}

	protected void initAudio(Map<String, Object> result, String path) {
		// Builds the source URL. A local file is used as given. For a stream, each token entry
		// with domain "stream" yields an authenticated URL; the last such entry wins. Without one,
		// only the s offset is added. A null result for a stream leaves url null.
		synchronized (connection) {

			String url = null;
			boolean needAuth = false;

			if (isFlvExist) {
				url = path;
			} else {
				if (null != result) {
					String uid = "" + result.get("uid");
					@SuppressWarnings("unchecked")
					List<Map<String, String>> list = (List<Map<String, String>>) result
							.get("token");
					if (list != null && list.size() != 0) {
						for (int i = 0; i < list.size(); i++) {
							HashMap<String, String> map = (HashMap<String, String>) list
									.get(i);
							if ("stream".equals(map.get("domain"))) {
								String due = "" + map.get("dur");
								String token = "" + map.get("token");
								String base = "" + map.get("base");

								// For example currentTime 125 makes the URL end in "&s=125", so
								// the server starts the stream 125 seconds in.
								url = flvPath + "?uid=" + uid + "&due=" + due
										+ "&base=" + base + "&token=" + token
										+ "&s=" + currentTime;
								needAuth = true;
							}
						}
					}

					if (!needAuth) {
						url = flvPath + "?s=" + currentTime;
					}
				}
			}

			try {
				// Set before loading so the buffering listener starts playback once for this
				// source.
				needStartAudio = true;
				tasker.loadAudio(url);
			} catch (Exception e) {
				// skip it
			}
		}
	}
	
	private void exitCurActivity() {
		// The only way out is the button, which goes through onBackPressed.
		new AlertDialog.Builder(this, R.style.JeeTheme_Green_Dialog_Alert)
				.setTitle(R.string.prompting)
				.setMessage(
						getString(R.string.none_network_msg) + "或"
								+ getString(R.string.download_module_empty_tip))
				.setPositiveButton(R.string.detail_back,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onBackPressed();
							}
						}).show();
	}

	/**
	 * 设定播放条目。
	 * 
	 */
	@SuppressLint("RtlHardcoded")
	public void showDialog() {
		// The dialog is rebuilt on each call unless already showing. It is right-aligned, as wide
		// as the screen, full height, with the background dimmed by half.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new Dialog(this, R.style.Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(
					R.layout.activity_videocwplay_dialog);
			dialog.setCanceledOnTouchOutside(false);
			Window win = dialog.getWindow();
			win.setGravity(Gravity.RIGHT);

			win.getAttributes().width = getResources().getDisplayMetrics().widthPixels;
			win.getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
			win.getAttributes().dimAmount = 0.5f;

			ListView listview = (ListView) dialog
					.findViewById(R.id.activity_video_listview);
			TextView view = (TextView) dialog
					.findViewById(R.id.activity_dialog_back);

			if(!StringUtils.isEmpty(coursewareName)){
				view.setText(coursewareName);
			}

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// A picked item always starts at 0. isSelectedItem lets the first progress
					// report jump, and isInitStartAudio re-arms the resume seek.
					final CoursewareFlashCata item = flashCataItems
							.get(position);
					setTitle(item.title);
					coursewareItemName = item.title;
					currentTime = 0;
					
					isSelectedItem = true;
					
					isInitStartAudio = true;
					
					dialog.cancel();

					// Remaining records for the old item are submitted before loadXmlData resets
					// the span lists and sco_id on the UI thread, where the progress callbacks
					// add to those lists.
					new Thread(new Runnable() {
						@Override
						public void run() {
							asynTask.submitSurplusRecord();
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadXmlData(item.id, item.refId);
								}
							});
						}
					}).start();
				}
			});

			dialog.findViewById(R.id.activity_dialog_back).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});

			listview.setAdapter(new BaseAdapter() {

				@SuppressLint("InflateParams")
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(
								R.layout.v_cw_leaf_list_item, null);
					}

					CheckBox box = (CheckBox) convertView
							.findViewById(R.id.checkBox1);
					box.setVisibility(View.GONE);

					TextView text1 = (TextView) convertView
							.findViewById(R.id.text1);

					RelativeLayout descRow = (RelativeLayout) convertView
							.findViewById(R.id.relativelayout);
					descRow.setVisibility(View.GONE);

					Object item = getItem(position);

					if (item != null) {
						CoursewareFlashCata cata = (CoursewareFlashCata) item;
						// The playing sco is shown in the highlight colour. Each level indents by
						// 30 px, for example level 3 gives 60 px.
						if (sco_id != null && sco_id.equals(cata.id)) {
							text1.setText(Html
									.fromHtml(
											"<font color=\"@android:color/holo_green_dark\">"
													+ cata.title + "</font>"));
							text1.setPadding((cata.level - 1) * 30, 0, 0, 0);
						} else {
							text1.setText(cata.title);
							text1.setPadding((cata.level - 1) * 30, 0, 0, 0);
						}
						
						// Rows with a refId get the leaf icon and stay non-clickable, so ListView
						// sends their taps to onItemClick. Rows without a refId are made clickable
						// themselves, which keeps their taps from reaching the item listener.
						if (!StringUtils.isEmpty(cata.refId)) {
							text1.setCompoundDrawablesWithIntrinsicBounds(null,
									null, getResources().getDrawable(
											R.drawable.ic_cw_leaf), null);
							convertView.setClickable(false);
						} else {
							text1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
							convertView.setClickable(true);
						}
					}

					return convertView;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public Object getItem(int position) {
					// Count and items read flashCataItems live, so a reloaded catalogue shows up
					// in the next dialog.
					return flashCataItems == null ? null : flashCataItems
							.get(position);
				}

				@Override
				public int getCount() {
					return flashCataItems == null ? 0 : flashCataItems
							.size();
				}
			});
			dialog.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports the time since the last resume as a PlayItem duration event, tagged with the
		// courseware and item names.
		long duration = System.currentTimeMillis() - startTime;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("courseware_type", "三分屏Flash课件");
		map.put("courseware_name", coursewareName);
		map.put("courseware_item_name", coursewareItemName);
		UmengAnalyticsUtil.eventDuration(this, "PlayItem",
				map, (int)duration);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding also saves the last position. Removing the message ends the save chain, and
		// the token setting disabled in onServiceConnected is restored.
		doUnbindService();
		handler.removeMessages(MSG_CAL_LRC);
		if(downloadManager!=null) {
			downloadManager.setAllowInitToken(true);
		}
	}
	
	private void saveTimeSpan() {
		// Runs only once the player knows a duration. It closes the open span at lastTime, merges
		// the spans with the locally stored record (point[3]) or, without one, with the server's
		// learnTime. It then saves the result together with duration and position in seconds.
		if (tasker != null && tasker.getDuration() > 0) {
			asynTask.stopTimeList.add(lastTime / 1000);
			Object[] point =  dbHelper.getItemTimeRecord(coursewareId, sco_id, Constants.moduleFlag);
			String localTime = "" ;
			if (point != null && !StringUtils.isEmpty(point[3] + "")) {
				localTime = CaclLearnTime.getTimeSpan(point[3] + "", asynTask.startTimeList, asynTask.stopTimeList);
				localTime = CaclLearnTime.getTimeSpan(localTime, learnTimeString);
			} else {
				localTime = CaclLearnTime.getTimeSpan(learnTimeString, asynTask.startTimeList, asynTask.stopTimeList);
			}
			
			dbHelper.saveTimeRecord(AccountHolder.getAccountUserId(),
					coursewareId, sco_id, localTime,
					(int) tasker.getDuration() / 1000, lastTime / 1000, Constants.moduleFlag); 
		}
	}
	
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioService.LocalBinder binder = (AudioService.LocalBinder) service;
			// Converts each report to an absolute position in ms; for a stream with currentTime
			// 125 and curPos 3000, cur is 128000.
			tasker = binder.getService(new AudioService.UpdateProgress() {
				@Override
				public void updateProgress(long curPos) {
					if (curPos > 0) {
						int cur = (int) (isFlvExist ? curPos : curPos + currentTime * 1000);
						// A jump over 5 s closes the span at the old position and opens one at the
						// new; for example lastTime 30000 and cur 90000 add stop 30 and start 90.
						if (Math.abs(cur - lastTime) > 5000) {
							asynTask.startTimeList.add(cur / 1000);
							asynTask.stopTimeList.add(lastTime / 1000);
						}
						
						// Once playing, a report that goes backwards or forward by 2 s or more is
						// taken only after a seek or an item change. Otherwise lastTime just
						// advances 1000, for example 40000 with cur 43000 gives 41000. Smaller
						// forward steps and the first report are taken as is.
						if (lastTime > 0 && (lastTime - cur > 0
								|| cur - lastTime >= 2000)) {
							
							if (hasSeektoProgress) {
								lastTime = cur;
								hasSeektoProgress = false;
							} else {
								if (isSelectedItem) {
									lastTime = cur;
									isSelectedItem = false;
									
								} else {
									lastTime += 1000;
								}
							}
						} else {
							lastTime = cur;
						}

						// The bar's maximum is the duration in ms, so progress is in ms too.
						seekBar.setProgress(lastTime);
						tv_cur_time.setText(format.format(lastTime));
					}
				}
			});

			tasker.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// percent is never below 0 for a real report, so the first update after a load
					// starts playback; needStartAudio keeps later updates from restarting a pause.
					if (percent >= 0 && needStartAudio) {
						// 开始播放
						needStartAudio = false;
						tasker.startAudio();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A local file has no s offset in its URL, so the resume position
								// is applied by seeking once. The flag clears only after a seek to
								// a position above 0.
								if (isFlvExist && isInitStartAudio) {
									if (currentTime > 0) {
										tasker.setSeekTo(currentTime * 1000);
										isInitStartAudio = false;
									}
								}
								
								imageView.setVisibility(View.VISIBLE);
								imageView
										.setImageResource(R.drawable.audio_pause_file);
								progressBar.setVisibility(View.GONE);
								seekBar.setEnabled(true);
								
								// Any pending message is dropped before a new one is posted, so
								// only one 5-second save chain runs even though every load starts
								// it again.
								if (handler.hasMessages(MSG_CAL_LRC)) {
									handler.removeMessages(MSG_CAL_LRC);
								}
								sendParseLearnRecordsMessage();
							}
						});
						// Sets the bar's range from the player's duration when playback starts.
						seekBar.setMax((int) tasker.getDuration());
					}
				}
			});

			tasker.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					switch (what) {
					// The spinner replaces the play button only when buffering interrupts actual
					// playback.
					case MediaPlayer.MEDIA_INFO_BUFFERING_START:
						if (tasker.isPlaying()) {
							isStart = true;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imageView.setVisibility(View.GONE);
									progressBar.setVisibility(View.VISIBLE);
								}
							});
						}
						break;
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
						if (isStart) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imageView.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.GONE);
									seekBar.setEnabled(true);
								}
							});
						}
						break;
					}
					return true;
				}
			});

			tasker.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// When playback completes, the remaining learn records are submitted on a
					// background thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							asynTask.submitSurplusRecord();
						}
					}).start();
				}
			});
			
			downloadManager = DownloadManager.getInstance(FlashCWActivity.this);
			
			// Disabled for as long as this screen lives; onDestroy enables it again.
			downloadManager.setAllowInitToken(false);

			// Starts the request chain only now, since every path ends in a tasker call.
			initPlay();
		}
	};
}
