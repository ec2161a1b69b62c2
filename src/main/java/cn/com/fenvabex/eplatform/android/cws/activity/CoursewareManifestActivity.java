/*
 * Shows one course's table of contents as a list, marks which entries are already downloaded and
 * how many minutes were learned, opens the video player on tap, and queues downloads for entries
 * picked in a long-press selection mode. onCreate first reads a cached manifest from a per-user,
 * per-course file path. A background thread then marks downloaded entries, loads cached learning
 * records and adds durations from the local database. When a network is up, three async requests
 * run in a chain: initCourseware, then refreshData, then refreshLearnRecords, and each writes the
 * server copy back to the cache files. isCancelLoad, set in onDestroy, stops every stage, and
 * isRefreshing blocks a second refresh until the chain ends. The records map and the manifest are
 * written from worker threads and read by the adapter on the UI thread.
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
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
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
import cn.com.fenvabex.eplatform.android.cws.model.LearnRecordDBHelper;
import cn.com.fenvabex.eplatform.android.cws.model.LearnSCORecord;
import cn.com.fenvabex.eplatform.android.cws.model.LearnSCORecords;
import cn.com.fenvabex.eplatform.android.cws.model.VCWItem;
import cn.com.fenvabex.eplatform.android.cws.model.VCWManifest;
import cn.com.fenvabex.eplatform.android.cws.service.CCDownloadService;
import cn.com.fenvabex.eplatform.android.cws.service.DownloadService;
import cn.com.fenvabex.jee.android.app.OnUserChangedRefreshListener;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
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
 * 课程资源详情信息
 * 
 * @category cn.com.fenvabex.eplatform.android.cws.activity
 */
public class CoursewareManifestActivity extends CWSBaseActivity {

	/** 日志跟踪标签 **/
	public static final String TAG = "CoursewareManifestActivity";

	/** 课程id **/
	private long coursewareId;
	/** 课程类型 **/
	private int coursewareType;
	/** 课程名称 **/
	private String coursewareName;
	/** 课程目录 **/
	private VCWManifest videoCWManifest = null;
	/** 学习记录 **/
	private volatile Map<String, LearnSCORecord> records = null;
	/** 是否可编辑 **/
	private boolean editable = false;
	/** 列表 **/
	private ListView listView;
	/**
	 * The adapter reads videoCWManifest and records each time it draws, so either one changing
	 * needs a notify call on the UI thread.
	 */
	private BaseAdapter courseAdapter;
	/** 课程SequenceToken **/
	protected String sequenceToken;
	/** 服务绑定 **/
	private boolean mBound = false;
	/** 本地数据库工具 **/
	LearnRecordDBHelper dbHelper;
	/** 是否取消加载 **/
	private boolean isCancelLoad = false;

	/**
	 * This is a shared instance. onCreate turns off its init token and onDestroy turns it back on,
	 * so the two calls must stay paired.
	 */
	private DownloadManager downloadManager;

	/**
	 * This is the third segment of every download category built here and of the prefix used to
	 * find finished downloads. getLong gives 0 when the extra is missing.
	 */
	private Long moduleUserId;

	/** 本地是否存在课程目录 **/
	private boolean manifestExist = false;

	/** 是否正在刷新 **/
	private boolean isRefreshing = false;

