/*
 * Plays one video courseware item and records how much of it was learned. initView reads the
 * launch extras and builds the player. initPlay then reads a cached manifest, opens the courseware
 * on the server and fetches the manifest if it is still needed. prepareData picks the item, and
 * playItem starts it from a finished download or from the URL returned by the media info request.
 * Once the player is prepared, two handler chains run: one moves the seek bar and clock each
 * second, the other saves learned spans to the local database every five seconds. The span lists
 * in asynTask are shared by the seek bar, the save chain and item switches, and leftover records
 * are submitted on completion, on back and before another outline item starts.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.model.LearnRecordDBHelper;
import cn.com.fenvabex.eplatform.android.cws.model.VCWItem;
import cn.com.fenvabex.eplatform.android.cws.model.VCWManifest;
import cn.com.fenvabex.eplatform.android.cws.util.AsyncTaskUtil;
import cn.com.fenvabex.eplatform.android.cws.util.CaclLearnTime;
import cn.com.fenvabex.eplatform.android.cws.widget.VideoListView;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadTask;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpAsyncRequestListener;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.MD5Utils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频课件播放
 */
public class VideoCWPlayerActivity extends CWSBaseActivity {

	public static final String TAG = "VideoCWPlayerActivity";
	/**
	 * Handler codes. MSG_CAL_LRC runs parseLearnRecords, which reposts itself, and MSG_PROGRESS
	 * updates the bar and reposts itself every second.
	 */
	public static final int MSG_CAL_LRC = 3;
	public static final int MSG_PROGRESS = 4;
	/**
	 * Seconds between saves. Each save credits this many seconds to the item, and multiplied by
	 * 1000 it becomes the handler delay.
	 */
	private static final int SAVE_LEARN_TIME_DURATION = 5;
	/**
	 * The hd, sd and mobile files of a protocol-2 video are bits 1, 2 and 4 of its def.
	 */
	private static final String[] CLARITIES = { "hd", "sd", "mobile" };

	private long coursewareId;
	private int coursewareType;
	private String coursewareName;
	private long moduleUserId;
	/** 开始播放的位置(毫秒)，只用于第一个播放的元素 **/
	private int playRecordedTime;
	/** The item's learned time (ms) before this screen, shown until another item is chosen. **/
	private long hasLearn;
	/** 元素id，没有元素时为null **/
	private String coursewareItemId;

	private VCWManifest videoCWManifest;
	/** 传入的元素 **/
	private VCWItem manifestItem;
	/** 当前播放的元素 **/
	private VCWItem currentItem;
	/** The url part of the current protocol-2 item's media info, null for other sources **/
	private Map<String, Object> videoInfo;
	/** index into CLARITIES, -1 for no suffix **/
	private int clarity = -1;

	private SurfaceView surfaceView;
	private View playerBottomLayout;
	private View seekbarLayout;
	private ImageButton btnPlay;
	private SeekBar skbProgress;
	private TextView playDuration;
	private TextView videoDuration;

	private MediaPlayer mediaPlayer;
	/**
	 * Position in ms that onPrepared seeks to. open sets it, and a value of 0 or less starts from
	 * the beginning.
	 */
	private int seekToOnPrepared;
	/**
	 * Last known position in ms. Progress ticks, saves and the seek bar update it; it closes spans
	 * and becomes the resume point in onDestroy.
	 */
	private int lastTime;

