/*
 * Shows a courseware's table of contents as a list, with the learned minutes and a downloaded mark
 * for each item, and lets the user pick items to queue for download. onCreate first shows the
 * cached manifest, base URL and record files, which sit in a per-user folder and are named by MD5
 * hashes of their request paths. A loader thread then merges download state and local learning
 * time into that data. When a network is present, a chain of initCourseware, refreshData and
 * refreshLearnRecords fetches fresh data and rewrites those caches. Downloads flow from
 * addSelectionToDownloads through collectDownloadUrls and loadHtmlData to DownloadManager, and
 * isCancelLoad, set in onDestroy, stops each stage.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareCata;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareCatas;
import cn.com.fenvabex.eplatform.android.cws.model.CuePoint;
import cn.com.fenvabex.eplatform.android.cws.model.FLVCoreCuePoint;
import cn.com.fenvabex.eplatform.android.cws.model.LearnRecordDBHelper;
import cn.com.fenvabex.eplatform.android.cws.model.LearnSCORecord;
import cn.com.fenvabex.eplatform.android.cws.model.LearnSCORecords;
import cn.com.fenvabex.eplatform.android.cws.service.DownloadService;
import cn.com.fenvabex.eplatform.android.cws.xml.ParseCoursewareCata;
import cn.com.fenvabex.jee.android.app.OnUserChangedRefreshListener;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadCfg;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadTask;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpAsyncRequestListener;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.FileUtils;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.MD5Utils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;
import cn.com.fenvabex.jee.android.widget.CheckableLinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

/**
 * 课件目录 Activity
 */
public class CoursewarePlayActivity extends CWSBaseActivity {
	/** 调试标使用 */
	public static final String TAG = "CoursewarePlayActivity";

	/** 课件ID */
	private long coursewareId;
	/** 课件类型 (2:html) */
	private int coursewareType;
	/** 课件名称 */
	private String coursewareName;
	/** 用户课件ID */
	private Long moduleUserId;

	/** 学习记录列表 */
	private volatile Map<String, LearnSCORecord> records = null;

	/** 是否显示复选框 */
	private boolean editable = false;
	/** 课件目录列表 */
	private ListView listView;
	/** 是否绑定服务 */
	private boolean mBound = false;
	/** baseurl */
	private String baseUrl;
	/** urlMap */
	private Map<String, String> mUrlMap = new HashMap<String, String>();
	/** mTitleMap */
	private Map<String, String> mTitleMap = Collections
			.synchronizedMap(new HashMap<String, String>());
	/** 判断是否取消加载 */
	private boolean isCancelLoad = false;
	/** 授权类型的集合 */
	private Map<String, String> mAuthTypeMap = new HashMap<String, String>();
	/** 课件目录适配 */
	private BaseAdapter courseAdapter;
	/** 课件目录实体类 */
	protected List<CoursewareCata> coursewareCata;
	/** 视频授权信息 */
	private List<String> videoAuthInfo;
	/** manifest文件是否存在 */
	private boolean manifestExist = false;
	/** 判断是是否正在重新请求 */
	private boolean isRefreshing = false;
	/** 下载管理 */
	private DownloadManager downloadManager;
	/**
	 * 服务连接
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// The binder is not kept; only mBound is tracked, so that onDestroy knows whether
		// unbindService must be called.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Also reset on disconnect, so a later onDestroy does not unbind a connection that is
			// already gone.
			mBound = false;
		}
	};
	/** 数据库帮助类 */
	LearnRecordDBHelper dbHelper;