	/** 下载服务连接 **/
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Only the flag is kept and the binder is not used. onStop reads the flag to decide
			// whether to unbind.
			CoursewareManifestActivity.this.mBound = true;

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect the flag is false, so onStop skips unbindService.
			CoursewareManifestActivity.this.mBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courseware_manifest);
		// 设置ActionBar的返回事件
		final ActionBar ab = getActionBar();
		// The home button is handled in onOptionsItemSelected, which finishes the activity.
		ab.setDisplayHomeAsUpEnabled(true);
		// 获取intent传递过来的数据
		Intent i = getIntent();
		// Without extras, id and type stay 0, and the adapter lists rows only for type 3, so the
		// list shows nothing.
		if (i != null && i.getExtras() != null) {
			this.coursewareId = i.getExtras().getLong("courseware_id");
			this.coursewareType = i.getExtras().getInt("courseware_type");
			this.coursewareName = i.getExtras().getString("courseware_name");
			if (this.coursewareName != null) {
				this.setTitle(this.coursewareName);
			}
			this.moduleUserId = i.getExtras().getLong("module_user_id");
		}

		dbHelper = new LearnRecordDBHelper(this);

		// 下载管理器
		this.downloadManager = DownloadManager.getInstance(this);
		// 关闭课程初始化的token
		this.downloadManager.setAllowInitToken(false);

		// 列表初始化
		listView = (ListView) findViewById(R.id.listview1);
		// A long press starts an action mode with the download menu. The create and destroy
		// callbacks toggle editable, which shows the row checkboxes and stops taps from opening
		// the player.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceModeListener() {

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_download:
					// addSelectionToDownloads clones the checked positions before mode.finish()
					// ends the mode and the list clears its choices, so this order matters.
					CoursewareManifestActivity.this.addSelectionToDownloads();
					mode.finish();
					return true;
				default:
					break;
				}

				return true;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {

				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.courseware_manifest_ctx, menu);

				// getView reads this flag to show checkboxes. onItemClick reads it to ignore taps
				// while selecting.
				CoursewareManifestActivity.this.editable = true;

				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {

				CoursewareManifestActivity.this.editable = false;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

				// Returning false tells the framework the menu was not changed.
				return false;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {

			}
		});
		// 列表项点击事件
		listView.setOnItemClickListener(new OnItemClickListener() {

			// Only video courseware (type 3) opens the player. It is started with request code 10,
			// which onActivityResult answers with a reload from the server.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 课件管理模式不能被选取点击
				if (!editable) {
					// 视频课件
					if (CoursewareManifestActivity.this.coursewareType == 3) {
						// 打开播放Activity
						Intent it = new Intent(
								CoursewareManifestActivity.this,
								VideoCWPlayerActivity.class);
						// 获取点击元素
						VCWItem item = (VCWItem) CoursewareManifestActivity.this.listView
								.getItemAtPosition(position);
						// In the first returned row, index 1 is compared as a suffix of the item
						// id and index 2 is the resume time. For example, a row [.., "12", "340"]
						// and item id "sco_12" pass last_play_time 340.
						List<Object[]> itemTimes = CoursewareManifestActivity.this.dbHelper
								.listHtmlItemTime(
										AccountHolder.account.userid,
										CoursewareManifestActivity.this.coursewareId);
						if (itemTimes != null && itemTimes.size() > 0) {
							Object[] obj = itemTimes.get(0);
							if (item.id.endsWith(obj[1] + "")) {
								it.putExtra("last_play_time",
										Integer.valueOf("" + obj[2]));
							}
						}
						// 课程id
						it.putExtra("courseware_id",
								CoursewareManifestActivity.this.coursewareId);
						// 课程类型
						it.putExtra("courseware_type",
								CoursewareManifestActivity.this.coursewareType);
						// 课程名称
						it.putExtra("courseware_name",
								CoursewareManifestActivity.this.coursewareName);
						it.putExtra("module_user_id",
								CoursewareManifestActivity.this.moduleUserId);
						// 课程元素
						it.putExtra("courseware_manifest_item", item);
						// 学习记录
						if (CoursewareManifestActivity.this.records != null
								&& CoursewareManifestActivity.this.records
										.containsKey(item.id)) {
							LearnSCORecord r = CoursewareManifestActivity.this.records
									.get(item.id);
							if (r != null) {
								// learnDuration is kept in seconds (getView divides it by 60), so
								// it is scaled to milliseconds and made a long. For example, 90
								// becomes 90000L.
								it.putExtra("courseware_has_learn",
										(r.learnDuration * 1000) + 0l);
							}
						}
						// 启动Activity
						startActivityForResult(it, 10);
					}
				}
			}
		});
		// 课件视频
		courseAdapter = new CourseAdapter();
		listView.setAdapter(courseAdapter);
		// The waiting view stays up until a closeWaiting call in the background thread or at the
		// end of the request chain.
		showWaiting(-1);
		// The path is
		// targetDirectory/md5(userId)/md5("<type>/<id>/home/couresware/runtime/manifest/xml").xml.
		// For example, type 3 and id 42 hash "3/42/home/couresware/runtime/manifest/xml".
		// refreshData writes the server copy to the same path.
		String manifestPath = DownloadManager.DownloadCfg.CFG.targetDirectory
				+ "/"
				+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())
				+ "/"
				+ MD5Utils.encodeMD5String(this.coursewareType + "/"
						+ coursewareId
						+ "/home/couresware/runtime/manifest/xml")
				+ ".xml";
		File file = new File(manifestPath);
		if (file.exists()) {

			try {
				videoCWManifest = VCWManifest.parse(new FileInputStream(file));
				// This flag is set only when the cached file parsed without an exception. Later,
				// an offline start without it shows the exit dialog.
				manifestExist = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}

		// The empty view is attached only here and in refreshData, and only if none is set yet.
		if (listView.getEmptyView() == null) {
			listView.setEmptyView(this.findViewById(R.id.empty));
		}

		// Cached rows appear at once, before any network work.
		courseAdapter.notifyDataSetChanged();

		// 加载课程目录
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs on the worker thread. It marks downloaded entries on the cached
				// manifest and posts the swap and refresh to the UI thread.
				updateCoursewareCatasStatus(videoCWManifest);
				// 强制终止
				if (CoursewareManifestActivity.this.isCancelLoad) {
					// 隐藏进度
					closeWaiting();
				} else {
					// 更新学习记录
					String recordPath = DownloadManager.DownloadCfg.CFG.targetDirectory
							+ "/"
							+ MD5Utils.encodeMD5String(AccountHolder
									.getAccountUserId())
							+ "/"
							+ MD5Utils
									.encodeMD5String(CoursewareManifestActivity.this.coursewareType
											+ "/"
											+ CoursewareManifestActivity.this.coursewareId
											+ "/home/couresware/runtime/sco/records") + ".txt";

					// The same records file is written by refreshLearnRecords after a successful
					// server read.
					File f = new File(recordPath);
					// 本地存在有课程学习记录
					if (f.exists()) {

						try {
							LearnSCORecords learnRecords = JsonUtils.parseObject(
									LearnSCORecords.class, new FileInputStream(
											f), true);
							// Only a response marked successful replaces the records. An existing
							// map is cleared in place rather than replaced.
							if (learnRecords != null && learnRecords.success) {
								// 初始化学习记录
								if (records == null) {
									records = new HashMap<String, LearnSCORecord>();
								} else {
									records.clear();
								}
								// 载入学习记录
								if (learnRecords.records != null) {
									for (LearnSCORecord r : learnRecords.records) {
										// Records are keyed by scoId, so a later duplicate id
										// overwrites an earlier one.
										records.put(r.scoId, r);
									}
								}
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					// 合并本地的学习记录
					List<String[]> localRecordList = CoursewareManifestActivity.this.dbHelper
							.listAllSyncScoRecords(
									AccountHolder.getAccountUserId(),
									CoursewareManifestActivity.this.coursewareId);

					// Each local row is [duration, scoId]. Every matching row adds its seconds to
					// the cached record. For example, 120 with rows 30 and 45 gives 195. Rows
					// whose sco is not in records are ignored.
					if (records != null && localRecordList != null) {
						for (String sco_id : records.keySet()) {
							for (int j = 0; j < localRecordList.size(); j++) {
								Object[] rec = localRecordList.get(j);
								if (sco_id.equals(rec[1])) {
									LearnSCORecord r = records.get(sco_id);
									r.learnDuration += Integer.valueOf(rec[0]
											+ "");
								}
							}
						}
					}

					// 刷新UI
					if (records != null && !isCancelLoad && manifestExist) {
						// The adapter may only be notified on the UI thread. Without a cached
						// manifest there are no rows to refresh.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								courseAdapter.notifyDataSetChanged();
							}
						});
					}

					// 有网络时从服务器刷新
					// A non-zero state means some network is up, and the manifest is then reloaded
					// from the server. Offline with no cached manifest, a dialog leads back.
					// Offline with a cache, only the progress view is hidden.
					if (NetworkUtils.checkNetworkState(CoursewareManifestActivity.this) != 0) {
						// The server chain starts from the listener's userChanged callback and
						// ends by closing the waiting view.
						logoutOldUser(new OnUserChangedRefreshListener() {

							@Override
							public void userChanged() {
								initCourseware(false);
							}
						});
					}
					// 本地没有缓存
					else if (!manifestExist) {
						// 隐藏进度
						closeWaiting();
						// 退出并提示
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Showing the dialog needs the UI thread, which is why it is
								// posted here.
								exitCurActivity();
							}
						});
					} else {
						// 隐藏进度
						closeWaiting();
					}

				}
			}
		}).start();

	}

	/**
	 * 更新课件下载状态
	 * 
	 * @param vCWManifest 
	 */
	private void updateCoursewareCatasStatus( final VCWManifest vCWManifest) {
		// A stage stopped by cancellation leaves the manifest unmarked and skips the UI swap.
		if (isCancelLoad) {
			return;
		}
		// An empty or missing manifest has nothing to mark, and the adapter keeps its current
		// source.
		if (vCWManifest == null || vCWManifest.items == null
				|| vCWManifest.items.isEmpty()) {
			return;
		}

		// The pattern "<type>/<courseId>/<moduleUserId>" is the prefix of the five-part categories
		// built in addSelectionToDownloads. Only finished downloads are returned.
		List<DownloadTask> tasks = this.downloadManager
				.listTasksByStatusANDCategoryLikeStr(
						AccountHolder.getAccountUserId(), this.coursewareType
								+ "/" + this.coursewareId+"/"+moduleUserId,
						DownloadManager.STATUS_DOWNLOADED);

		if (tasks == null || tasks.isEmpty()) {
			// 没有下载过
			return;
		}

		// 遍历下载
		for (DownloadTask t : tasks) {
			for (VCWItem item :vCWManifest.items ) {
				// A category splits into [type, courseId, moduleUserId, itemId, mediaId]. For
				// example, "3/42/7/sco_1/88" marks the entry with id "sco_1" and mediaId 88.
				String cs[] = t.category.split("/");
				if (cs != null && cs[3].equals(item.id)
						&& cs[4].equals(item.mediaId + "")) {
					// The flag is only ever set here, never cleared, and it is set on the manifest
					// object passed in.
					item.isLoad=true;
				}
			}
		}
		// The marked manifest becomes the adapter's source only if the activity was not cancelled
		// in the meantime.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isCancelLoad){
					// 标记已存在
					videoCWManifest = vCWManifest;
					courseAdapter.notifyDataSetChanged();
				}
			}
		});
	
		
	}

	/**
	 * 退出当前Activity
	 */
	private void exitCurActivity() {

		// 到首页的提示
		new AlertDialog.Builder(this, R.style.JeeTheme_Green_Dialog_Alert)
				.setTitle(R.string.prompting)
				.setMessage(
						getString(R.string.none_network_msg)+"或"+ getString(R.string.download_module_empty_tip))
				.setPositiveButton(R.string.detail_back,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Going back from this dialog leaves the activity, because it has
								// no list to show.
								onBackPressed();
							}
						}).show();
	}

	@Override
	protected void onStart() {
		// 绑定下载服务
		super.onStart();
		Intent intent = new Intent(this, DownloadService.class);
		// Binding here and unbinding in onStop keeps the service connection tied to the visible
		// lifetime.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBound) {
			// The flag is reset so a later onStop does not unbind a second time.
			unbindService(mConnection);
			mBound = false;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 取消所有加载线程
		isCancelLoad = true;
		// Load threads check isCancelLoad, which is set just above, and the manifest reference is
		// dropped.
		this.videoCWManifest = null;
		// This undoes the setAllowInitToken(false) done in onCreate.
		this.downloadManager.setAllowInitToken(true);
	}

	@Override
	public void onUserChanged(final String old) {
		super.onUserChanged(old);
		// A different account needs the manifest and records reloaded from the server.
		initCourseware(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// 菜单初始化
		getMenuInflater().inflate(R.menu.courseware_manifest, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 左上返回键
		if (item.getItemId() == android.R.id.home) {
			// The call then falls through to super, which gets the same item.
			finish();
		}

		// 右上刷新按钮
		else if (item.getItemId() == R.id.menu_refresh) {
			// While a chain is running, or with no network, the refresh tap is ignored without a
			// message.
			if (!isRefreshing && NetworkUtils.checkNetworkState(this) != 0) {
				isRefreshing = true;
				// isRefreshing is cleared at every point where the chain stops.
				this.initCourseware(false);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 下载被选中的课程视频
	 */
	protected void addSelectionToDownloads() {

		// 获取选中的项目位置
		final SparseBooleanArray poss = listView.getCheckedItemPositions().clone();
		// The size counts every stored entry, including positions whose value is false, which is
		// why the loop checks valueAt.
		final int len = poss.size();
		if (len >= 1) {
			// syncRequest blocks, so the per-item media requests run on a worker thread.
			new Thread(new Runnable() {
				@Override
				public void run() {

					showWaiting(R.string.loading_wait);
					// Both maps are keyed by the five-part category, so one batch call to
					// addDownloadTask can pair each URL with its title.
					Map<String, String> titleMap = new HashMap<String, String>();
					Map<String, String> urlMap = new HashMap<String, String>();
					boolean hasDownload=false;
					for (int i = 0; i < len; i++) {
						// 被选中的项目位置：标识
						if (CoursewareManifestActivity.this.isCancelLoad) {
							// Once cancelled, the loop stops. Anything already collected is still
							// handed over below.
							break;
						}
						if (poss.valueAt(i)) {
							int position = poss.keyAt(i);
							if (CoursewareManifestActivity.this.coursewareType == 3
									&& CoursewareManifestActivity.this.listView != null
									&& videoCWManifest != null) {

								VCWItem item = (VCWItem) CoursewareManifestActivity.this.listView
										.getItemAtPosition(position);
								// 获取视频元素
								HttpRequest req = Constants.createHttpRequest(
										CoursewareManifestActivity.this,
										"home/couresware/play/video/info/"
												+ item.mediaId,
										"get_media_info");
								req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
								// 获取同步请求
								InputStream in = null;
								try {
									in = req.syncRequest(false);

									// 连接网络出错
									if (NetworkUtils
											.checkNetworkState(CoursewareManifestActivity.this) == 0
											|| in == null) {
										// A failure toast is shown for each entry whose media info
										// could not be fetched.
										ToastUtils
												.showToastInUIQueue(
														CoursewareManifestActivity.this,
														R.string.added_download_task_fail);
										if (i == len - 1) {
											if (downloadManager.addDownloadTask(
													urlMap,
													titleMap,
													AccountHolder.account.userid,
													false,
													null)) {
												Log.d(TAG,
														"add download task:"
																+ item.title
																+ " success.");
												ToastUtils
														.showToastInUIQueue(
																CoursewareManifestActivity.this,
																R.string.has_added_download_task);
											}

										}
									}
									// 成功请求
									else {
										
										// 获取JSON数据中的信息
										@SuppressWarnings("unchecked")
										Map<String, Object> mediaInfo = JsonUtils
												.parseMap(in);
										// The flag is read through its text form, so a Boolean
										// true and the string "true" both pass. A missing value
										// fails.
										if (mediaInfo != null
												&& Boolean
														.parseBoolean(""
																+ mediaInfo.get("success"))) {
											// 记录视频中的URL
											@SuppressWarnings("unchecked")
											Map<String, Object> urlInfo = (Map<String, Object>) mediaInfo
													.get("url");
											if (urlInfo != null) {
												// 课件类型/课件ID/模块用户ID/元素ID/媒体ID
												String category = CoursewareManifestActivity.this.coursewareType
														+ "/"
														+ CoursewareManifestActivity.this.coursewareId
														+ "/"
														+ CoursewareManifestActivity.this.moduleUserId
														+ "/" + item.id + "/"
														+ item.mediaId;
												// 视频文件类型
												int protocol = Integer.valueOf(""
														+ urlInfo.get("protocol"));
												// Protocol 2 entries get a direct file URL and join
												// the batch below. Protocol 16 entries go one by one
												// to addCCDownloadTask and start CCDownloadService.
												// Any other protocol is skipped without a message.
												if (protocol == 2) {
													// 获取下载的URL地址
													String url = CoursewareManifestActivity.this
															.getUrl(urlInfo);
													urlMap.put(category, url);
													// The title is "<course name>;<entry title>".
													titleMap.put(category,
															coursewareName
																	+ ";"
																	+ item.title);
													hasDownload=true;
												}
												// 播客堂
												else if (protocol == 16) {
													// 保存在 url中的是 播客堂的videoId
													String videoId = ""
															+ urlInfo.get("url");

													// 加入到播客堂下载
													CoursewareManifestActivity.this.downloadManager
															.addCCDownloadTask(
																	category,
																	videoId,
																	coursewareName
																			+ ";"
																			+ item.title,
																	AccountHolder
																			.getAccountUserId());

													// A service start is issued for each protocol-16
													// entry, with the video id and category as extras.
													Intent it = new Intent(
															CoursewareManifestActivity.this,
															CCDownloadService.class);
													it.putExtra("video.id",
															videoId);
													it.putExtra("catagoty",
															category);
													startService(it);

												}
											}
										}
									}

								} finally {
									// The stream is closed whichever branch ran, and a close
									// failure is ignored.
									if (in != null) {
										try {
											in.close();
										} catch (IOException e) {
										}
									}
								}
							}
						}
					}
					// The batch call is made only when at least one protocol-2 URL was collected.
					if(hasDownload){
						if (downloadManager.addDownloadTask(urlMap, titleMap,
								AccountHolder.account.userid, false, null)) {
							ToastUtils.showToastInUIQueue(
									CoursewareManifestActivity.this,
									R.string.has_added_download_task);
						}
					}
					// This runs even after a cancel break, so the waiting view always goes away.
					closeWaiting();
				}
			}).start();
		}
	}

	/**
	 * 课程初始化
	 * 
	 * @param isForceUpdate
	 *            是否强制从网络刷新
	 */
	private void initCourseware(boolean isForceUpdate) {
		// 强制终止
		if (this.isCancelLoad) {
			// Clearing the flag here lets a later refresh start a new chain.
			isRefreshing = false;
			// 隐藏进度
			closeWaiting();
			return;
		}
		// 初始化等待
		showWaiting(-1);

		// 初始化请求
		String requestUrl = "home/couresware/play/json/" + coursewareId
				+ "?credit=true";
		// The first step of the chain fetches the course play info, with credit=true in the query.
		HttpRequest req = Constants.createNoCacheHttpRequest(this, requestUrl,
				"init_cw_manifest");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;

		// 执行异步请求
		this.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestFail(int responseCode, HttpResponse response,
					HttpRequest request) {
				isRefreshing = false;
				// 隐藏进度
				closeWaiting();
				// 提示请求数据出错
				ToastUtils.showToastInUIQueue(CoursewareManifestActivity.this,
						R.string.request_data_from_svr_fail);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onRequestSuccess(InputStream input,
					HttpRequest request, boolean fromCache) {

				Map<String, Object> initMap = JsonUtils.parseMap(input);
				// Only a successful, uncancelled response moves the chain on to refreshData. Every
				// other case ends it here.
				if (initMap != null && Boolean.parseBoolean("" + initMap.get("success"))
						&& !isCancelLoad) {
					// 获取sequenceToken
					Map<String, Object> ctx = (Map<String, Object>) initMap
							.get("ctx");

					// The token is kept as text from the response's ctx map.
					sequenceToken = "" + ctx.get("sequenceToken");
					// 初始化请求
					refreshData(fromCache);
				}
				// 请求失败
				else {
					// 隐藏进度
					isRefreshing = false;
					// A response without success ends the chain, so the refresh button works
					// again.
					closeWaiting();
				}
			}
		}, false);
	}

	/**
	 * 加载目录
	 * 
	 * @param isForceUpdate
	 *            是否强制从网络刷新
	 */
	protected void refreshData(boolean isForceUpdate) {
		// A cancelled activity ends the chain before any request is sent.
		if (this.isCancelLoad) {
			isRefreshing = false;
			// 隐藏进度
			closeWaiting();
			return;
		}
		// 发送课程请求
		HttpRequest req = Constants.createHttpRequest(this,
				"home/couresware/runtime/manifest/xml",
				"read_cw_manifest");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;

		// 执行异步请求
		this.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestFail(int responseCode, HttpResponse response,
					HttpRequest request) {
				// 隐藏进度
				isRefreshing = false;
				closeWaiting();

				// 提示请求数据出错
				ToastUtils.showToastInUIQueue(CoursewareManifestActivity.this,
						R.string.request_data_from_svr_fail);
			}

			@Override
			public void onRequestSuccess(InputStream input,
					HttpRequest request, boolean fromCache) {
				// 强制终止
				if (CoursewareManifestActivity.this.isCancelLoad) {
					// 隐藏进度
					isRefreshing = false;
					closeWaiting();
				} else {

					// The body is decoded once into a string, so it can be both parsed and saved
					// to the cache.
					String result = StringUtils.decodeUTF8String(input);
					// 视频
					if (CoursewareManifestActivity.this.coursewareType == 3) {
						// 读取XML
						final VCWManifest vcm = VCWManifest
								.parse(new ByteArrayInputStream(
										result.getBytes()));

						// 获取本地保存地址
						String manifestPath = DownloadManager.DownloadCfg.CFG.targetDirectory
								+ "/"
								+ MD5Utils
										.encodeMD5String(AccountHolder
												.getAccountUserId())
								+ "/"
								+ MD5Utils
										.encodeMD5String(CoursewareManifestActivity.this.coursewareType
												+ "/"
												+ coursewareId
												+ "/home/couresware/runtime/manifest/xml") + ".xml";
						// This is the same path onCreate reads, so the next open shows this copy
						// without the network.
						File file = new File(manifestPath);
						if (!file.exists()) {
							// The parent directories are created when the file does not exist yet.
							file.getParentFile().mkdirs();
						}

						// The server copy is written to the cache path that onCreate reads on the
						// next open.
						FileUtils.copy(new ByteArrayInputStream(result
								.getBytes()), file);
						// 刷新数据
						if (!CoursewareManifestActivity.this.isCancelLoad) {
							if (CoursewareManifestActivity.this.courseAdapter != null) {
								// The new manifest is swapped in on the UI thread, and the list is
								// invalidated so every row is rebuilt.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (listView.getEmptyView() == null) {
											listView.setEmptyView(findViewById(R.id.empty));
										}
										videoCWManifest = vcm;

										courseAdapter
												.notifyDataSetInvalidated();
									}
								});
							}
						}

						// This marks downloads on the new manifest and posts another swap, so the
						// list also shows download labels.
						updateCoursewareCatasStatus(vcm);

						// 更新学习记录
						refreshLearnRecords(fromCache);

					} else {
						// 隐藏进度
						isRefreshing = false;
						// Non-video courseware has nothing to list, so the chain ends here.
						closeWaiting();
					}
				}
			}
		}, false);
	}

	/**
	 * 加载学习记录
	 * 
	 * @param isForceUpdate
	 *            是否强制从网络刷新
	 */
	@SuppressWarnings("unchecked")
	protected void refreshLearnRecords(boolean isForceUpdate) {
		// 强制终止
		if (this.isCancelLoad) {
			// A cancelled activity ends the chain without a request.
			isRefreshing = false;
			// 隐藏进度
			closeWaiting();
			return;
		}

		HttpRequest req = Constants.createHttpRequest(this,
				"home/couresware/runtime/sco/records",
				"read_cw_sco_records");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;

		// 执行异步请求
		this.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestFail(int responseCode, HttpResponse response,
					HttpRequest request) {
				// 隐藏进度
				isRefreshing = false;
				closeWaiting();
			}

			@Override
			public void onRequestSuccess(InputStream input,
					HttpRequest request, boolean fromCache) {
				// 隐藏进度
				isRefreshing = false;
				// The waiting view and the refresh flag are cleared first, so the chain counts as
				// finished whatever the parse gives.
				closeWaiting();
				// 强制终止
				if (CoursewareManifestActivity.this.isCancelLoad) {
					return;
				}

				String result = StringUtils.decodeUTF8String(input);
				LearnSCORecords learnRecords = JsonUtils.parseObject(LearnSCORecords.class,
						new ByteArrayInputStream(result.getBytes()), true);
				// 刷新数据
				if (learnRecords != null && learnRecords.success) {
					// 保存
					String recordPath = DownloadManager.DownloadCfg.CFG.targetDirectory
							+ "/"
							+ MD5Utils.encodeMD5String(AccountHolder
									.getAccountUserId())
							+ "/"
							+ MD5Utils
									.encodeMD5String(CoursewareManifestActivity.this.coursewareType
											+ "/"
											+ coursewareId
											+ "/home/couresware/runtime/sco/records") + ".txt";
					// This is the records file that the thread in onCreate reads on the next open.
					File file = new File(recordPath);
					if (!file.exists()) {
						file.getParentFile().mkdirs();
					}

					FileUtils.copy(new ByteArrayInputStream(result.getBytes()),
							file);
					// 更新学习记录
					// Filled aside and then swapped in, since the list reads the map meanwhile.
					Map<String, LearnSCORecord> fresh = new HashMap<String, LearnSCORecord>();
					if (learnRecords.records != null) {
						for (LearnSCORecord r : learnRecords.records) {
							fresh.put(r.scoId, r);
						}
					}
					records = fresh;

					// 合并未同步的学习记录
					final List<String[]> localRecordList = CoursewareManifestActivity.this.dbHelper
							.listNotSyncScoRecords(
									AccountHolder.getAccountUserId(),
									CoursewareManifestActivity.this.coursewareId);
					// 删除已同步的学习记录
					dbHelper.delHasSyncScoRecord(
							AccountHolder.getAccountUserId(),
							coursewareId);

					// The merge runs on the UI thread, the same thread that reads records in
					// getView. For example, a server record of 300 s with unsynced rows 40 and 20
					// shows 360 s, which is 6 minutes.
					if (records != null && localRecordList != null) {
						CoursewareManifestActivity.this
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Once cancelled, the inner loop stops adding rows.
										for (String sco_id : records.keySet()) {

											for (int j = 0; j < localRecordList
													.size()
													&& !isCancelLoad; j++) {
												Object[] rec = localRecordList
														.get(j);
												if (sco_id.equals(rec[1])) {
													LearnSCORecord r = records
															.get(sco_id);
													r.learnDuration += Integer
															.valueOf(""
																	+ rec[0]);
												}
											}
										}

										// 更新列表
										if (!isCancelLoad) {
											// The list is redrawn with the merged durations unless
											// the activity was cancelled meanwhile.
											courseAdapter
													.notifyDataSetChanged();
										}
									}
								});

					}

				} else {
					// An unsuccessful response has its cached copy dropped from the request cache.
					request.removeFromCache();
				}
			}
		}, false);
	}

	/**
	 * 生成视频地址
	 * 
	 * @param map
	 *            映射类
	 * @return 视频地址
	 */
	public String getUrl(Map<String, Object> map) {
		// The value must be an Integer, because the cast unboxes it. def 1 gives _hd, def 2 and 3
		// give _sd, def 4 to 7 give _mobile, and any other value adds no suffix.
		int def = (Integer) map.get("def");
		// For example, defaultHost "h", url "v/1" and def 2 give "h/v/1_sd.mp4".
		String url = map.get("defaultHost") + "/" + map.get("url");
		if (def == 1) {
			url += "_hd.mp4";
		} else if (def == 2) {
			url += "_sd.mp4";
		} else if (def == 4) {
			url += "_mobile.mp4";
		} else if (def == 6) {
			url += "_mobile.mp4";
		} else if (def == 3) {
			url += "_sd.mp4";
		} else if (def == 5) {
			url += "_mobile.mp4";
		} else if (def == 7) {
			url += "_mobile.mp4";
		}

		return url;
	}

	/** 课程Adpter **/
	class CourseAdapter extends BaseAdapter {

		public CourseAdapter() {
		}

		@Override
		public int getCount() {
			// Rows exist only for video courseware with a non-empty manifest. Any other case
			// reports 0 rows.
			if (CoursewareManifestActivity.this.coursewareType == 3) {
				if (videoCWManifest != null && videoCWManifest.items != null
						&& videoCWManifest.items.size() > 0) {
					return videoCWManifest.items.size();
				}
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (CoursewareManifestActivity.this.coursewareType == 3) {
				if (videoCWManifest != null && videoCWManifest.items != null
						&& videoCWManifest.items.size() > position) {
					// The position is bounds-checked against the item count. Out-of-range
					// positions return null.
					return videoCWManifest.items.get(position);
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change whenever the manifest is swapped.
			return position;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {

			Activity activity = CoursewareManifestActivity.this;

			// 视频类型
			if (CoursewareManifestActivity.this.coursewareType == 3) {
				// A recycled row keeps its layout, so the checkable target is set only once, when
				// the row is first inflated.
				if (convertView == null) {

					convertView = activity.getLayoutInflater().inflate(
							R.layout.v_cw_leaf_list_item, null);
					if (convertView instanceof CheckableLinearLayout) {
						CheckableLinearLayout v = (CheckableLinearLayout) convertView;
						v.setCheckableResId(R.id.checkBox1);
					}

				}

				// The check state is copied from the list each time, because a recycled row may
				// carry another position's state.
				if (convertView instanceof Checkable) {
					((Checkable) convertView)
							.setChecked(CoursewareManifestActivity.this.listView
									.isItemChecked(position));
				}

				VCWItem item = (VCWItem) getItem(position);
				CheckBox cb = (CheckBox) convertView
						.findViewById(R.id.checkBox1);
				// The checkboxes show only while the selection action mode is active.
				if (CoursewareManifestActivity.this.editable) {
					cb.setVisibility(View.VISIBLE);
				} else {
					cb.setVisibility(View.GONE);
				}

				TextView title = (TextView) convertView.findViewById(R.id.text1);
				title.setText(item.title);

				TextView desc = (TextView) convertView.findViewById(R.id.text2);
				TextView downloadedText = (TextView) convertView
						.findViewById(R.id.text3);

				// The indent is (level - 1) * 30 px, so level 1 has none and level 3 is indented
				// 60.
				title.setPadding((item.level - 1) * 30, 0, 0, 0);
				desc.setPadding((item.level - 1) * 30, 0, 0, 0);
				// A non-zero mediaId marks a playable entry. Zero marks a directory heading.
				if (item.mediaId != 0) {
					// A non-clickable row lets the tap reach the list's onItemClick. Directory
					// rows below are made clickable, which consumes the tap.
					convertView.setClickable(false);
					desc.setVisibility(View.VISIBLE);
					downloadedText.setVisibility(View.VISIBLE);

					title.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							CoursewareManifestActivity.this.getResources()
									.getDrawable(R.drawable.ic_cw_leaf), null);

					if (item.isLoad) {
						

						downloadedText
								.setText(Html
										.fromHtml("<font color=\"@android:color/holo_green_dark\">"
												+ CoursewareManifestActivity.this
														.getString(R.string.has_downloaded_label)
												+ "</font>"));

					} else {

						// The label is cleared because a recycled row may still show another row's
						// download label.
						downloadedText.setText("");

					}

					// 视频学习时长
					if (records != null && records.containsKey(item.id)) {

						LearnSCORecord r = records.get(item.id);
						if (r != null) {
							// Integer division gives whole minutes, so 150 s shows 2.
							int m = r.learnDuration / 60;
							String descTxt = CoursewareManifestActivity.this
									.getString(R.string.has_learn_label)
									+ m
									+ CoursewareManifestActivity.this
											.getString(R.string.munites_label);
							// 显示完成状态
							if (r.completionStatus == 1) {

								descTxt += (" "
										+ CoursewareManifestActivity.this
												.getString(R.string.has_complete_label));
								desc.setText(Html
										.fromHtml("<font color=\"@android:color/holo_green_dark\">"
												+ descTxt + "</font>"));
							} else {

								desc.setText(descTxt);
							}
						} else {

							// A null value stored under the id shows 0 minutes, the same as having
							// no record.
							String descTxt = CoursewareManifestActivity.this
									.getString(R.string.has_learn_label)
									+ "0"
									+ CoursewareManifestActivity.this
											.getString(R.string.munites_label);
							desc.setText(descTxt);
						}

					} else {

						String descTxt = CoursewareManifestActivity.this
								.getString(R.string.has_learn_label)
								+ "0"
								+ CoursewareManifestActivity.this
										.getString(R.string.munites_label);
						desc.setText(descTxt);
					}
				}
				// 为目录时隐藏部分区域
				else {
					// Directory rows hide the duration, checkbox and download label, and remove
					// the leaf icon.
					desc.setVisibility(View.GONE);
					cb.setVisibility(View.GONE);
					downloadedText.setVisibility(View.INVISIBLE);
					convertView.setClickable(true);
					title.setCompoundDrawablesWithIntrinsicBounds(null, null,
							null, null);

				}
			}
			// For non-video types the view is returned as received, which is fine because getCount
			// is 0 then.
			return convertView;
		}

	}

	/**
	 * 启动Activity返回值回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// 课件Activity返回刷新学习记录
		if (requestCode == 10) {
			// The player was started with request code 10. Coming back reloads the chain, so the
			// learned time and completion shown are updated.
			this.initCourseware(false);
		}
	}

}