	private LearnRecordDBHelper dbHelper;
	/**
	 * Its startTimeList and stopTimeList hold span boundaries, in whole seconds, for the current
	 * item.
	 */
	private AsyncTaskUtil asynTask;
	private DownloadManager downloadManager;
	/**
	 * Formats ms as HH:mm:ss. GMT keeps a duration from being shifted by the device zone, so
	 * 3725000 ms shows as 01:02:05.
	 */
	private SimpleDateFormat format;
	/**
	 * The server's learnTime for the current item. It is empty until initRecord's reply arrives,
	 * or when the reply carries none.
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
			case MSG_PROGRESS:
				// The tick always reposts itself, so it keeps running while paused; only the
				// display stops changing.
				if (mediaPlayer.isPlaying()) {
					lastTime = (int) mediaPlayer.getCurrentPosition();
					skbProgress.setProgress(lastTime);
					playDuration.setText(format.format(lastTime));
				}
				sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_video_cwplayer);
	}

	@Override
	protected void findView() {
		surfaceView = (SurfaceView) findViewById(R.id.playerSurfaceView);
		playerBottomLayout = findViewById(R.id.playerBottomLayout);
		seekbarLayout = findViewById(R.id.seekbarLayout);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		skbProgress = (SeekBar) findViewById(R.id.skbProgress);
		playDuration = (TextView) findViewById(R.id.playDuration);
		videoDuration = (TextView) findViewById(R.id.videoDuration);
	}

	@Override
	protected void setOnClickListener() {
		// 点击画面显示或隐藏控制栏
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playerBottomLayout
						.setVisibility(playerBottomLayout.getVisibility() == View.VISIBLE ? View.GONE
								: View.VISIBLE);
			}
		});

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					btnPlay.setImageResource(R.drawable.btn_play);
				} else {
					mediaPlayer.start();
					btnPlay.setImageResource(R.drawable.btn_pause);
				}
			}
		});

		skbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The learned span ends where the jump starts and a new one opens where it lands.
				int pro = seekBar.getProgress();
				// Example: playback reached 42700 ms and the thumb is dropped at 90000. Stop 42
				// and start 90 are appended, and lastTime becomes 90000.
				asynTask.stopTimeList.add(lastTime / 1000);
				asynTask.startTimeList.add(pro / 1000);
				lastTime = pro;
				mediaPlayer.seekTo(pro);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// The surface may appear after open has set the display, so the holder is attached
				// again once it exists.
				mediaPlayer.setDisplay(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void initView() {
		dbHelper = new LearnRecordDBHelper(this);
		asynTask = new AsyncTaskUtil(this);
		downloadManager = DownloadManager.getInstance(this);

		format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		// A missing extra gives 0, or null for the name.
		moduleUserId = getIntent().getLongExtra("module_user_id", 0L);
		coursewareId = getIntent().getLongExtra("courseware_id", 0L);
		coursewareType = getIntent().getIntExtra("courseware_type", 0);
		coursewareName = getIntent().getStringExtra("courseware_name");
		playRecordedTime = getIntent().getIntExtra("last_play_time", 0);
		hasLearn = getIntent().getLongExtra("courseware_has_learn", 0L);
		// The catalogue passes the VCWItem itself, the other screens only its id.
		Serializable s = getIntent().getSerializableExtra(
				"courseware_manifest_item");
		// Any other non-null value is kept as its text, so a Long 17 becomes "17".
		if (s instanceof VCWItem) {
			manifestItem = (VCWItem) s;
		} else if (s != null) {
			coursewareItemId = "" + s;
		}
		setTitle(coursewareName);

		mediaPlayer = new MediaPlayer(this);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				closeWaiting();
				seekbarLayout.setVisibility(View.VISIBLE);
				// The bar's range is the duration in ms, the same unit as lastTime and seekTo.
				skbProgress.setMax((int) mp.getDuration());
				videoDuration.setText(format.format(mp.getDuration()));
				if (seekToOnPrepared > 0) {
					mp.seekTo(seekToOnPrepared);
				}
				mp.start();
				btnPlay.setImageResource(R.drawable.btn_pause);
				// Only one save chain and one progress chain run at a time.
				handler.removeMessages(MSG_CAL_LRC);
				handler.removeMessages(MSG_PROGRESS);
				sendParseLearnRecordsMessage();
				handler.sendEmptyMessage(MSG_PROGRESS);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				btnPlay.setImageResource(R.drawable.btn_play);
				// The submit runs on a thread of its own, as it does on back and on an outline
				// switch.
				new Thread(new Runnable() {
					@Override
					public void run() {
						asynTask.submitSurplusRecord();
					}
				}).start();
			}
		});

		initPlay();
	}

	/**
	 * The cached manifest first; online, the play request opens the courseware for the runtime calls
	 * and the manifest request fetches the manifest when none is cached.
	 */
	private void initPlay() {
		showWaiting(R.string.request_v_data_loading);
		// The cache path is the download root, then an MD5 of the account user id, then an MD5 of
		// the type, id and manifest path as the file name. Each account and courseware therefore
		// gets its own cached manifest.
		String manifestPath = DownloadManager.DownloadCfg.CFG.targetDirectory
				+ "/"
				+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())
				+ "/"
				+ MD5Utils.encodeMD5String(coursewareType + "/" + coursewareId
						+ "/home/couresware/runtime/manifest/xml") + ".xml";
		File file = new File(manifestPath);
		// If this read fails, videoCWManifest stays null and the online path can still fetch it.
		if (file.exists()) {
			try {
				videoCWManifest = VCWManifest.parse(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Here 0 means no network, so only the cached manifest, if any, can supply the item.
		if (NetworkUtils.checkNetworkState(this) == 0) {
			prepareData();
			return;
		}

		// The manifest is requested only when this call reports success and no cached copy was
		// read. Every other outcome, a failure included, goes straight to prepareData.
		HttpRequest req = Constants.createNoCacheHttpRequest(this,
				"home/couresware/play/json/" + coursewareId + "?credit=true",
				"video_init_play");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(InputStream input,
					HttpRequest request, boolean fromCache) {
				Map<String, Object> m = JsonUtils.parseMap(input);
				if (m != null && Boolean.parseBoolean("" + m.get("success"))
						&& videoCWManifest == null) {
					loadManifest();
				} else {
					prepareData();
				}
			}

			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				prepareData();
			}
		}, false);
	}

	/**
	 * prepareData follows both success and failure. If the fetch fails, videoCWManifest stays null
	 * and only a passed item can play.
	 */
	private void loadManifest() {
		HttpRequest req = Constants.createNoCacheHttpRequest(this,
				"home/couresware/runtime/manifest/xml", "video_read_manifest");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(InputStream input,
					HttpRequest request, boolean fromCache) {
				videoCWManifest = VCWManifest.parse(input);
				prepareData();
			}

			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				prepareData();
			}
		}, false);
	}

	/**
	 * Plays the passed item, else the manifest's item with the passed id, else its first leaf.
	 */
	private void prepareData() {
		// Request callbacks also call prepareData, so the item choice and playItem are posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VCWItem item = manifestItem;
				if (item == null && videoCWManifest != null
						&& videoCWManifest.items != null) {
					for (VCWItem it : videoCWManifest.items) {
						// With no id, the first item with a non-zero mediaId wins. With an id, the
						// first item whose id equals it wins, whatever its mediaId.
						if (StringUtils.isEmpty(coursewareItemId) ? it.mediaId != 0
								: coursewareItemId.equals(it.id)) {
							item = it;
							break;
						}
					}
				}
				// Reached when no item was passed and nothing in the manifest matched, or when
				// there is no manifest.
				if (item == null) {
					closeWaiting();
					ToastUtils.showToastInUIQueue(VideoCWPlayerActivity.this,
							R.string.item_none_label);
					return;
				}
				// hasLearn is in ms, and integer division gives whole minutes: 150000 shows 2.
				if (hasLearn > 0) {
					getActionBar().setSubtitle(
							getString(R.string.has_learn_label) + hasLearn
									/ 60000 + getString(R.string.munites_label));
				}
				playItem(item);
			}
		});
	}

	/**
	 * Starts an item: its finished download if there is one, else the URL the media info request gives.
	 */
	private void playItem(final VCWItem item) {
		currentItem = item;
		// Clearing videoInfo disables the clarity dialog until a protocol-2 reply sets it again.
		videoInfo = null;
		setTitle(item.title);
		mediaPlayer.reset();
		showWaiting(R.string.request_v_data_loading);

		// The resume point is used once, for the first item only.
		final int start = playRecordedTime;
		playRecordedTime = 0;
		lastTime = start;
		// The span lists restart for this item with a single open span at the start second; a
		// resume at 61500 ms opens at 61.
		asynTask.startTimeList.clear();
		asynTask.stopTimeList.clear();
		asynTask.startTimeList.add(start / 1000);
		asynTask.resetAsyncTask();
		asynTask.asyncTask(coursewareId, item.id);

		int net = NetworkUtils.checkNetworkState(this);
		if (net != 0) {
			// The server's learn time is requested only when a network is present.
			initRecord(item.id);
		}

		// 课件类型/课件ID/模块用户ID/元素ID/媒体ID, as the catalogue queues it
		String category = coursewareType + "/" + coursewareId + "/"
				+ moduleUserId + "/" + item.id + "/" + item.mediaId;
		DownloadTask task = downloadManager.find(category,
				AccountHolder.getAccountUserId(), DownloadManager.FLAG_SINGLE);
		// If the downloaded file has since been deleted, playback falls through to streaming, or
		// to the no-network toast when offline.
		if (task != null && task.status == DownloadManager.STATUS_DOWNLOADED && new File(task.file).exists()) {
			open(task.file, start);
		} else if (net == 0) {
			closeWaiting();
			ToastUtils.showToastInUIQueue(this, R.string.none_network_msg);
		} else {
			HttpRequest req = Constants.createHttpRequest(this,
					"home/couresware/play/video/info/" + item.mediaId,
					"get_media_info");
			req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
			startAsyncRequest(false, req, new HttpAsyncRequestListener() {
				@Override
				@SuppressWarnings("unchecked")
				public void onRequestSuccess(InputStream input,
						HttpRequest request, boolean fromCache) {
					Map<String, Object> m = JsonUtils.parseMap(input);
					String url = null;
					if (m != null && Boolean.parseBoolean("" + m.get("success"))
							&& m.get("url") != null) {
						Map<String, Object> u = (Map<String, Object>) m.get("url");
						int protocol = Integer.valueOf("" + u.get("protocol"));
						if (protocol == 2) {
							// As CoursewareManifestActivity.getUrl: the smallest file there is.
							int def = Integer.valueOf("" + u.get("def"));
							int c = -1;
							for (int i = 0; i < CLARITIES.length; i++) {
								if ((def & (1 << i)) != 0) {
									c = i;
								}
							}
							// Kept so that showClarity and getUrl can rebuild URLs for other
							// clarities.
							videoInfo = u;
							clarity = c;
							url = getUrl(c);
						} else if (protocol == 16) {
							// 播客堂的videoId
							url = getString(R.string.cc_video_url) + u.get("url");
						}
					}
					// Other protocols, a failed reply or a missing url part all end here.
					if (url == null) {
						closeWaiting();
						ToastUtils.showToastInUIQueue(VideoCWPlayerActivity.this,
								R.string.request_data_from_svr_fail);
						return;
					}
					final String path = url;
					// open touches the player and views, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							open(path, start);
						}
					});
				}

				@Override
				public void onRequestFail(int status, HttpResponse response,
						HttpRequest request) {
					closeWaiting();
					ToastUtils.showToastInUIQueue(VideoCWPlayerActivity.this,
							R.string.request_data_from_svr_fail);
				}
			}, false);
		}
	}

	/**
	 * URL of the current protocol-2 item for a clarity (-1: no suffix).
	 */
	private String getUrl(int c) {
		// videoInfo must be set. With defaultHost h, url v/1 and clarity 1, the result is
		// h/v/1_sd.mp4.
		String url = videoInfo.get("defaultHost") + "/" + videoInfo.get("url");
		return c < 0 ? url : url + "_" + CLARITIES[c] + ".mp4";
	}

	/**
	 * Reset lets a player that already holds a source take a new one. An exception is only logged,
	 * and onPrepared then never runs.
	 */
	private void open(String path, int position) {
		seekToOnPrepared = position;
		// The bar stays hidden until onPrepared sets the new duration as its maximum.
		seekbarLayout.setVisibility(View.INVISIBLE);
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setDisplay(surfaceView.getHolder());
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * The learn time the server keeps for the item, merged into the local spans.
	 */
	private void initRecord(String scoId) {
		// Cleared first, so the previous item's value is not kept into this one.
		learnTimeString = "";
		HttpRequest req = Constants.createNoCacheHttpRequest(this,
				"home/couresware/runtime/node/record/init?_node=" + scoId,
				"init_record");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(InputStream input,
					HttpRequest request, boolean fromCache) {
				try {
					JSONObject jsonObject = new JSONObject(
							StringUtils.decodeUTF8String(input));
					// suspendData is itself a JSON string. If it has no learnTime, a JSONException
					// is thrown and the value stays empty.
					if (jsonObject.getBoolean("success")
							&& jsonObject.has("suspendData")) {
						learnTimeString = new JSONObject(
								jsonObject.getString("suspendData"))
								.getString("learnTime");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
			}
		}, false);
	}

	/**
	 * 每5秒钟插入本地数据库
	 */
	protected void parseLearnRecords() {
		// A save happens only while an item is playing. When paused, nothing is saved but the
		// chain keeps going. Each save closes the open span at the current second and opens a new
		// one at that same second, so consecutive spans join.
		if (mediaPlayer.isPlaying() && currentItem != null) {
			lastTime = (int) mediaPlayer.getCurrentPosition();
			dbHelper.saveScoLearnDuration(moduleUserId,
					AccountHolder.account.userid, coursewareId, currentItem.id,
					SAVE_LEARN_TIME_DURATION, 0);
			saveTimeSpan();
			asynTask.startTimeList.add(lastTime / 1000);
		}
		// Reposted on every call, so one chain runs until onDestroy or the next onPrepared removes
		// it.
		sendParseLearnRecordsMessage();
	}

	protected void sendParseLearnRecordsMessage() {
		// 5 × 1000 gives a 5000 ms delay.
		handler.sendEmptyMessageDelayed(MSG_CAL_LRC,
				SAVE_LEARN_TIME_DURATION * 1000);
	}

	/**
	 * Merges the stored spans, the spans since the item started and the server's learn time.
	 */
	private void saveTimeSpan() {
		// currentItem must be non-null. This closes the span opened at the last save, seek or item
		// start.
		asynTask.stopTimeList.add(lastTime / 1000);
		Object[] point = dbHelper.getItemTimeRecord(coursewareId,
				currentItem.id, Constants.moduleFlag);
		String localTime;
		// If spans are stored, they are merged with the in-memory spans and the server's string is
		// folded in after. Otherwise the server's string is the base for the in-memory spans.
		if (point != null && !StringUtils.isEmpty(point[3] + "")) {
			localTime = CaclLearnTime.getTimeSpan(point[3] + "",
					asynTask.startTimeList, asynTask.stopTimeList);
			localTime = CaclLearnTime.getTimeSpan(localTime, learnTimeString);
		} else {
			localTime = CaclLearnTime.getTimeSpan(learnTimeString,
					asynTask.startTimeList, asynTask.stopTimeList);
		}
		// The duration and the current position are stored in seconds.
		dbHelper.saveTimeRecord(AccountHolder.getAccountUserId(),
				coursewareId, currentItem.id, localTime,
				(int) (mediaPlayer.getDuration() / 1000), lastTime / 1000,
				Constants.moduleFlag);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video_cwplayer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base result is returned for every id, the two handled here included.
		if (item.getItemId() == R.id.menu_outline) {
			showOutline();
		} else if (item.getItemId() == R.id.menu_clarity) {
			showClarity();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 目录：选择其他元素播放
	 */
	private void showOutline() {
		if (videoCWManifest == null || videoCWManifest.items == null) {
			ToastUtils.showToastInUIQueue(this, R.string.menu_outline_none);
			return;
		}
		final List<VCWItem> items = videoCWManifest.items;
		new AlertDialog.Builder(this, R.style.JeeTheme_Green_Dialog_Alert)
				.setTitle(coursewareName)
				.setAdapter(new BaseAdapter() {

					@SuppressLint("InflateParams")
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						if (convertView == null) {
							convertView = getLayoutInflater().inflate(
									R.layout.dialog_v_cw_leaf_list_item, null);
						}
						TextView text1 = (TextView) convertView
								.findViewById(R.id.text1);
						VCWItem item = items.get(position);
						// The playing item is wrapped in a font tag to set it apart.
						if (currentItem != null && item.id.equals(currentItem.id)) {
							text1.setText(Html
									.fromHtml("<font color=\"@android:color/holo_green_dark\">"
											+ item.title + "</font>"));
						} else {
							text1.setText(item.title);
						}
						// The indent grows by 30 px per level below 1, so level 3 gets 60.
						text1.setPadding((item.level - 1) * 30, 0, 0, 0);
						return convertView;
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public Object getItem(int position) {
						return items.get(position);
					}

					@Override
					public int getCount() {
						return items.size();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final VCWItem item = items.get(which);
						// Directory rows have no video.
						if (item.mediaId == 0) {
							return;
						}
						// Reset stops the old video at once, before the submit thread finishes.
						mediaPlayer.reset();
						getActionBar().setSubtitle(null);
						// The old item's records go up before the span lists are reset for the
						// new one.
						new Thread(new Runnable() {
							@Override
							public void run() {
								asynTask.submitSurplusRecord();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										playItem(item);
									}
								});
							}
						}).start();
					}
				}).show();
	}

	/**
	 * 清晰度：the files a protocol-2 item has, played on from the same position.
	 */
	private void showClarity() {
		// Only protocol-2 items set videoInfo; with any other item, no dialog is shown.
		if (videoInfo == null) {
			return;
		}
		int def = Integer.valueOf("" + videoInfo.get("def"));
		final List<Integer> choices = new ArrayList<Integer>();
		// One choice per set bit of def, in CLARITIES order: def 5 offers hd and mobile.
		for (int i = 0; i < CLARITIES.length; i++) {
			if ((def & (1 << i)) != 0) {
				choices.add(i);
			}
		}
		new AlertDialog.Builder(this, R.style.JeeTheme_Green_Dialog_Alert)
				.setTitle(R.string.menu_clarity)
				.setAdapter(new BaseAdapter() {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						int c = choices.get(position);
						// Only the clarity now playing gets the icon.
						return new VideoListView(VideoCWPlayerActivity.this,
								CLARITIES[c], c == clarity ? R.drawable.ic_cw_leaf : 0);
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public Object getItem(int position) {
						return choices.get(position);
					}

					@Override
					public int getCount() {
						return choices.size();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int c = choices.get(which);
						// Choosing the current clarity does nothing. Any other reopens the new
						// file at the current position in ms.
						if (c != clarity) {
							clarity = c;
							open(getUrl(c), (int) mediaPlayer.getCurrentPosition());
						}
					}
				}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The submit runs on its own thread while the screen finishes. onDestroy then stores
			// the resume point.
			new Thread(new Runnable() {
				@Override
				public void run() {
					asynTask.submitSurplusRecord();
				}
			}).start();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This stops both handler chains, so no tick or save touches the player after it is
		// released below.
		handler.removeCallbacksAndMessages(null);
		asynTask.resetAsyncTask();
		// The last position is kept in milliseconds so the next open resumes from it.
		if (currentItem != null && lastTime > 0) {
			dbHelper.savePlayRecord(AccountHolder.account.userid, coursewareId,
					currentItem.id, lastTime, coursewareName, coursewareType,
					moduleUserId, Constants.moduleFlag);
		}
		mediaPlayer.release();
	}
}