	/**
	 * Reads the launch extras, binds the download service and wires the list. It shows any cached
	 * manifest at once, then starts a loader thread that merges cached and local records and, when
	 * online, starts the server refresh chain.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_courseware_manifest);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// 接收参数
		Intent i = getIntent();
		if (i != null && i.getExtras() != null) {
			// Bundle getters return 0 for a missing key, so an absent courseware_id or
			// courseware_type reads as 0; type 0 makes the adapter show no rows.
			this.coursewareId = i.getExtras().getLong("courseware_id");
			this.coursewareType = i.getExtras().getInt("courseware_type");
			this.coursewareName = i.getExtras().getString("courseware_name");

			if (this.coursewareName != null) {
				this.setTitle(coursewareName);
			}
			// The long from getLong is boxed here, so with extras present moduleUserId is 0 rather
			// than null when the key is missing; it stays null only when there are no extras.
			this.moduleUserId = i.getExtras().getLong("module_user_id");
		}
		dbHelper = new LearnRecordDBHelper(this);
		// 绑定服务
		Intent intent = new Intent(this, DownloadService.class);
		// The connection result arrives later through mConnection, which sets mBound; nothing here
		// waits for it.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// 获取下载管理对象
		downloadManager = DownloadManager.getInstance(this);
		// Paired with setAllowInitToken(true) in onDestroy, so the manager's token setting is
		// changed only while this screen exists.
		downloadManager.setAllowInitToken(false);
		// 创建课件目录列表
		listView = (ListView) findViewById(R.id.listview1);
		// A long press starts a contextual action mode in which rows can be checked;
		// onCreateActionMode and onDestroyActionMode toggle editable so the adapter shows or hides
		// the checkboxes.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {

			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.courseware_manifest_ctx, menu);
				// getView reads editable to show the row checkboxes; onDestroyActionMode sets it
				// back to false.
				editable = true;
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed, so the inflated
				// download item is used as is.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_download:
					// 断网不执行添加下载任务动作
					// A result of 0 is treated as no network, the same as in the refresh and load
					// paths.
					if (NetworkUtils.checkNetworkState(CoursewarePlayActivity.this) == 0) {
						ToastUtils.showToastInUIQueue(
								CoursewarePlayActivity.this,
								R.string.none_network_msg);
						// The mode is finished even when offline, so the selection is dropped and
						// the user must pick again once the network is back.
						mode.finish();
						break;
					}
					// Called before mode.finish(), because addSelectionToDownloads copies the
					// checked positions synchronously, before it starts its own thread.
					addSelectionToDownloads();
					mode.finish();
					break;
				}
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				editable = false;
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lView, View view,
					int position, long id) {
				// While the action mode is active, a tap only toggles the check state; only in
				// normal mode does a tap on an HTML courseware (type 2) open the player.
				if (!editable) {
					CoursewareCata cata = (CoursewareCata) listView
							.getItemAtPosition(position);
					if (coursewareType == 2 && cata != null) {
						// 进入html播放模式
						Intent intent = new Intent(CoursewarePlayActivity.this,
								HtmlCWActivity.class);
						intent.putExtra("courseware_id", coursewareId);
						intent.putExtra("courseware_type", coursewareType);
						intent.putExtra("courseware_item_name", cata.orderLabel
								+ " " + cata.title);
						intent.putExtra("courseware_name", coursewareName);
						intent.putExtra("module_user_id", moduleUserId);
						intent.putExtra("courseware_item_id", cata.id);

						// learnDuration is kept in seconds (getView divides it by 60 for minutes),
						// so it is multiplied by 1000 here: 90 seconds learned is sent as 90000.
						if (records != null && records.containsKey(cata.id)) {
							LearnSCORecord r = records.get(cata.id);
							if (r != null) {
								intent.putExtra("courseware_has_learn",
										(long) (r.learnDuration * 1000));
							}
						}
						// Request code 11 is matched in onActivityResult, which reloads the
						// courseware from the server after the player returns.
						startActivityForResult(intent, 11);
					}
				}
			}
		});

		// 设置适配器
		courseAdapter = new CourseAdapter();
		listView.setAdapter(courseAdapter);
		// 显示加载
		showWaiting(-1);
		// Cache layout: targetDirectory/MD5(user
		// id)/MD5("type/id/home/couresware/runtime/manifest/xml").xml. For type 2 and id 15 the
		// hashed text is "2/15/home/couresware/runtime/manifest/xml". refreshData writes to this
		// same path, so a later visit can show the list offline.
		String manifestPath = DownloadCfg.CFG.targetDirectory + "/"
				+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())
				+ "/"
				+ MD5Utils
						.encodeMD5String(coursewareType + "/" + coursewareId
								+ "/home/couresware/runtime/manifest/xml")
				+ ".xml";
		File file = new File(manifestPath);
		// Parsing happens on the UI thread, so the list can fill before any network work starts;
		// manifestExist later decides whether being offline ends the screen.
		if (file.exists()) {
			try {
				// 解析Manifest文件，课件目录树
				CoursewareCatas catas = ParseCoursewareCata
						.getCoursewareCata(new FileInputStream(file));
				coursewareCata = catas.coursewareCata;
				videoAuthInfo = catas.videoAuthInfo;
				manifestExist = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Set only once; refreshData checks the same thing before it swaps in server data.
		if (listView.getEmptyView() == null) {
			listView.setEmptyView(findViewById(R.id.empty));
		}
		// 通知刷新
		courseAdapter.notifyDataSetChanged();

		// 启动加载线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 更新课件目录树下载状态
				updateCoursewareCatasStatus(coursewareCata);
				// onDestroy may already have run while the download status was being merged; the
				// loader stops here and drops the waiting indicator.
				if (isCancelLoad) {
					closeWaiting();
					return;
				}
				// This file holds the base URL that initCourseware saves; collectDownloadUrls
				// builds every item address from it.
				String hostPath = DownloadCfg.CFG.targetDirectory
						+ "/"
						+ MD5Utils.encodeMD5String(AccountHolder
								.getAccountUserId())
						+ "/"
						+ MD5Utils.encodeMD5String(coursewareType + "/"
								+ coursewareId) + ".txt";
				File hostFile = new File(hostPath);
				if (hostFile.exists()) {
					try {
						// 读取已保存的课件根路径
						baseUrl = StringUtils
								.decodeUTF8String(new FileInputStream(hostFile));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				// 读取学习记录
				String recordPath = DownloadCfg.CFG.targetDirectory
						+ "/"
						+ MD5Utils.encodeMD5String(AccountHolder
								.getAccountUserId())
						+ "/"
						+ MD5Utils
								.encodeMD5String(coursewareType
										+ "/"
										+ coursewareId
										+ "/home/couresware/runtime/sco/records")
						+ ".txt";
				// The cached record file has the same JSON that refreshLearnRecords saved from the
				// server; only a payload whose success flag is true replaces the in-memory map.
				File f = new File(recordPath);
				if (f.exists()) {
					try {
						LearnSCORecords learnRecords = JsonUtils.parseObject(
								LearnSCORecords.class, new FileInputStream(f),
								true);

						if (learnRecords != null && learnRecords.success) {
							// 更新CourseWare Item之前听课时长
							if (records == null) {
								records = new HashMap<String, LearnSCORecord>();
							} else {
								records.clear();
							}

							if (learnRecords.records != null) {
								for (LearnSCORecord r : learnRecords.records) {
									records.put(r.scoId, r);
								}
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				// 获取本地听课记录
				List<String[]> localRecordList = dbHelper
						.listAllSyncScoRecords(AccountHolder.getAccountUserId(),
								coursewareId);
				// Adds time learned offline to the server totals. rec[0] is a duration in seconds
				// and rec[1] is an SCO id, and every matching row is added. For example, 120 s
				// from the server plus local rows ("30","s1") and ("45","s1") gives 195 s for s1.
				if (records != null && localRecordList != null) {
					for (String sco_id : records.keySet()) {
						for (int j = 0; j < localRecordList.size()
								&& !isCancelLoad; j++) {
							Object[] rec = localRecordList.get(j);
							if (sco_id.equals(rec[1])) {
								LearnSCORecord r = records.get(sco_id);
								r.learnDuration += Integer.valueOf("" + rec[0]);
							}
						}
					}
				}
				// Without a manifest there are no rows to redraw, so the records alone do not
				// trigger a refresh.
				if (records != null && !isCancelLoad && manifestExist) {
					// 主线程中刷新UI状态
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							courseAdapter.notifyDataSetChanged();
						}
					});
				}
				// 有网络时从服务器刷新课件数据
				// initCourseware runs from the userChanged callback. It chains into refreshData
				// and refreshLearnRecords.
				if (NetworkUtils.checkNetworkState(CoursewarePlayActivity.this) != 0) {
					// In this branch the waiting indicator stays up; the refresh chain closes it
					// when it finishes or fails.
					logoutOldUser(new OnUserChangedRefreshListener() {
						@Override
						public void userChanged() {
							initCourseware(false);
						}
					});
					// 无网络且本地数据为空
				} else if (!manifestExist) {
					// With no network and no cached manifest there is nothing to show, so a dialog
					// offers to leave the screen.
					closeWaiting();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							exitCurActivity();
						}
					});
					// 无网络
				} else {
					closeWaiting();
				}
			}
		}).start();
	}

	/**
	 * 更新课件下载状态
	 */
	private void updateCoursewareCatasStatus(
			final List<CoursewareCata> coursewareCatas) {
		// 自定义课件目录下载状态（从下载模块）
		if (isCancelLoad) {
			return;
		}
		// Marks each item that DownloadManager already holds as fully downloaded, then hands the
		// list to the UI thread. It runs from the onCreate loader thread and from refreshData.
		if (coursewareCatas == null || coursewareCatas.isEmpty()) {
			return;
		}
		// Matches tasks by a category substring "type/id/moduleUserId", which is the prefix of the
		// categories that collectDownloadUrls builds.
		List<DownloadTask> tasks = downloadManager
				.listTasksByStatusANDCategoryLikeStr(
						AccountHolder.getAccountUserId(), coursewareType + "/"
								+ coursewareId + "/" + moduleUserId,
								DownloadManager.STATUS_DOWNLOADED);
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		// 合并课件目录下载信息到课件目录对象中
		for (DownloadTask t : tasks) {
			for (CoursewareCata cata : coursewareCatas) {
				String[] cs = t.category.split("/");
				// Categories have the form type/id/moduleUserId/cataId/0, so index 3 is the item
				// id: "2/15/7/s3/0" marks the item whose id is "s3".
				if (cs != null && cs[3].equals(cata.id)) {
					cata.isLoad = true;
				}
			}
		}
		// The swap and the redraw are posted to the UI thread because the callers are not limited
		// to it; the list is checked again for cancellation before being touched.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isCancelLoad) {
					return;
				}
				// 更新课件目录树
				coursewareCata = coursewareCatas;
				courseAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shown only when the device is offline and no manifest is cached. The message joins the
	 * no-network text and the empty-download tip, and its button runs onBackPressed to leave the
	 * screen.
	 */
	private void exitCurActivity() {
		new AlertDialog.Builder(
						this,
						R.style.JeeTheme_Green_Dialog_Alert)
				.setTitle(R.string.prompting)
				.setMessage(
						getString(R.string.none_network_msg) + "或"
								+ getString(R.string.download_module_empty_tip))
				.setPositiveButton(R.string.detail_back,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								onBackPressed();
							}
						}).show();
	}

	protected void addSelectionToDownloads() {
		// The checked-positions array can keep entries whose value is false for rows that were
		// unchecked, so only the true entries are copied below.
		SparseBooleanArray poss = listView.getCheckedItemPositions();// 获取子项高亮状态
		int len = poss.size();

		if (len < 1) {
			return;
		}
		SparseBooleanArray selectedPositions = new SparseBooleanArray();
		for (int i = 0; i < len; i++) {
			if (poss.valueAt(i)) {
				selectedPositions.put(poss.keyAt(i), true);
			}
		}

		int selectedCount = selectedPositions.size();
		if (selectedCount < 1) {
			return;
		}
		// SparseBooleanArray keeps its keys in ascending order, so positions lists the checked
		// rows from top to bottom.
		final int[] positions = new int[selectedCount];
		for (int i = 0; i < selectedCount; i++) {
			positions[i] = selectedPositions.keyAt(i);
		}

		// Two server calls must both report success before the URLs are collected: the play JSON
		// is requested first, then the auth token is fetched synchronously inside its callback,
		// and the token map later signs video URLs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				showWaiting(R.string.coursewareplay_xml);
				HttpRequest initPlayRequest = Constants.createNoCacheHttpRequest(
						CoursewarePlayActivity.this,
						"home/couresware/play/json/" + coursewareId
								+ "?credit=true", "init_play_json_"
								+ coursewareId);
				initPlayRequest.asyncRequest(false, new HttpAsyncRequestListener() {
					@Override
					public void onRequestFail(int status,
							HttpResponse response, HttpRequest request) {
						closeWaiting();
						ToastUtils.showToastInUIQueue(
								CoursewarePlayActivity.this,
								R.string.coursewareplay_xml_fail);
						return;
					}

					@Override
					public void onRequestSuccess(InputStream input,
							HttpRequest request, boolean fromCache) {
						Map<String, Object> initMap = JsonUtils
								.parseMap(input);
						if (initMap != null
								&& Boolean.parseBoolean(initMap.get("success")
										+ "")) {
							HttpRequest req = Constants.createHttpRequest(
									CoursewarePlayActivity.this,
									"home/couresware/runtime/auth/token",
									"init_token_" + coursewareId);
							req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
							// RCP_LIVE_FAIL is set on this request as on the other requests in
							// this class, and the result is read in place because the code is
							// already off the UI thread.
							InputStream in = req.syncRequest(false);
							Map<String, Object> tokenMap = JsonUtils
									.parseMap(in);
							// A missing success key still fails: get returns null, null + "" is
							// "null", and Boolean.parseBoolean("null") is false.
							if (tokenMap != null
									&& Boolean.parseBoolean(tokenMap
											.get("success") + "")) {
								// The early return skips the failure toast; from here on
								// collectDownloadUrls or loadHtmlData closes the waiting
								// indicator.
								collectDownloadUrls(positions, tokenMap);
								return;
							}
						}
						closeWaiting();
						ToastUtils.showToastInUIQueue(
								CoursewarePlayActivity.this,
								R.string.coursewareplay_xml_fail);
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Set after the base class has run; every background stage and callback in this class
		// checks this flag before doing more work.
		this.isCancelLoad = true;
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		// With the list gone, getCount returns 0, so a late redraw shows nothing.
		coursewareCata = null;
		downloadManager.setAllowInitToken(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.courseware_manifest, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.menu_refresh) {
			// isRefreshing keeps a second tap from starting another chain; each exit of
			// initCourseware, refreshData or refreshLearnRecords clears it. When offline, the tap
			// does nothing.
			if (!isRefreshing) {
				// 断网不执行刷新动作
				if (NetworkUtils.checkNetworkState(CoursewarePlayActivity.this) != 0) {
					isRefreshing = true;
					initCourseware(false);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 加载课件数据(强制从服务器)
	 */
	private void initCourseware(boolean fromCache) {
		// Starts the refresh chain. On success, it starts refreshData and saves the base URL taken
		// from the server context; on failure or cancellation, it ends the chain by clearing
		// isRefreshing and the waiting indicator.
		if (this.isCancelLoad) {
			this.isRefreshing = false;
			this.closeWaiting();
			return;
		}
		this.showWaiting(-1);
		// 起动线程调用远程服务器。
		String requestUrl = "home/couresware/play/json/" + coursewareId
				+ "?credit=true";

		HttpRequest req = Constants.createNoCacheHttpRequest(this, requestUrl,
				"init_cw_manifest");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		this.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				isRefreshing = false;
				closeWaiting();
				ToastUtils.showToastInUIQueue(CoursewarePlayActivity.this,
						R.string.request_data_from_svr_fail);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onRequestSuccess(InputStream is, HttpRequest request,
					boolean fromCache) {
				Map<String, Object> initMap = JsonUtils.parseMap(is);
				// The same success check as in addSelectionToDownloads: a missing or non-true
				// flag, or a cancelled screen, goes to the else branch.
				if (initMap != null && Boolean.parseBoolean(initMap.get("success") + "")
						&& !isCancelLoad) {

					refreshData(false);

					Map<String, Object> ctx = (Map<String, Object>) initMap
							.get("ctx");
					String coursewareHtmlUrl = ctx.get("coursewareHtmlUrl") + "";
					int index = coursewareHtmlUrl.lastIndexOf("/");
					baseUrl = coursewareHtmlUrl.substring(0, index + 1);
					String hostPath = DownloadCfg.CFG.targetDirectory
							+ "/"
							+ MD5Utils.encodeMD5String(AccountHolder
									.getAccountUserId())
							+ "/"
							+ MD5Utils.encodeMD5String(coursewareType + "/"
									+ coursewareId) + ".txt";
					// The same host file that the onCreate loader thread reads; the parent folders
					// are created the first time it is written.
					File file = new File(hostPath);
					if (!file.exists()) {
						file.getParentFile().mkdirs();
					}
					FileUtils
							.copy(new ByteArrayInputStream(baseUrl.getBytes()),
									file);
				} else {

					isRefreshing = false;
					closeWaiting();
				}
			}
		}, false);
	}

	/**
	 * 加载课件目录(强制从服务器)
	 */
	protected void refreshData(boolean fromCache) {
		// Fetches the manifest XML. For HTML courseware (type 2) it caches and shows the manifest,
		// merges the download state and continues to refreshLearnRecords; any other type ends the
		// chain here.
		if (this.isCancelLoad) {
			this.isRefreshing = false;
			this.closeWaiting();
			return;
		}
		HttpRequest req = Constants.createHttpRequest(this,
				"home/couresware/runtime/manifest/xml", "read_cw_manifest");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		this.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				isRefreshing = false;
				closeWaiting();
				ToastUtils.showToastInUIQueue(CoursewarePlayActivity.this,
						R.string.request_data_from_svr_fail);
			}

			@Override
			public void onRequestSuccess(InputStream is, HttpRequest request,
					boolean fromCache) {
				if (isCancelLoad) {
					isRefreshing = false;
					closeWaiting();
					return;
				}
				if (coursewareType == 2) {
					// The two replacements leave every ampersand written once as &amp; before
					// parsing: "a&b&amp;c" becomes "a&b&c" and then "a&amp;b&amp;c". Escaped and
					// bare forms therefore end up the same.
					String result = StringUtils.decodeUTF8String(is)
							.replaceAll("&amp;", "&").replaceAll("&", "&amp;");
					// 解析Manifest文件，获得课件目录树
					final CoursewareCatas catas = ParseCoursewareCata
							.getCoursewareCata(new ByteArrayInputStream(result
									.getBytes()));

					String manifestPath = DownloadCfg.CFG.targetDirectory
							+ "/"
							+ MD5Utils.encodeMD5String(AccountHolder
									.getAccountUserId())
							+ "/"
							+ MD5Utils
									.encodeMD5String(coursewareType
											+ "/"
											+ coursewareId
											+ "/home/couresware/runtime/manifest/xml")
							+ ".xml";
					// Written to the path that onCreate reads, so the next visit can show this
					// manifest before any network call.
					File file = new File(manifestPath);
					if (!file.exists()) {
						file.getParentFile().mkdirs();
					}
					FileUtils.copy(new ByteArrayInputStream(result.getBytes()),
							file);
					// The swap happens on the UI thread; updateCoursewareCatasStatus then posts
					// its own update with the download marks, which assigns the same list again.
					if (!isCancelLoad && courseAdapter != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (listView.getEmptyView() == null) {
									listView.setEmptyView(findViewById(R.id.empty));
								}
								coursewareCata = catas.coursewareCata;
								videoAuthInfo = catas.videoAuthInfo;
								courseAdapter.notifyDataSetInvalidated();
							}
						});
					}
					updateCoursewareCatasStatus(catas.coursewareCata);
					refreshLearnRecords(false);
				} else {
					isRefreshing = false;
					closeWaiting();
				}
			}
		}, false);
	}

	/**
	 * 加载学习记录(从服务器)
	 */
	protected void refreshLearnRecords(boolean fromCache) {
		// The last step of the chain. It clears isRefreshing and the waiting indicator as soon as
		// any response arrives, and on a valid payload it caches the records, swaps the map and
		// adds local time that has not yet been synced.
		if (this.isCancelLoad) {
			this.isRefreshing = false;
			this.closeWaiting();
			return;
		}
		HttpRequest req = Constants.createHttpRequest(this,
				"home/couresware/runtime/sco/records", "read_cw_sco_records");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		this.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				isRefreshing = false;
				closeWaiting();
			}

			@Override
			public void onRequestSuccess(InputStream is, HttpRequest request,
					boolean fromCache) {
				// Cleared before the payload is checked, so an invalid body still ends the refresh
				// and hides the indicator.
				isRefreshing = false;
				closeWaiting();
				if (!isCancelLoad) {
					String result = StringUtils.decodeUTF8String(is);

					final LearnSCORecords learnRecords = JsonUtils.parseObject(
							LearnSCORecords.class, new ByteArrayInputStream(
									result.getBytes()), true);
					if (learnRecords != null && learnRecords.success) {
						String recordPath = DownloadCfg.CFG.targetDirectory
								+ "/"
								+ MD5Utils.encodeMD5String(AccountHolder
										.getAccountUserId())
								+ "/"
								+ MD5Utils
										.encodeMD5String(coursewareType
												+ "/"
												+ coursewareId
												+ "/home/couresware/runtime/sco/records")
								+ ".txt";
						// Saved to the file that the onCreate loader thread reads, so the minutes
						// shown offline match the last server reply.
						File file = new File(recordPath);
						if (!file.exists()) {
							file.getParentFile().mkdirs();
						}
						FileUtils.copy(new ByteArrayInputStream(result
								.getBytes()), file);
						// 更新CourseWare Item之前听课时长
						// Filled aside and then swapped in, since the list reads the map meanwhile.
						Map<String, LearnSCORecord> fresh = new HashMap<String, LearnSCORecord>();
						if (learnRecords.records != null) {
							for (LearnSCORecord r : learnRecords.records) {
								fresh.put(r.scoId, r);
							}
						}
						records = fresh;
						// 获取本地听课记录
						final List<String[]> localRecordList = dbHelper
								.listNotSyncScoRecords(
										AccountHolder.getAccountUserId(),
										coursewareId);
						// 删除本地已同步的信息
						dbHelper.delHasSyncScoRecord(
								AccountHolder.getAccountUserId(), coursewareId);
						// Only local rows that are not yet synced are added, because the synced
						// rows were just deleted and the server totals are taken to include them.
						// Example: 300 s from the server plus an unsynced ("60","s2") shows 6
						// minutes for s2.
						if (records != null && localRecordList != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									for (String sco_id : records.keySet()) {
										for (int j = 0; j < localRecordList
												.size() && !isCancelLoad; j++) {
											Object[] rec = localRecordList
													.get(j);
											if (sco_id.equals(rec[1])) {
												LearnSCORecord r = records
														.get(sco_id);
												r.learnDuration += Integer
														.valueOf("" + rec[0]);
											}
										}
									}
									if (!isCancelLoad) {
										courseAdapter.notifyDataSetChanged();
									}
								}
							});
						}
					} else {
						// An invalid payload drops this request's cached copy, so it is not
						// reused.
						request.removeFromCache();
					}
				}
			}
		}, false);
	}

	/**
	 * Only HTML courseware (type 2) has rows; for any other type getCount is 0 and getView returns
	 * the recycled view untouched.
	 */
	class CourseAdapter extends BaseAdapter {

		public CourseAdapter() {
		}

		@Override
		public int getCount() {
			return coursewareType == 2 && coursewareCata != null ? coursewareCata
					.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (coursewareType == 2 && coursewareCata != null && position < coursewareCata
					.size()) ? coursewareCata.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is just its position; lookups go through getItemAtPosition, not through
			// ids.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Activity activity = CoursewarePlayActivity.this;
			if (coursewareType == 2) {
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(
							R.layout.v_cw_leaf_list_item, null);
					// Tells the checkable row which child to keep in step with the list's checked
					// state in the action mode.
					if (convertView instanceof CheckableLinearLayout) {
						((CheckableLinearLayout) convertView)
								.setCheckableResId(R.id.checkBox1);
					}
				}
				Object obj = getItem(position);
				if (obj != null) {
					CoursewareCata item = (CoursewareCata) obj;
					CheckBox cb = (CheckBox) convertView
							.findViewById(R.id.checkBox1);
					if (CoursewarePlayActivity.this.editable) {
						cb.setVisibility(View.VISIBLE);
					} else {
						cb.setVisibility(View.GONE);
					}
					TextView title = (TextView) convertView
							.findViewById(R.id.text1);
					// Rows with no order label show the title alone; otherwise the label and the
					// title are joined by one space.
					title.setText(StringUtils.isEmpty(item.orderLabel) ? item.title
							: (item.orderLabel + " " + item.title));
					TextView desc = (TextView) convertView
							.findViewById(R.id.text2);
					TextView downloadedText = (TextView) convertView
							.findViewById(R.id.text3);
					// Indents by 30 px for each level below the top: level 1 gets 0 px, level 3
					// gets 60 px.
					title.setPadding((item.level - 1) * 30, 0, 0, 0);
					desc.setPadding((item.level - 1) * 30, 0, 0, 0);
					// An item with an href is a playable leaf that gets its details. An item
					// without one is a heading; its row view is made clickable, so the row takes
					// the tap itself and the list's item click does not open the player for it.
					if (!StringUtils.isEmpty(item.href)) {
						convertView.setClickable(false);
						desc.setVisibility(View.VISIBLE);
						downloadedText.setVisibility(View.VISIBLE);
						title.setCompoundDrawablesWithIntrinsicBounds(null,
								null, getResources().getDrawable(
										R.drawable.ic_cw_leaf), null);
						if (item.isLoad) {
							downloadedText.setText(Html.fromHtml("<font color=\"@android:color/holo_green_dark\">"
									+ getString(R.string.has_downloaded_label)
									+ "</font>"));
						} else {
							downloadedText.setText("");
						}
						String descTxt;
						if (records != null && records.containsKey(item.id)) {
							LearnSCORecord r = records.get(item.id);
							if (r != null) {
								// Integer division shows whole minutes: 150 seconds reads as 2
								// minutes, and 59 seconds as 0.
								int m = r.learnDuration / 60;
								descTxt = getString(R.string.has_learn_label)
										+ m + getString(R.string.munites_label);
								// A completionStatus of 1 adds the completed label and draws the
								// whole line in green; any other value leaves plain text.
								if (r.completionStatus == 1) {
									descTxt += " "
											+ getString(R.string.has_complete_label);
									desc.setText(Html
											.fromHtml("<font color=\"@android:color/holo_green_dark\">"
													+ descTxt + "</font>"));
								} else {
									desc.setText(descTxt);
								}
							} else {
								descTxt = getString(R.string.has_learn_label)
										+ "0"
										+ getString(R.string.munites_label);
								desc.setText(descTxt);
							}
						} else {
							descTxt = getString(R.string.has_learn_label) + "0"
									+ getString(R.string.munites_label);
							desc.setText(descTxt);
						}
					} else {
						// Every visibility is set in both branches, because recycled row views may
						// come from either kind of row.
						desc.setVisibility(View.GONE);
						cb.setVisibility(View.GONE);
						downloadedText.setVisibility(View.GONE);
						convertView.setClickable(true);
						title.setCompoundDrawablesWithIntrinsicBounds(null,
								null, null, null);
					}
				}
			}
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the player started with code 11 is handled, and a reload follows whatever result it
		// returns.
		if (requestCode == 11) {
			initCourseware(false);
		}
	}

	private List<String> getOutLineUrl(FLVCoreCuePoint cuePoints,
			String hrefPath, CoursewareCata cata) {
		if (cata == null) {
			return null;
		}
		List<String> urlList = new ArrayList<String>();
		if ("link".equals(cata.assetType)) {
			urlList.add(hrefPath);
		} else if (cuePoints != null) {
			List<CuePoint> items = cuePoints.items;
			String flvUrl = cuePoints.flvUrl;
			urlList.add(hrefPath);
			urlList.add(flvUrl);
			String urlPath = hrefPath.substring(0,
					hrefPath.lastIndexOf("/") + 1);
			for (int i = 0; i < items.size(); i++) {
				CuePoint item = items.get(i);
				// 判断属于标签导航点时，将标签导航点网页导航地址添加到集合
				if ("navigation".equals(item.type)) {
					String htmlUrl = urlPath + item.parameterValue;
					if (!urlList.contains(htmlUrl)) {
						urlList.add(htmlUrl);
					}
				}
			}
		}

		return urlList;
	}

	/**
	 * 收集所选课件目录项需下载的地址，然后加载HTML数据
	 * 
	 * @param positions
	 * @param tokenMap
	 */
	protected void collectDownloadUrls(final int[] positions,
			final Map<String, Object> tokenMap) {
		// Builds category-to-URL lists for the selected rows and, once every unique href has
		// answered, calls loadHtmlData. Link items are counted at once; media items are counted in
		// their request callbacks.
		if (positions == null || positions.length <= 0) {
			closeWaiting();
			return;
		}
		if (coursewareType != 2) {
			closeWaiting();
			return;
		}
		final Map<String, List<String>> urlMap = Collections
				.synchronizedMap(new HashMap<String, List<String>>());
		final Map<String, Integer> count = new HashMap<String, Integer>();
		count.put("success", 0);
		count.put("fail", 0);
		final Map<String, FLVCoreCuePoint> cuePointsByHref = Collections
				.synchronizedMap(new HashMap<String, FLVCoreCuePoint>());
		List<String> hrefs = new ArrayList<String>();
		final List<CoursewareCata> rCataList = new ArrayList<CoursewareCata>();
		final SparseArray<CoursewareCata> cataArray = new SparseArray<CoursewareCata>();
		// Only the first row with a given href is requested; later rows with the same href go to
		// rCataList and reuse that answer. With rows 2 and 5 both on "v1.xml", one request is made
		// and row 5's URLs are filled in its callback.
		for (int p : positions) {
			CoursewareCata cata = (CoursewareCata) listView.getItemAtPosition(p);
			if (cata != null) {
				if (hrefs.contains(cata.href)) {
					rCataList.add(cata);
				} else {
					hrefs.add(cata.href);
					cataArray.put(p, cata);
				}
			}
		}
		// mUrlMap is cleared for each batch, so only this selection reaches addDownloadTask.
		mUrlMap.clear();
		// len counts unique hrefs, and the batch is complete when success plus fail equals len:
		// with 3 unique hrefs, 2 successes and 1 failure start loadHtmlData once.
		final int len = cataArray.size();
		for (int i = 0; i < len && !isCancelLoad; i++) {
			final CoursewareCata cata = cataArray.valueAt(i);
			// This category format is what updateCoursewareCatasStatus splits, with the item id at
			// index 3.
			final String category = coursewareType + "/" + coursewareId + "/"
					+ moduleUserId + "/" + cata.id + "/0";
			mTitleMap.put(category,
					coursewareName
							+ ";"
							+ (StringUtils.isEmpty(cata.orderLabel) ? cata.title
									: cata.orderLabel + "  " + cata.title));
			final String hrefPath = baseUrl + cata.href;
			if ("link".equals(cata.assetType)) {// 外部链接
				urlMap.put(category, getOutLineUrl(null, hrefPath, cata));
				// The count map doubles as the lock, so the check-and-increment pairs from
				// different callbacks do not interleave and loadHtmlData starts once.
				synchronized (count) {
					int sCount = count.get("success") + 1;
					int fCount = count.get("fail");
					count.put("success", sCount);
					if (sCount + fCount == len) {
						loadHtmlData(urlMap, tokenMap);
					}
				}
			} else {
				HttpRequest req = Constants.createHttpRequest(this, hrefPath,
						"get_media_info" + i);
				req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
				startAsyncRequest(false, req, new HttpAsyncRequestListener() {

					@Override
					public void onRequestSuccess(InputStream input,
							HttpRequest request, boolean fromCache) {
						// Each callback keeps its own cue points: callbacks of several items
						// run at the same time.
						FLVCoreCuePoint cuePoints = ParseCoursewareCata
								.parseFLVCoreCuePoints(input);
						cuePointsByHref.put(cata.href, cuePoints);
						urlMap.put(category,
								getOutLineUrl(cuePoints, hrefPath, cata));
						// Rows that share this href get their own categories and titles, built
						// from the same cue points.
						for (CoursewareCata rCata : rCataList) {
							if (rCata.href.equals(cata.href)) {
								String rCategory = coursewareType + "/"
										+ coursewareId + "/"
										+ String.valueOf(moduleUserId) + "/"
										+ rCata.id + "/0";
								urlMap.put(rCategory, getOutLineUrl(
										cuePoints, hrefPath, rCata));
								mTitleMap
										.put(rCategory,
												coursewareName
														+ ";"
														+ (StringUtils
																.isEmpty(rCata.orderLabel) ? rCata.title
																: rCata.orderLabel
																		+ " "
																		+ rCata.title));

							}
						}
						synchronized (count) {
							int sCount = count.get("success") + 1;
							int fCount = count.get("fail");
							count.put("success", sCount);
							if (sCount + fCount == len) {
								loadHtmlData(urlMap, tokenMap);
							}
						}
					}

					@Override
					public void onRequestFail(int status,
							HttpResponse response, HttpRequest request) {
						// A failed item never enters urlMap, so it is left out of the download; if
						// all items fail, loadHtmlData finds the map empty and only closes the
						// waiting indicator.
						synchronized (count) {
							int sCount = count.get("success");
							int fCount = count.get("fail") + 1;
							count.put("fail", fCount);
							if (sCount + fCount == len) {
								loadHtmlData(urlMap, tokenMap);
							}
						}
					}
				}, false);
			}
		}
	}

	/**
	 * 加载HTML文件数据
	 * 
	 * @param urlMap
	 * @param tokenMap
	 */
	private void loadHtmlData(final Map<String, List<String>> urlMap,
			final Map<String, Object> tokenMap) {

		// Handles one URL of one category per call and continues only after it finishes, so at
		// most one page request is in flight. Once urlMap is empty, it passes mUrlMap, mTitleMap
		// and mAuthTypeMap to addDownloadTask.
		if (isCancelLoad || urlMap == null || urlMap.size() == 0) {
			closeWaiting();
			return;
		}
		Object[] obj = urlMap.keySet().toArray();
		if (obj == null) {
			closeWaiting();
			return;
		}
		// The first key of a HashMap has no set order, so categories are processed in no
		// particular sequence.
		final Object category = obj[0];
		final List<String> urlList = urlMap.get(category);
		final String urls = mUrlMap.get(category);
		if (urlList == null || urlList.size() == 0) {
			urlMap.remove(category);
			if (urlMap.size() == 0) {
				setWaitMessage(R.string.add_res_url);
				downloadManager.addDownloadTask(mUrlMap, mTitleMap,
						AccountHolder.getAccountUserId(), true, mAuthTypeMap);
				closeWaiting();
				ToastUtils.showToastInUIQueue(this,
						R.string.has_added_download_task);
			} else {
				loadHtmlData(urlMap, tokenMap);
			}
			return;
		}
		final String url = urlList.get(0);
		// Empty, XML and FLV addresses are not fetched. They go straight into mUrlMap joined by
		// ";", for example "a.xml;b.flv?uid=...", and only FLV addresses get token parameters.
		if (StringUtils.isEmpty(url) || url.endsWith(".xml")
				|| url.endsWith(".flv")) {
			urlList.remove(0);
			if (url.endsWith(".flv")) {
				mUrlMap.put(category + "", (StringUtils.isEmpty(urls) ? ""
						: (urls + ";"))
						+ addTokenToUrl(tokenMap, url));
			} else {
				mUrlMap.put(category + "",
						(StringUtils.isEmpty(urls) ? "" : (urls + ";")) + url);
			}
			if (urlList.size() == 0) {
				urlMap.remove(category);
				if (urlMap.size() == 0) {
					setWaitMessage(R.string.add_res_url);
					downloadManager.addDownloadTask(mUrlMap, mTitleMap,
							AccountHolder.getAccountUserId(), true, mAuthTypeMap);
					closeWaiting();
					ToastUtils.showToastInUIQueue(this,
							R.string.has_added_download_task);
				} else {
					loadHtmlData(urlMap, tokenMap);
				}
			} else {
				urlMap.put(category + "", urlList);
				loadHtmlData(urlMap, tokenMap);
			}
			return;
		}

		HttpRequest request = Constants.createHttpRequest(this, url,
				"htmldata" + category + urlList.size());
		request.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, request, new HttpAsyncRequestListener() {

			@Override
			public void onRequestSuccess(InputStream input,
					HttpRequest request, boolean fromCache) {
				System.out.println("success");
				urlList.remove(0);
				String data = StringUtils.decodeUTF8String(input);
				// An empty page drops the whole category: its remaining URLs are cleared and its
				// mUrlMap entry is removed, so none of that item is queued, while the other
				// categories go on.
				if (StringUtils.isEmpty(data)) {
					ToastUtils.showToastInUIQueue(CoursewarePlayActivity.this,
							mTitleMap.get(category)
									+ getString(R.string.coursewareplay_xml_fail));
					urlList.clear();
					mUrlMap.remove(category);
					if (urlList.size() == 0) {
						urlMap.remove(category);
						if (urlMap.size() == 0) {
							setWaitMessage(R.string.add_res_url);
							downloadManager.addDownloadTask(mUrlMap, mTitleMap,
									AccountHolder.getAccountUserId(), true,
									mAuthTypeMap);
							closeWaiting();
							ToastUtils.showToastInUIQueue(
									CoursewarePlayActivity.this,
									R.string.has_added_download_task);
						} else {
							loadHtmlData(urlMap, tokenMap);
						}
					}
				} else {
					setWaitMessage("正在添加" + mTitleMap.get(category));
					// The page URL and its image URLs are placed before the entries already
					// collected for this category, unlike the XML and FLV branch, which appends
					// after them.
					String urlStr = getResUrls(data, url);
					mUrlMap.put(category + "",
							urlStr + (StringUtils.isEmpty(urls) ? "" : (";" + urls)));
					if (urlList.size() == 0) {
						urlMap.remove(category);
						if (urlMap.size() == 0) {
							System.out.println("success add");
							setWaitMessage(R.string.add_res_url);
							downloadManager
									.addDownloadTask(mUrlMap, mTitleMap,
											AccountHolder.getAccountUserId(),
											true, mAuthTypeMap);
							closeWaiting();
							ToastUtils.showToastInUIQueue(
									CoursewarePlayActivity.this,
									R.string.has_added_download_task);
						} else {
							loadHtmlData(urlMap, tokenMap);
						}
					} else {
						urlMap.put(category + "", urlList);
						loadHtmlData(urlMap, tokenMap);
					}
				}
			}

			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				System.out.println("fail");
				ToastUtils.showToastInUIQueue(CoursewarePlayActivity.this,
						mTitleMap.get(category)
								+ getString(R.string.coursewareplay_xml_fail));
				// A failed page is handled like an empty one: the category is dropped, and
				// processing moves to the next category or ends the batch.
				urlList.clear();
				mUrlMap.remove(category);
				if (urlList.size() == 0) {
					urlMap.remove(category);
					if (urlMap.size() == 0) {
						setWaitMessage(R.string.add_res_url);
						downloadManager.addDownloadTask(mUrlMap, mTitleMap,
								AccountHolder.getAccountUserId(), true,
								mAuthTypeMap);
						closeWaiting();
						ToastUtils.showToastInUIQueue(CoursewarePlayActivity.this,
								R.string.has_added_download_task);
					} else {
						loadHtmlData(urlMap, tokenMap);
					}
				}
			}
		}, false);
	}

	/**
	 * 为视频地址添加TOKEN授权参数
	 * 
	 * @param result
	 * @param url
	 * @return
	 */
	private String addTokenToUrl(Map<String, Object> result, String url) {
		if (result == null || result.get("token") == null) {
			return url;
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = (List<Map<String, Object>>) result
				.get("token");
		if (list == null || list.size() <= 0) {
			return url;
		}
		if (videoAuthInfo == null || videoAuthInfo.size() <= 0) {
			return url;
		}
		for (int i = 0; i < videoAuthInfo.size(); i++) {
			String domainInfo = videoAuthInfo.get(i);
			for (int j = 0; j < list.size(); j++) {
				Map<String, Object> map = list.get(j);
				if (domainInfo.contains("stream")
						&& domainInfo.equals(map.get("domain"))) {
					mAuthTypeMap.put(url, "stream");
					String due = "" + map.get("dur");
					String token = "" + map.get("token");
					String base = "" + map.get("base");
					url += "?uid=" + result.get("uid") + "&due=" + due
							+ "&base=" + base + "&token=" + token;
				}
			}
		}
		return url;
	}

	private String getResUrls(String htmlStr, String url) {
		String baseUrl = url.substring(0, url.lastIndexOf("/") + 1);
		String resUrl = url;
		Pattern pattern = Pattern.compile(
				"<img\\s+[^<>]*src=['\"]?\\s*([^<>\\s'\"]+)['\"]?",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(htmlStr);
		while (matcher.find()) {
			String group = matcher.group(1);
			resUrl += ";" + baseUrl + group;
		}
		return resUrl;
	}
}
