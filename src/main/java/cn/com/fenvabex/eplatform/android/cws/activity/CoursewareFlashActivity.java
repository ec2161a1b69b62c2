/*
 * Shows the chapter tree of a flash-type courseware as a list, marks the leaf items the current
 * account has already downloaded and how long each has been studied, and lets the user open a leaf
 * or queue selected leaves for download. onCreate first fills the list from a manifest and a
 * root-URL file cached on disk. A worker thread then merges cached and locally stored study
 * records and, when a network is present, the chain initCourseware → refreshData →
 * refreshLearnRecords runs, refreshData starting only from initCourseware's success callback and
 * refreshLearnRecords only from refreshData's. The flag isCancelLoad, set in onDestroy, is checked
 * at each stage so late callbacks stop early. The item lists, manifestRootPath and records are
 * shared between worker threads and the UI thread.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareFlashCata;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareFlashCatas;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareFlashRes;
import cn.com.fenvabex.eplatform.android.cws.model.LearnRecordDBHelper;
import cn.com.fenvabex.eplatform.android.cws.model.LearnSCORecord;
import cn.com.fenvabex.eplatform.android.cws.model.LearnSCORecords;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * 进入FLASH类型课件，此界面展示课件目录
 */
public class CoursewareFlashActivity extends CWSBaseActivity {

	public static final String TAG = "CoursewareFlashActivity";

	/**
	 * Read from the launching intent and forwarded unchanged to FlashCWActivity; only
	 * coursewareType 1 gets filled rows, item clicks and download selection.
	 */
	private long coursewareId;
	private int coursewareType;
	/**
	 * Stays null when the intent has no extras; otherwise Bundle.getLong gives 0 for a missing
	 * key. It is the third segment of every download category built here.
	 */
	private Long moduleUserId;
	private String coursewareName;

	private BaseAdapter courseAdapter;
	private ListView listView;
	/**
	 * True only while the multi-select action mode is open; getView shows checkboxes and item taps
	 * do not launch the player while it is set.
	 */
	private boolean editable = false;

	/**
	 * Both paths live under targetDirectory/md5(account user id)/, so each account keeps its own
	 * cached manifest and manifest root URL.
	 */
	private String manifestPath;
	private String hostPath;
	/**
	 * Set only after the cached manifest and the root-URL file both open in onCreate; decides
	 * whether an offline start keeps the cached list or shows the exit dialog.
	 */
	private boolean manifestExist = false;
	/**
	 * Set once in onDestroy and never cleared; every background stage tests it before touching the
	 * list or starting the next request.
	 */
	private boolean isCancelLoad = false;
	/**
	 * Keyed by sco id, matched against item ids; learnDuration is in seconds. volatile so a
	 * reference swapped in on one thread is seen by the others.
	 */
	private volatile Map<String, LearnSCORecord> records = null;

	/**
	 * Resources looked up by an item's refId in loadFlash; their fileHref is appended to
	 * manifestRootPath to form the item's XML URL.
	 */
	private List<CoursewareFlashRes> flashCateReses;
	/**
	 * The rows of the list; CourseAdapter reads this field live, so it is only reassigned on the
	 * UI thread, and onCreate assigns it before any worker starts.
	 */
	private List<CoursewareFlashCata> flashCataItems;
	/**
	 * Base URL ending in "/", taken from the init response or, offline, from the file at hostPath.
	 */
	private String manifestRootPath;
	LearnRecordDBHelper dbHelper;
	private DownloadManager downloadManager;
	/**
	 * Keeps the refresh menu from starting a second request chain; every terminal callback of the
	 * chain clears it.
	 */
	private boolean isRefreshing = false;
	protected String sequenceToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courseware_manifest);

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			coursewareId = intent.getExtras().getLong(
					"courseware_id");
			coursewareType = intent.getExtras().getInt(
					"courseware_type");
			coursewareName = intent.getExtras()
					.getString("courseware_name");
			if (coursewareName != null)
				setTitle(coursewareName);
			moduleUserId = intent.getExtras().getLong("module_user_id");
		}
		dbHelper = new LearnRecordDBHelper(this);
		// The same shared instance is switched back on in onDestroy, so the two calls must stay
		// paired.
		downloadManager = DownloadManager.getInstance(this);
		// 立即停止sequenceToken刷新服务
		downloadManager.setAllowInitToken(false);

		listView = (ListView) findViewById(R.id.listview1);
		// A long press starts the action mode below; its create and destroy callbacks switch
		// editable on and off.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {

			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.courseware_manifest_ctx,
						menu);
				editable = true;
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_download:
					addSelectionToDownloads();
					// Finishing the mode runs onDestroyActionMode, which clears editable and hides
					// the checkboxes on the next redraw.
					mode.finish();
					break;
				default:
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Request code 10 is the one onActivityResult answers by reloading from the
				// server, so progress made in the player shows up here.
				if (!editable && coursewareType == 1) {
					Intent intent = new Intent(CoursewareFlashActivity.this,
							FlashCWActivity.class);
					CoursewareFlashCata item = (CoursewareFlashCata) listView
							.getItemAtPosition(position);
					intent.putExtra("courseware_id", coursewareId);
					intent.putExtra("courseware_type", coursewareType);
					intent.putExtra("courseware_name", coursewareName);
					intent.putExtra("module_user_id", moduleUserId);
					intent.putExtra("courseware_item_id", item.id);
					if (records != null && records.containsKey(item.id)) {
						LearnSCORecord r = records.get(item.id);
						if (r != null)
							// 以毫秒为单位传递
							intent.putExtra("courseware_has_learn",
									(long) (r.learnDuration * 1000));
					}
					startActivityForResult(intent, 10);
						
				}
			}

		});
		courseAdapter = new CourseAdapter();
		listView.setAdapter(courseAdapter);

		// Closed by whichever branch ends the worker below or the request chain it starts.
		showWaiting(-1);
		// For example, type 1 and id 42 give
		// targetDirectory/md5(userId)/md5("1/42/home/couresware/runtime/manifest/xml").xml, the
		// same file refreshData writes.
		manifestPath = DownloadCfg.CFG.targetDirectory
				+ "/"
				+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())
				+ "/"
				+ MD5Utils
						.encodeMD5String(coursewareType + "/" + coursewareId
								+ "/home/couresware/runtime/manifest/xml")
				+ ".xml";
		// Same path initCourseware builds as hostFilePath and writes the root URL into, so an
		// offline start can rebuild resource URLs.
		hostPath = DownloadCfg.CFG.targetDirectory
				+ "/"
				+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())
				+ File.separator
				+ MD5Utils.encodeMD5String(coursewareType + "/" + coursewareId)
				+ ".txt";
		final File file = new File(manifestPath);
		if (file.exists()) {
			try {
				CoursewareFlashCatas coursewareCata = ParseCoursewareCata
						.parseFlashCoursewareCata(new FileInputStream(file));
				flashCateReses = coursewareCata.flashRes;
				flashCataItems = coursewareCata.flashCataItems;
				manifestRootPath = StringUtils.decodeUTF8String(
						new FileInputStream(hostPath));
				manifestExist = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (listView.getEmptyView() == null)
			listView.setEmptyView(findViewById(R.id.empty));
		// Shows the cached rows at once, before any network answer.
		courseAdapter.notifyDataSetChanged();

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs here on the worker; it posts its own UI update only when finished downloads
				// are found.
				updateCoursewareCatasStatus(flashCataItems);
				// 关闭,后面线程停止
				if (isCancelLoad)
					closeWaiting();
				else {
					// Same file refreshLearnRecords writes after a successful server read.
					final String scoPath = DownloadCfg.CFG.targetDirectory
							+ "/"
							+ MD5Utils
									.encodeMD5String(AccountHolder
											.getAccountUserId())
							+ "/"
							+ MD5Utils
									.encodeMD5String(coursewareType
											+ "/"
											+ coursewareId
											+ "/home/couresware/runtime/sco/records")
							+ ".txt";
					File file = new File(scoPath);
					if (file.exists()) {
						try {
							LearnSCORecords learnRecords = JsonUtils
									.parseObject(LearnSCORecords.class,
											new FileInputStream(file), true);
							if (learnRecords != null && learnRecords.success) {
								// First load creates the map; a later run empties and refills the
								// existing one.
								if (records == null)
									records = new HashMap<String, LearnSCORecord>();
								else
									records.clear();

								if (learnRecords.records != null)
									for (LearnSCORecord r : learnRecords.records)
										records.put(r.scoId, r);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}

					// Each row holds a duration in rec[0] and a sco id in rec[1]; matching rows
					// are added to the server total, so a cached 120 s plus local rows "30" and
					// "45" shows 195 s, that is 3 minutes.
					List<String[]> localRecordList = dbHelper
							.listAllSyncScoRecords(
									AccountHolder.getAccountUserId(),
									coursewareId);
					if (records != null && localRecordList != null) {
						for (String sco_id : records.keySet()) {
							Object rec[];
							for (int j = 0; j < localRecordList.size(); j++) {
								rec = localRecordList.get(j);
								if (sco_id.equals(rec[1])) {
									LearnSCORecord r = records.get(sco_id);
									r.learnDuration += Integer.valueOf(""
											+ rec[0]);
								}
							}
						}
					}

					// Without a cached manifest there are no rows to redraw.
					if (records != null && !isCancelLoad && manifestExist) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								courseAdapter.notifyDataSetChanged();
							}
						});
					}

					// A non-zero state means a network is present; the listener's userChanged
					// callback starts the server chain. Offline without a cached manifest the
					// dialog sends the user back; offline with one the cached list stays.
					if (NetworkUtils.checkNetworkState(CoursewareFlashActivity.this) != 0) {
						logoutOldUser(new OnUserChangedRefreshListener() {
							@Override
							public void userChanged() {
								initCourseware(false);
							}
						});
					} else if (!manifestExist) {
						closeWaiting();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								exitCurActivity();
							}
						});
					} else
						closeWaiting();
				}
			}
		}).start();
	}

	@Override
	public void onUserChanged(String oldUser) {
		super.onUserChanged(oldUser);
		// Reloads everything under the new account, since all cache paths depend on the account
		// id.
		initCourseware(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.courseware_manifest, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.menu_refresh) {
			// Starts a chain only when none is running and a network is present; isRefreshing
			// stays set until the chain ends.
			if (!isRefreshing) {
				if (NetworkUtils.checkNetworkState(this) != 0) {
					isRefreshing = true;
					initCourseware(false);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// The code given to startActivityForResult in the item click handler; resultCode is not
		// checked.
		case 10:
			// 重新从服务器获取数据，以取得最新播放进度
			initCourseware(false);
			break;

		default:
			break;
		}
	}

	/**
	 * 退出当前界面
	 */
	private void exitCurActivity() {
		// The only button runs onBackPressed, leaving the screen that has nothing to show.
		Builder builder = new Builder(this,
				R.style.JeeTheme_Green_Dialog_Alert);
		builder.setTitle(R.string.prompting)
				.setMessage(getString(R.string.none_network_msg)
						+ "\u6216"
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy; threads and callbacks still running read it and stop at their
		// next check.
		this.isCancelLoad = true;
		// 恢复启动sequenceToken刷新服务
		downloadManager.setAllowInitToken(true);
	}

	/**
	 * 初始化课件，获取sequenceToken和课件html地址，然后加载课件目录
	 * 
	 * @param fromCache
	 */
	private void initCourseware(boolean fromCache) {
		// Fetches the play context, derives and stores the manifest root, then hands on to
		// refreshData.
		if (isCancelLoad) {
			isRefreshing = false;
			closeWaiting();
			return;
		}
		showWaiting(-1);
		// Request with credit=true, e.g. "home/couresware/play/json/42?credit=true".
		String requestUrl = "home/couresware/play/json/" + coursewareId
				+ "?credit=true";
		HttpRequest req = Constants.createNoCacheHttpRequest(this, requestUrl,
				"init_cw_manifest");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, new HttpAsyncRequestListener() {

			@Override
			public void onRequestFail(int statusCode, HttpResponse response,
					HttpRequest req) {
				isRefreshing = false;
				closeWaiting();
				ToastUtils.showToastInUIQueue(CoursewareFlashActivity.this,
						R.string.request_data_from_svr_fail);
			}

			@Override
			public void onRequestSuccess(InputStream in, HttpRequest req,
					boolean fromCache) {
				Map<String, Object> manifestMap = JsonUtils.parseMap(in);
				if (manifestMap != null
						&& Boolean.parseBoolean("" + manifestMap.get("success"))
						&& !isCancelLoad) {
					// ctx carries sequenceToken and coursewareHtmlUrl.
					final Map<String, Object> ctx = (Map<String, Object>) manifestMap
							.get("ctx");
					// 动态生成的sequenceToken，注意需初始化成功后才能取数据
					sequenceToken = "" + ctx.get("sequenceToken");
					String coursewareHtmlUrl = "" + ctx.get("coursewareHtmlUrl");
					// A manifest URL such as ".../c/m.xml" gives ".../c/" by cutting after the
					// last "/"; any other URL, such as ".../c", just gets "/" appended.
					if (coursewareHtmlUrl.endsWith(".xml")) {
						int index = coursewareHtmlUrl.lastIndexOf("/");
						manifestRootPath = coursewareHtmlUrl.substring(0,
								index + 1);
					} else {
						manifestRootPath = coursewareHtmlUrl + "/";
					}
					String hostFilePath = DownloadCfg.CFG.targetDirectory
							+ "/"
							+ MD5Utils
									.encodeMD5String(AccountHolder
											.getAccountUserId())
							+ File.separator
							+ MD5Utils.encodeMD5String(coursewareType + "/"
									+ coursewareId) + ".txt";
					File file = new File(hostFilePath);
					// Creates the account folder first so the copy can write on a first run.
					file.getParentFile().mkdirs();
					FileUtils.copy(new ByteArrayInputStream(manifestRootPath
							.getBytes()), file);

					// Runs only after manifestRootPath is set, since loadFlash builds resource
					// URLs from it.
					refreshData(fromCache);
				} else {
					isRefreshing = false;
					closeWaiting();
				}
			}
		}, false);
	}

	/**
	 * 刷新课件目录
	 * 
	 * @param fromCache
	 */
	protected void refreshData(boolean fromCache) {
		// Downloads the manifest XML, caches it on disk, swaps it into the list, marks downloaded
		// items and then reads study records.
		if (isCancelLoad) {
			isRefreshing = false;
			closeWaiting();
			return;
		}
		HttpRequest req = Constants.createHttpRequest(this,
				"home/couresware/runtime/manifest/xml", "read_cw_manifest");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, new HttpAsyncRequestListener() {

			@Override
			public void onRequestFail(int statusCode, HttpResponse response,
					HttpRequest req) {
				isRefreshing = false;
				closeWaiting();
				ToastUtils.showToastInUIQueue(CoursewareFlashActivity.this,
						R.string.request_data_from_svr_fail);
			}

			@Override
			public void onRequestSuccess(InputStream in, HttpRequest req,
					boolean fromCache) {
				if (isCancelLoad) {
					isRefreshing = false;
					closeWaiting();
					return;
				}

				String result = StringUtils.decodeUTF8String(in);
				// Only type 1 manifests are parsed; any other type ends the chain here.
				if (coursewareType == 1) {
					final CoursewareFlashCatas coursewareFlashCatas = ParseCoursewareCata
							.parseFlashCoursewareCata(new ByteArrayInputStream(
									result.getBytes()));
					// The raw text is saved to manifestPath so the next offline start can parse
					// it.
					File file = new File(manifestPath);
					File parentFile = file.getParentFile();
					if (!parentFile.exists())
						parentFile.mkdirs();
					if (!file.exists())
						file.getParentFile().mkdirs();
					FileUtils.copy(
							new ByteArrayInputStream(result.getBytes()), file);

					if (!isCancelLoad && courseAdapter != null) {
						// Both lists are swapped on the UI thread because the adapter reads them
						// while drawing.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (listView.getEmptyView() == null)
									listView.setEmptyView(findViewById(R.id.empty));
								flashCateReses = coursewareFlashCatas.flashRes;
								flashCataItems = coursewareFlashCatas.flashCataItems;
								courseAdapter.notifyDataSetInvalidated();
							}
						});
					}
					// Works on the freshly parsed items from this callback thread, not on the
					// field the UI runnable is about to set.
					updateCoursewareCatasStatus(coursewareFlashCatas.flashCataItems);
					refreshLearnRecords(fromCache);
				} else {
					isRefreshing = false;
					closeWaiting();
				}
			}
		}, false);
	}

	/**
	 * 从服务器刷新在线学习记录
	 * 
	 * @param fromCache
	 */
	protected void refreshLearnRecords(boolean fromCache) {
		// Last link of the chain: its success callback ends the refresh and closes the waiting
		// indicator before parsing, whatever the result.
		if (isCancelLoad) {
			isRefreshing = false;
			closeWaiting();
			return;
		}
		HttpRequest req = Constants.createHttpRequest(this,
				"home/couresware/runtime/sco/records", "read_cw_sco_records");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, new HttpAsyncRequestListener() {

			@Override
			public void onRequestFail(int statusCode, HttpResponse response,
					HttpRequest req) {
				isRefreshing = false;
				closeWaiting();
			}

			@Override
			public void onRequestSuccess(InputStream in, HttpRequest req,
					boolean fromCache) {
				isRefreshing = false;
				closeWaiting();
				if (isCancelLoad)
					return;

				String result = StringUtils.decodeUTF8String(in);
				final LearnSCORecords learnRecords = JsonUtils.parseObject(
						LearnSCORecords.class, new ByteArrayInputStream(
								result.getBytes()),
						true);
				if (learnRecords != null && learnRecords.success) {
					// The file onCreate reads for offline display.
					String scoPath = DownloadCfg.CFG.targetDirectory
							+ "/"
							+ MD5Utils
									.encodeMD5String(AccountHolder
											.getAccountUserId())
							+ "/"
							+ MD5Utils
									.encodeMD5String(coursewareType
											+ "/"
											+ coursewareId
											+ "/home/couresware/runtime/sco/records")
							+ ".txt";
					File file = new File(scoPath);
					if (!file.exists())
						file.getParentFile().mkdirs();
					FileUtils.copy(new ByteArrayInputStream(result.getBytes()), file);
					// Filled aside and then swapped in, since the list reads the map meanwhile.
					Map<String, LearnSCORecord> fresh = new HashMap<String, LearnSCORecord>();
					if (learnRecords.records != null)
						for (LearnSCORecord r : learnRecords.records)
							fresh.put(r.scoId, r);
					records = fresh;

					// Rows not yet synced are read before rows already synced are deleted; only
					// unsynced durations are added to the server totals, so a server 300 s plus an
					// unsynced "60" shows 6 minutes.
					final List<String[]> localRecordList = dbHelper
							.listNotSyncScoRecords(
									AccountHolder.getAccountUserId(),
									coursewareId);
					dbHelper.delHasSyncScoRecord(
							AccountHolder.getAccountUserId(), coursewareId);

					if (records != null && localRecordList != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								for (String sco_id : records.keySet()) {
									Object rec[];
									for (int j = 0; j < localRecordList.size()
											&& !isCancelLoad; j++) {
										rec = localRecordList.get(j);
										if (sco_id.equals(rec[1])) {
											LearnSCORecord r = records
													.get(sco_id);
											r.learnDuration += Integer
													.valueOf("" + rec[0]);
										}
									}
								}
								if (!isCancelLoad)
									courseAdapter.notifyDataSetChanged();
							}
						});
					}
				} else {
					// Drops the cached response so a failed answer is not read again from cache.
					req.removeFromCache();
				}
			}
		}, false);
	}

	/**
	 * 更新目录status
	 * 
	 * @param coursewareFlash
	 */
	private void updateCoursewareCatasStatus(
			final List<CoursewareFlashCata> coursewareFlash) {
		// Matches finished tasks (STATUS_DOWNLOADED) whose category contains "type/id/moduleUserId". The
		// category is the one built in loadFlash, "type/id/moduleUserId/itemId/0", so split index
		// 3 is the item id. For example, "1/42/7/s5/0" gives "s5".
		if (!isCancelLoad && coursewareFlash != null) {
			List<DownloadTask> downloadTasks = downloadManager
					.listTasksByStatusANDCategoryLikeStr(
							AccountHolder.getAccountUserId(), coursewareType
									+ "/" + coursewareId + "/" + moduleUserId,
							DownloadManager.STATUS_DOWNLOADED);
			if (downloadTasks != null && !downloadTasks.isEmpty()) {
				for (DownloadTask t : downloadTasks) {
					// Each finished task is checked against each item; isLoad is only ever set to
					// true here.
					for (CoursewareFlashCata item : coursewareFlash) {
						String[] cs = t.category.split("/");
						// 当前登录下载成功的列表
						if (cs != null && cs[3].equals(item.id))
							item.isLoad = true;
					}
				}

				// Posted only when at least one finished task exists; otherwise the list keeps its
				// current rows.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelLoad) {
							flashCataItems = coursewareFlash;
							courseAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	protected void addSelectionToDownloads() {
		// The checked array can keep positions whose value is false after they were unchecked.
		// loadFlash therefore tests valueAt as well as keyAt. It reads a copy, since mode.finish()
		// clears the list's own array before the worker runs.
		final SparseBooleanArray poss = listView.getCheckedItemPositions().clone();
		final int len = poss.size();
		if (len < 1)
			return;

		final int[] positions = new int[len];
		for (int i = 0; i < len; i++)
			positions[i] = poss.keyAt(i);

		// Runs on a worker because the token request below uses syncRequest. Order: play/json init
		// first, then auth/token, then loadFlash with the token map.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 重新请求授权，以刷新sequenceToken
				showWaiting(R.string.loading_wait);
				HttpRequest initPlayRequest = Constants
						.createNoCacheHttpRequest(CoursewareFlashActivity.this,
								"home/couresware/play/json/" + coursewareId
										+ "?credit=true", "init_play_json_"
										+ coursewareId);
				initPlayRequest.asyncRequest(false,
						new HttpAsyncRequestListener() {

							@Override
							public void onRequestFail(int statusCode,
									HttpResponse response, HttpRequest req) {
								closeWaiting();
								ToastUtils.showToastInUIQueue(
										CoursewareFlashActivity.this,
										R.string.coursewareplay_xml_fail);
							}

							@Override
							public void onRequestSuccess(InputStream input,
									HttpRequest req, boolean fromCache) {
								Map<String, Object> initMap = JsonUtils
										.parseMap(input);
								if (initMap != null
										&& Boolean.parseBoolean(""
												+ initMap.get("success"))) {
									HttpRequest tokenRequest = Constants
											.createHttpRequest(
													CoursewareFlashActivity.this,
													"home/couresware/runtime/auth/token",
													"init_token_"
															+ coursewareId);
									tokenRequest.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
									InputStream in = tokenRequest
											.syncRequest(false);
									Map<String, Object> tokenMap = JsonUtils
											.parseMap(in);
									if (tokenMap != null
											&& Boolean.parseBoolean(""
													+ tokenMap.get("success"))) {
										// loadFlash closes the waiting indicator itself, so
										// returning skips the failure toast.
										loadFlash(len, poss, tokenMap, in);
										return;
									}
								}
								closeWaiting();
								ToastUtils
										.showToastInUIQueue(
												CoursewareFlashActivity.this,
												R.string.coursewareplay_xml_fail);
							}
						});
			}
		}).start();
	}

	/**
	 * For each checked leaf: find its resource by refId, fetch that XML, parse the video URL from
	 * it, append token parameters and file it under a category key. Rows with an empty refId are
	 * skipped without notice.
	 */
	private void loadFlash(int len, SparseBooleanArray poss,
			Map<String, Object> tokenMap, InputStream in) {
		// Both maps share the category key, e.g. "1/42/7/s5/0"; the title is
		// "coursewareName;itemTitle".
		Map<String, String> titleMap = new HashMap<String, String>();
		Map<String, String> urlMap = new HashMap<String, String>();
		boolean hasDownload = false;
		for (int i = 0; i < len && !isCancelLoad; i++) {
			if (poss.valueAt(i)) {
				int position = poss.keyAt(i);
				if (coursewareType == 1) {
					if (listView != null && flashCataItems != null) {
						CoursewareFlashCata item = (CoursewareFlashCata) listView
								.getItemAtPosition(position);
						String refId = item.refId;
						if (!StringUtils.isEmpty(refId)) {
							String xmlPath = null;
							for (int j = 0; j < flashCateReses.size(); j++) {
								CoursewareFlashRes res = flashCateReses.get(j);
								if (refId.equals(res.id)) {
									xmlPath = manifestRootPath + res.fileHref;
									break;
								}
							}

							// A resource that is missing or not ".xml" ends the whole selection, and
							// nothing collected so far is added.
							if (xmlPath == null || !xmlPath.endsWith(".xml")) {
								closeWaiting();
								return;
							}
							String flvPath = null;
							HttpRequest xmlRequest = Constants
									.createHttpRequest(this, xmlPath,
											"get_xml_data");
							xmlRequest.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
							InputStream inp = null;
							try {
								inp = xmlRequest.syncRequest(false);
								// Parses only when online and a stream came back; otherwise a
								// failure toast is shown for this item and the loop goes on.
								if (NetworkUtils.checkNetworkState(this) != 0
										&& inp != null) {
									flvPath = ParseCoursewareCata
											.parseFlashFlvUrl(inp);
									flvPath = addTokenToUrl(tokenMap,
											flvPath);
									if (!StringUtils.isEmpty(flvPath)) {
										// 下载路径编号
										String category = coursewareType
												+ "/"
												+ coursewareId
												+ "/"
												+ moduleUserId
												+ "/"
												+ item.id + "/0";
										urlMap.put(category, flvPath);
										titleMap.put(category,
												coursewareName + ";"
														+ item.title);
										hasDownload = true;
									}
								} else
									ToastUtils.showToastInUIQueue(this,
											R.string.added_download_task_fail);
							} finally {
								if (inp != null) {
									try {
										inp.close();
									} catch (IOException e) {
									}
								}
							}
						}
					}
				}
			}
		}
		// Queues everything in one call, and only when at least one URL was found.
		if (hasDownload) {
			if (downloadManager.addDownloadTask(urlMap, titleMap,
					AccountHolder.account.userid, false, null)) {
				ToastUtils.showToastInUIQueue(this,
						R.string.has_added_download_task);
			}
		}
		closeWaiting();
	}

	/**
	 * 对flv路径添加令牌参数（uid、due、base、token）
	 * 
	 * @param result
	 * @param url
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String addTokenToUrl(Map<String, Object> result, String url) {
		// Appends "?uid=..&due=..&base=..&token=.." once for each token entry, the entry's "dur"
		// value going into due. One entry turns "v.flv" into "v.flv?uid=7&due=60&base=b&token=t";
		// with two entries a second "?uid=" segment follows the first. Missing values become the
		// text "null".
		if (result != null && result.get("token") != null) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) result
					.get("token");
			if (list != null && list.size() > 0) {
				Map<String, Object> map = null;
				for (int j = 0; j < list.size(); j++) {
					map = list.get(j);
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

	/**
	 * Reads flashCataItems and records directly at draw time; the item id is just the position.
	 */
	class CourseAdapter extends BaseAdapter {
		public CourseAdapter() {
		}

		@Override
		public int getCount() {
			return flashCataItems == null ? 0 : flashCataItems.size();
		}

		@Override
		public Object getItem(int position) {
			return flashCataItems == null ? null : flashCataItems
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Activity activity = CoursewareFlashActivity.this;
			if (coursewareType == 1) {
				// setCheckableResId links the row's checked state to checkBox1.
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(
							R.layout.v_cw_leaf_list_item, null);
					if (convertView instanceof CheckableLinearLayout)
						((CheckableLinearLayout) convertView)
								.setCheckableResId(R.id.checkBox1);
				}
				// A recycled row takes the checked state of its new position.
				if (convertView instanceof Checkable)
					((Checkable) convertView)
							.setChecked(listView.isItemChecked(position));
				CoursewareFlashCata item = (CoursewareFlashCata) getItem(position);

				CheckBox cb = (CheckBox) convertView
						.findViewById(R.id.checkBox1);
				if (editable)
					cb.setVisibility(View.VISIBLE);
				else
					cb.setVisibility(View.GONE);
				TextView title = (TextView) convertView.findViewById(R.id.text1);
				title.setText(item.title);

				TextView desc = (TextView) convertView.findViewById(R.id.text2);
				// 已经下载完成
				TextView downloadedText = (TextView) convertView
						.findViewById(R.id.text3);
				// Indents 30 px for each level below the first: level 1 gets 0, level 3 gets 60.
				title.setPadding((item.level-1)*30, 0, 0, 0);
				desc.setPadding((item.level-1)*30, 0, 0, 0);
				// Rows with a refId are playable leaves; rows without one are directory nodes,
				// made clickable so their taps stay on the row view.
				if (!StringUtils.isEmpty(item.refId)) {
					convertView.setClickable(false);
					desc.setVisibility(View.VISIBLE);
					downloadedText.setVisibility(View.VISIBLE);
					title.setCompoundDrawablesWithIntrinsicBounds(null,
							null, getResources().getDrawable(R.drawable.ic_cw_leaf), null);
					downloadedText.setVisibility(View.VISIBLE);
					if (item.isLoad) {
						// 当前登录用户是下载成功的
						downloadedText
								.setText(Html
										.fromHtml("<font color=\"@android:color/holo_green_dark\">"
												+ getString(R.string.has_downloaded_label)
												+ "</font>"));
					} else {
						downloadedText.setText("");
					}

					String descTxt = null;
					if (records != null && records.containsKey(item.id)) {
						LearnSCORecord r = records.get(item.id);
						if (r != null) {
							// sco只记录了秒
							int m = r.learnDuration / 60;
							descTxt = getString(R.string.has_learn_label) + m
									+ getString(R.string.munites_label);
							// A completion status of 1 adds the completed label and shows the text
							// in green.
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
							descTxt = getString(R.string.has_learn_label) + "0"
									+ getString(R.string.munites_label);
							desc.setText(descTxt);
						}
					} else {
						descTxt = getString(R.string.has_learn_label) + "0"
								+ getString(R.string.munites_label);
						desc.setText(descTxt);
					}
				} else {
					desc.setVisibility(View.GONE);
					// 目录节点隐藏选择框
					cb.setVisibility(View.GONE);
					downloadedText.setVisibility(View.GONE);
					convertView.setClickable(true);
					title.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
				}
			}
			return convertView;
		}
	}
}
