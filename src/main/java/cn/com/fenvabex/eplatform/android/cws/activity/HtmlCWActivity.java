/*
 * Plays a courseware item that pairs HTML pages in a WebView with a timed audio stream from the
 * bound AudioService, using cue points parsed from an XML file to choose the page and highlight
 * its elements. Work starts when the service connects: initHtmlPlay gets the play context (or
 * reads the cached manifest offline), showManifest picks the item, loadXMLData gets its cue
 * points, and loadHtmlData injects styles and an initPlay() call into the page. The page's call
 * back through webviewModel.initPlay runs initAndLoadAudio, which plays a downloaded file or first
 * requests a stream token. Progress callbacks then drive showNextCuePoint, which swaps pages,
 * moves the highlight and advances to the next catalogue entry once playback passes endTime. A
 * handler loop saves learn duration and time spans every five seconds, and asynTask's start and
 * stop lists are shared by progress callbacks, seeks and item switches.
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
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareCata;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareCatas;
import cn.com.fenvabex.eplatform.android.cws.model.CuePoint;
import cn.com.fenvabex.eplatform.android.cws.model.FLVCoreCuePoint;
import cn.com.fenvabex.eplatform.android.cws.model.LearnRecordDBHelper;
import cn.com.fenvabex.eplatform.android.cws.service.AudioService;
import cn.com.fenvabex.eplatform.android.cws.util.AsyncTaskUtil;
import cn.com.fenvabex.eplatform.android.cws.util.CaclLearnTime;
import cn.com.fenvabex.eplatform.android.cws.util.DownloadCategoryUtils;
import cn.com.fenvabex.eplatform.android.cws.util.UmengAnalyticsUtil;
import cn.com.fenvabex.eplatform.android.cws.xml.ParseCoursewareCata;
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

import io.vov.vitamio.MediaPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlCWActivity extends CWSBaseActivity {
	public static final String TAG = "HtmlCWActivity";
	
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Player of the bound service; null until onServiceConnected and again after doUnbindService,
	 * yet the seek and play listeners dereference it.
	 */
	private AudioService.PlayTasker tasker;
	/**
	 * Guards doUnbindService so that unbinding happens only after doBindService.
	 */
	private boolean mIsBound = false;
	private long coursewareId,moduleUserId;
	private String coursewareItemId,dirName,coursewareName,coursewareItemName;
	/**
	 * Message id of the self-rescheduling save loop run by handler.
	 */
	public static final int MSG_CAL_LRC = 0x02;
	
	/**
	 * Catalogue entries parsed from the manifest; stays null until a manifest loads, which the
	 * options menu checks before opening the catalogue.
	 */
	private List<CoursewareCata> coursewareCata = null; 
	/**
	 * Domains from the manifest that initAudio matches against the domains in a token response.
	 */
	private List<String> videoAuthInfo = null; 
	/**
	 * manifestRootPath is the directory prefix of coursewareHtmlUrl, placed before every catalogue
	 * href; manifestPath is the per-user local cache file of the manifest XML.
	 */
	private String manifestRootPath, manifestPath;
	/**
	 * URL of the current item's cue-point XML; showNextCuePoint also uses it to find sibling
	 * catalogue entries that share the same media.
	 */
	private String currentXmlPath = null;
	/**
	 * Item start in milliseconds on the media timeline.
	 */
	private long startTime = 0l;
	/**-1代表不设结束点*/
	private long endTime = -1;
	/**
	 * Directory (ending in "/") that page-relative cue URLs are resolved against.
	 */
	private String htmlRootPath;
	/**
	 * Set when the page reports ready; used for the analytics duration in onPause and the span of
	 * an HTML-only record.
	 */
	private long firstEnterTime=0l;
	/**
	 * Media URL last loaded; initAndLoadAudio compares against it so a page change within the same
	 * media does not reload audio.
	 */
	private String flvHtmlPath = null;
	private FLVCoreCuePoint cuePoints;
	/**
	 * Set when the user picks a video item in the catalogue; forces a reload of the same media and
	 * lets progress updates jump lastTime freely.
	 */
	private boolean isSelectedItem = false;
	private AsyncTaskUtil asynTask;
	private LearnRecordDBHelper dbHelper = null;
	private String sco_id = "";
	/**
	 * urlPath plus forwardUrl of the page last requested, compared so that an unchanged page is
	 * not reloaded.
	 */
	private String currentHtmlUrl = "";
	/**
	 * 0 after an automatic item switch, 1 while loadHtmlData is loading a page, 2 once the page
	 * calls initPlay; highlighting only happens at 2.
	 */
	private int htmlStatus = 0;
	/**
	 * Id of the highlighted cue element; an empty string makes the next showNextCuePoint treat the
	 * current cue as new and apply it again.
	 */
	private String currentCuePoint = "";
	/**
	 * Seconds at which a streamed load started; the stream URL carries it as s, so reported
	 * positions are relative and updateProgress adds it back.
	 */
	private int currentTime = 0;//秒
	/**
	 * Resume position in milliseconds from the intent; initAndLoadAudio uses it once and then
	 * clears it.
	 */
	private int playRecordedTime=0;
	/**
	 * Set by a user seek and cleared once the page is ready; while set, progress updates accept
	 * jumps in position.
	 */
	private boolean hasSeektoProgress = false;
	private int coursewareType;
	/**
	 * For a downloaded file, makes the first buffering update seek once to currentTime, because
	 * file positions are not offset.
	 */
	private boolean isInitStartAudio =true;
	/** A newly loaded source starts at its first buffering update; later updates leave a pause alone. */
	private boolean needStartAudio = false;
	/**
	 * Non-null when the media is a downloaded file; selects seeking in the player over reloading
	 * the stream with a new token.
	 */
	private DownloadTask  flvDownTask =null;
	/**
	 * True between onStop and onRestart; the save loop then saves only while audio is playing.
	 */
	private boolean isScreenLock = false;
	private CheckBox checkBox;
	private ImageView imageView;
	private SeekBar seekBar;
	private TextView tv_cur_time;
	private SimpleDateFormat format;
	/**
	 * Smoothed playback position in milliseconds, shown on the seek bar and saved as the play
	 * record.
	 */
	private int lastTime ;
	/**
	 * Records that buffering began during playback, so that the end of buffering restores the
	 * controls.
	 */
	private boolean isStart;
	/**
	 * learnTime from the server's suspend data for this item, merged into the spans in
	 * saveTimeSpan; empty when none.
	 */
	private String learnTimeString = "";
	private DownloadManager downloadManager;
	/**
	 * True for "link" items, which have pages but no audio; saveHtmlRecord acts only then.
	 */
	private boolean isOnlyHaveHtml=false;	
	/**
	 * Set by an automatic item switch so that the position jump it causes is not recorded as a new
	 * span; cleared by a user seek.
	 */
	private boolean toOtherHtml = false;	

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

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
	/**保存学习记录**/
	protected void parseLearnRecords() {
		if(dbHelper!=null){
			try {
				// Grouped as (playing) || (not stopped): while the activity is visible it saves
				// even when paused, and while stopped it saves only during playback.
				if (tasker != null && tasker.isPlaying() || !isScreenLock) {
					dbHelper.saveScoLearnDuration(Long.valueOf(moduleUserId),AccountHolder.account.userid, coursewareId, sco_id,SAVE_LEARN_TIME_DURATION, 0);
					saveTimeSpan();
					// saveTimeSpan has just closed a span at lastTime, so the same second opens
					// the next one; for example lastTime 42000 closes at 42 and reopens at 42.
					asynTask.startTimeList.add(lastTime/1000);
				} 
				sendParseLearnRecordsMessage();
				
			} catch (Exception e) {
				sendParseLearnRecordsMessage();
			}
		}
		
	}
	/**
	 * The 5000 ms delay matches SAVE_LEARN_TIME_DURATION, so each saved chunk covers one interval.
	 */
	protected void sendParseLearnRecordsMessage() {
		if (handler != null) {
			Message msg = handler.obtainMessage(MSG_CAL_LRC);
			handler.sendMessageDelayed(msg, 5000);
		}
	}
	/**
	 * 学习时长记录的间隔（秒）
	 */
	private static final int SAVE_LEARN_TIME_DURATION=5;
	
	/**
	 * 课件目录对话框
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_html_coursewares);
	}

	@Override
	protected void findView() {
		webView = (WebView) findViewById(R.id.webview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tv_cur_time = (TextView) findViewById(R.id.text1);
		imageView = (ImageView)findViewById(R.id.imageView1);
		seekBar = (SeekBar)findViewById(R.id.seekBar1);
        // Stays disabled until the first buffering update sets its maximum and enables it.
        seekBar.setEnabled(false);
        
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning auto-scroll on clears the current cue, so the next progress update
				// highlights it again and scrolls to it.
				if (checkBox.isChecked()) {
					currentCuePoint = "";
				} 
				
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress is in milliseconds, since the maximum is set to the media duration in
				// milliseconds.
				int pro =seekBar.getProgress();
				// A downloaded file seeks in place; a stream instead keeps the target in seconds
				// (125400 gives 125) and reloads through a token request, so that the new stream
				// URL starts there.
				if (flvDownTask != null) {
					tasker.setSeekTo(pro);
					imageView.setImageResource(R.drawable.audio_pause_file);
				} else {
					seekBar.setProgress(pro);
					currentTime = pro/1000;
					showWaiting(R.string.loading_msg);
					
					loadToken();
				}
				hasSeektoProgress = true;
				if(toOtherHtml){
					toOtherHtml = false;
				}
				// Shows the cue for the new position at once rather than waiting for the next
				// progress update.
				showNextCuePoint(pro);
				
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
				// Toggles playback and swaps the icon to match the new state.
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

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "SimpleDateFormat" })
	protected void initView() {
		// Root of the download directory; local cache paths and base URLs are built under it.
		dirName = DownloadCfg.CFG.targetDirectory+"/";
		dbHelper = new LearnRecordDBHelper(HtmlCWActivity.this);
		asynTask = new AsyncTaskUtil(HtmlCWActivity.this);
		format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("Asia/BeiJing"));
        // Missing extras give 0 or null; a null coursewareItemId makes showManifest take the first
        // playable entry.
        moduleUserId = getIntent().getLongExtra("module_user_id", 0);
		coursewareId = getIntent().getLongExtra("courseware_id", 0);
		coursewareType = getIntent().getIntExtra("courseware_type", 0);
		coursewareItemId = getIntent().getStringExtra("courseware_item_id");
		coursewareName =getIntent().getStringExtra("courseware_name");//课程名称
		coursewareItemName =getIntent().getStringExtra("courseware_item_name");
		setTitle(coursewareItemName);
		playRecordedTime = getIntent().getIntExtra("last_play_time", 0);
		webView.getSettings().setPluginState(PluginState.ON);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// 启用JS
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// Java side of the webviewModel.initPlay() call through which a loaded page reports that
		// it is ready.
		webView.addJavascriptInterface(new WebviewModel(), "webviewModel");
	
		// 添加webview客户端
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link inside this WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,String url) {
				// Download directory of this item; pages loaded from disk use it as base URL, so
				// their relative resources arrive as file URLs under it.
				String basePath=dirName+DownloadCategoryUtils.getCategoryMd5(coursewareType, coursewareId, moduleUserId, sco_id, 0)+File.separator;
				if(url.endsWith(".gif")||url.endsWith(".jpg")||url.endsWith(".jpeg")||url.endsWith(".png")){
					String originalUrl=url;
					String urlPath=originalUrl;
					if(originalUrl.contains(basePath)&&originalUrl.startsWith("file:///")){
						String relateUrl=originalUrl.replace("file:///"+basePath, "");
						urlPath=htmlRootPath+relateUrl;
					}
					String ext=FileUtils.getFilenameExtension(urlPath);
					String filePath=basePath+MD5Utils.encodeMD5String(urlPath)+"."+ext;
					File localFile=new File(filePath);
					try {
						// Fetches an image only when no cached copy exists; a failed copy is
						// deleted, the open below then throws, and the request falls through to
						// default loading.
						if(!localFile.exists()){
							localFile.getParentFile().mkdirs();
							InputStream in=new URL(originalUrl).openConnection().getInputStream();
							FileOutputStream out=new FileOutputStream(filePath);
							if(!FileUtils.copy(in, out))
								localFile.delete();
							out.close();
						}
						FileInputStream fileInput = new FileInputStream(filePath);
						String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
						return new WebResourceResponse(mimeType,"UTF-8",fileInput);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else if(url.endsWith("content.css")){
					// These three names are matched by suffix and served from bundled assets, so
					// pages get them without the network.
					try {
						InputStream input = getResources().getAssets().open("templates/htmlv1/styles/content.css");
						String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension("css");						
						return new WebResourceResponse(mimeType,"UTF-8",input);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}else if(url.endsWith("jquery.js")){
					try {
						InputStream input = getResources().getAssets().open("templates/htmlv1/scripts/jquery.js");
						String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension("js");						
						return new WebResourceResponse(mimeType,"UTF-8",input);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}else if(url.endsWith("framework_client.js")){
					try {
						InputStream input = getResources().getAssets().open("templates/htmlv1/scripts/framework_client.js");
						String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension("js");						
						return new WebResourceResponse(mimeType,"UTF-8",input);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				} 
				
				return super.shouldInterceptRequest(view, url);
			}
		});
		
		// 添加支持js回调
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				// Shows alerts as toasts and confirms them at once, so page scripts are not left
				// waiting on a dialog.
				ToastUtils.showToastInUIQueue(getApplicationContext(), message);
				result.confirm();
				return true;
			}
		});
		// Loading begins only in onServiceConnected, once the player exists.
		doBindService();
		
	}

	/**
	 * Counts matches including overlapping ones, because each search resumes one character after
	 * the last hit: "aaa" with "aa" gives 2.
	 */
	public int getOccur(String src, String find) {
		int count = 0;
		int index = -1;
		while (true) {
			index = src.indexOf(find, index);
			if (index <= -1) {
				return count;
			}
			index++;
			count++;
		}
	}
	
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			tasker = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioService.LocalBinder lBinder = (AudioService.LocalBinder)service;
			// Receives positions in milliseconds and turns them into lastTime, span boundaries and
			// cue changes.
			tasker = lBinder.getService(new AudioService.UpdateProgress() {
				@Override
				public void updateProgress(long currentPos) {
				if (currentPos > 0) {
					if(flvDownTask==null)
						currentPos+=currentTime*1000;
					int cur = (int) currentPos;
					// A jump of more than five seconds ends the span at lastTime and starts a new
					// one at cur, except after an automatic item switch.
					if (Math.abs(cur - lastTime)>5000) {
						if(!toOtherHtml){
							asynTask.startTimeList.add(cur/1000);
							asynTask.stopTimeList.add(lastTime/1000);
						}
					}
					if(lastTime>0){
						// A backward move or a jump of two seconds or more is accepted only after
						// a selection or seek; otherwise lastTime just advances one second, so
						// lastTime 50000 with cur 58000 becomes 51000.
						if((lastTime-currentPos)>0||(currentPos - lastTime>=2000)){
							if(isSelectedItem||hasSeektoProgress){
								lastTime = cur;
							}else 
							
								lastTime+=1000;
						}else{
							lastTime = cur ;
						}
					}else{
						// The first update after a reset (lastTime 0) is taken as is.
						lastTime = cur ;
					}
					
					if(htmlStatus==2){
						// A seek stays in effect until the page is ready, so that positions during
						// the reload are accepted.
						hasSeektoProgress=false;
					}
					seekBar.setProgress(lastTime);
					tv_cur_time.setText(format.format(lastTime));
					showNextCuePoint(lastTime);
				}
				}
			});
			
			tasker.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
				}
			});
			
			tasker.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            	// needStartAudio is set just before loadAudio, so only the first buffering update
            	// of a new source starts playback.
            	if(percent>=0&&needStartAudio){
            		needStartAudio = false;
                    tasker.startAudio();
                    runOnUiThread(new Runnable(){
						@Override
						public void run() {
							
							if(flvDownTask!=null&&isInitStartAudio){
								 if(currentTime > 0){
									 tasker.setSeekTo(currentTime * 1000);
									 isInitStartAudio = false;
								 }
							}
							imageView.setVisibility(View.VISIBLE);
							imageView.setImageResource(R.drawable.audio_pause_file);
							progressBar.setVisibility(View.GONE);
							seekBar.setEnabled(true);
						}
                    });
                    // The maximum is in milliseconds, which matches the seek bar progress used
                    // everywhere.
                    seekBar.setMax((int)tasker.getDuration());
            	}
            }});
			
			tasker.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					 switch (what) {
			            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
		                    // Buffering during playback swaps the play button for the spinner;
		                    // BUFFERING_END reverses that only when this happened.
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
					//播放完成后提交剩余的学习数据
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs off the main thread because submitting the remaining records is
							// blocking work.
							asynTask.submitSurplusRecord(); 
						}
					}).start();				
				}
			 });
			downloadManager= DownloadManager.getInstance(HtmlCWActivity.this);
			// Turned off while this screen lives and restored in onDestroy.
			downloadManager.setAllowInitToken(false);
	        // Starts loading only now, so that initAudio finds a player.
	        initHtmlPlay();
		}
	};

	private void initHtmlPlay() {
		// Both cache files sit in a per-user directory named by the MD5 of the user id: the
		// manifest XML and a text file holding manifestRootPath.
		showWaiting(-1);
		manifestPath = dirName	+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())+ File.separator 
				+ MD5Utils.encodeMD5String(coursewareType+"/"+coursewareId + "/home/couresware/runtime/manifest/xml")+".xml";
		final String hostPath = dirName	+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())+ File.separator 
				+ MD5Utils.encodeMD5String(coursewareType+"/"+coursewareId)+".txt";
		// Online, the play context request (init_play) continues in asyncRequestListener; offline,
		// the whole item must be downloaded and the cached manifest and root path are read
		// instead.
		if (NetworkUtils.checkNetworkState(this) != 0) {
			final String url = "home/couresware/play/json/"+ coursewareId+ "?credit=true";
			HttpRequest req = Constants.createNoCacheHttpRequest(this, url,"init_play");
			req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
			startAsyncRequest(false, req,asyncRequestListener, false);
		}else{
			// Key of the download task of the whole item, such as type/id/moduleUser/itemId/0.
			String category =coursewareType+ "/" + coursewareId + "/" + moduleUserId + "/" + coursewareItemId + "/" + 0;
			DownloadTask task = downloadManager.find(category, AccountHolder.getAccountUserId(), DownloadManager.FLAG_MULTIPLE);
			if(task==null){
				Log.i("TAG", "   task   wei   null");
			}
			if(task!=null&&task.status==DownloadManager.STATUS_DOWNLOADED){
				File file = new File(manifestPath);
				if (file.exists()) {
					try {
						CoursewareCatas catas = ParseCoursewareCata.getCoursewareCata(new FileInputStream(file));
						coursewareCata = catas.coursewareCata;
                        videoAuthInfo = catas.videoAuthInfo;
                        manifestRootPath =  StringUtils.decodeUTF8String(new FileInputStream(hostPath));
						showManifest();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}else{
				Log.i("TAG", "initHtmlPlay");
				exitCurActivity();
			}
		}  
	}
	
	private void exitCurActivity(){
		// The dialog offers only the back button, which leaves the screen.
		new AlertDialog.Builder(HtmlCWActivity.this,
				R.style.JeeTheme_Green_Dialog_Alert)
				.setTitle(R.string.prompting)
				.setMessage(getString(R.string.none_network_msg)+"或"+getString(R.string.download_module_empty_tip))
				.setPositiveButton(R.string.detail_back, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
				})
				.show();
	}
	
	/**
	 * Fetches the item's stored suspend data; its learnTime is merged into local spans, and a
	 * failed request or missing data leaves it empty.
	 */
	private void initRecord() {
		final HttpRequest req = Constants.createNoCacheHttpRequest(HtmlCWActivity.this, "home/couresware/runtime/node/record/init?_node="+ sco_id,"init_record_"+sco_id);
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {
				try {
					JSONObject jsonObject = new JSONObject(StringUtils.decodeUTF8String(input));
					if(jsonObject.getBoolean("success")&&jsonObject.has("suspendData")){
						String suspendData=jsonObject.getString("suspendData");
						JSONObject object=new JSONObject(suspendData);
						learnTimeString=object.getString("learnTime");
					}else{
						learnTimeString="";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onRequestFail(int status, HttpResponse response, HttpRequest request) {
				learnTimeString="";
			}
			
		}, false);
	}
	
	/**
	 * 加载manifest
	 */

	private void loadManifest() {
		final File file = new File(manifestPath);
		//如果主目录文件存在 取目录文件中的manifest
		if (file.exists()) {
			try {
				CoursewareCatas catas = ParseCoursewareCata.getCoursewareCata(new FileInputStream(file));
				coursewareCata = catas.coursewareCata;
                videoAuthInfo = catas.videoAuthInfo;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showManifest();
					}
				});
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {//否则从服务器加载
			HttpRequest req = Constants.createNoCacheHttpRequest(HtmlCWActivity.this, "home/couresware/runtime/manifest/xml","get_catagule");
			req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
			startAsyncRequest(false, req, asyncRequestListener, false);
		}
		
	}

	/**
	 * 加载token
	 */
	private void loadToken() {
		HttpRequest req = Constants.createNoCacheHttpRequest(this,"home/couresware/runtime/auth/token", "get_token_"+coursewareId);
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		startAsyncRequest(false, req, asyncRequestListener, false);
	}

	/**
	 * 加载多媒体资源
	 */
	private void loadXMLData(String scoId ,String url,long stime, long etime,final String currentItemName) {
		asynTask.startTimeList.clear();
		asynTask.stopTimeList.clear();
		asynTask.resetAsyncTask();
		currentXmlPath = url;
		startTime = stime;
		endTime = etime;
		sco_id = scoId;
		currentCuePoint = "";
		lastTime = 0;
		learnTimeString = "";
		asynTask.asyncTask(coursewareId, sco_id);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setTitle(currentItemName);
				coursewareItemName = currentItemName;
			}
		});
		if(downloadManager!=null){
			// A downloaded cue XML is parsed directly; otherwise it is fetched (get_cw_content)
			// along with the record data, and with no network the exit dialog shows.
			DownloadTask  task=getLocalFileExist(currentXmlPath);
			
			if(task!=null){
				try {
					cuePoints = ParseCoursewareCata.parseFLVCoreCuePoints(new FileInputStream(task.file));
					parseCuePointsAndLoadHtml();
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} 
		}
		if (NetworkUtils.checkNetworkState(this) != 0) {
			HttpRequest req = Constants.createHttpRequest(HtmlCWActivity.this, url,"get_cw_content");
			req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
			startAsyncRequest(false, req, asyncRequestListener, false);
			initRecord();
		}else {
			exitCurActivity();
		}  
	}

	/**
	 * 加载html页面
	 * 
	 * @param urlPath
	 * @param forwardUrl
	 */
	private void loadHtmlData(final String urlPath, final String forwardUrl) {
		int net = NetworkUtils.checkNetworkState(this);
		htmlStatus = 1;
			currentHtmlUrl = urlPath + forwardUrl;
			if(downloadManager!=null ){
				DownloadTask  task=getLocalFileExist(currentHtmlUrl);
				if(task!=null){
					BufferedReader bufferedReader = null;
					try {
						bufferedReader = new BufferedReader(new FileReader(task.file));
						final StringBuilder sBuilder = new StringBuilder();
						String content = null;
						// Lines are joined without line breaks.
						while ((content = bufferedReader.readLine()) != null) {
							sBuilder.append(content);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String addCSS1 = "<link href=\"file:///android_asset/theme.css\" rel=\"stylesheet\" type=\"text/css\" />";
								String addCSS2 = "<link href=\"file:///android_asset/layouts_mobile.css\" rel=\"stylesheet\" type=\"text/css\" />";
								String addJS = "<script type=\"text/javascript\"\" src=\"file:///android_asset/comm.js\"   charset=\"UTF-8\"></script>";
								// Adds the local styles and comm.js before </head>, an initPlay()
								// call before the first </body> in any case, and below removes
								// every width="N" attribute.
								String html  = sBuilder.toString().replace("</head>", addCSS1+addCSS2+addJS+"</head>").replaceFirst("(?i)</body>", "<script type=\"text/javascript\">initPlay();</script></body>");
								// The item's download directory is the base, so relative links
								// resolve to file URLs that shouldInterceptRequest maps back.
								webView.loadDataWithBaseURL("file:///"+dirName
										+ DownloadCategoryUtils.getCategoryMd5(coursewareType, coursewareId, moduleUserId, sco_id, 0)
										+ File.separator, html.replaceAll("width=\"\\d+\"", ""), "text/html", "UTF-8", null);
							}
						});

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}finally {
						if (bufferedReader != null) {
							try {
								bufferedReader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					return;
				}
			}
			// With no copy and no network only a toast shows and the page stays as it was.
			if (net == 0) {
				ToastUtils.showToast(HtmlCWActivity.this, getString(R.string.none_network_msg)+"或"+getString(R.string.download_module_empty_tip));
			}else{
				HttpRequest request = Constants.createHttpRequest(this, urlPath + forwardUrl, "htmldata");
				request.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
				startAsyncRequest(false, request, new HttpAsyncRequestListener() {
					@Override
					public void onRequestSuccess(final InputStream input,HttpRequest request, boolean fromCache) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String data = StringUtils.decodeUTF8String(input);
								if (StringUtils.isEmpty(data)) {
									// An empty body falls back to loading the URL directly, which
									// skips the injected initPlay call.
									webView.loadUrl(urlPath + forwardUrl);
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											String addCSS1 = "<link href=\"file:///android_asset/theme.css\" rel=\"stylesheet\" type=\"text/css\" />";
											String addCSS2 = "<link href=\"file:///android_asset/layouts_mobile.css\" rel=\"stylesheet\" type=\"text/css\" />";
											String addJS = "<script type=\"text/javascript\"\" src=\"file:///android_asset/comm.js\"   charset=\"UTF-8\"></script>";
											
											String html = data.toString().replace("</head>", addCSS1+addCSS2+addJS+"</head>").replaceFirst("(?i)</body>", "<script type=\"text/javascript\">initPlay();</script></body>");
											
											// Remote pages resolve relative links against
											// htmlRootPath.
											webView.loadDataWithBaseURL(htmlRootPath,html.replaceAll("width=\"\\d+\"", ""), "text/html","UTF-8", null);
										}
									});
								}
							}
						});
					}
				}, false);
			}
	}
	
	/**
	 * Runs when a page is ready: works out the start second, seeds the first span and loads the
	 * media unless it is already playing.
	 */
	public void initAndLoadAudio() {
		if(cuePoints!=null){
			String flvUrl = cuePoints.flvUrl;
			int startTime = (int)this.startTime;
			// A resume position wins once and is then cleared, for example 95000 gives 95;
			// otherwise the item start applies unless the user has seeked.
			if(playRecordedTime==0){
				if (!hasSeektoProgress) {
					currentTime = startTime/1000;
				}
			}else{
				currentTime = playRecordedTime/1000;
				playRecordedTime=0;
			}
			// Seeds the first span start only on an empty list, since loadXMLData clears it for
			// each new item.
			if(asynTask.startTimeList.size()==0)
				asynTask.startTimeList.add(currentTime);
			if (!StringUtils.isEmpty(flvUrl)) {
				// New media means a downloaded file or a token request; the same media reloads
				// only after a catalogue pick, which also moves the seek bar to the item start.
				if (!flvUrl.equals(flvHtmlPath)) {
					flvHtmlPath = flvUrl;
					flvDownTask  = getLocalFileExist(flvHtmlPath);
					if(flvDownTask!=null){
						initAudio(null, flvDownTask.file,true);
					}else{
						loadToken();
					}
				}else{
					if(isSelectedItem){
						seekBar.setProgress(startTime);
						isSelectedItem = false;
						
						if(flvDownTask!=null){
							initAudio(null, flvDownTask.file,true);
						}else{
							loadToken();
						}
					}
					
				}
			}
		}
	}

	/**
	 * Within the item range it applies the last cue reached; past endTime it moves to the
	 * catalogue entry that plays next in the same media.
	 */
	public void showNextCuePoint(long curPos) {
		if(cuePoints!=null){
			// Grouped as (open-ended item and reached) || before endTime.
			if ((curPos >= startTime && endTime == -1)|| curPos < endTime) {
				List<CuePoint> items = cuePoints.items;
				String tempType = "";
				String tempCuePointId = "";
				String tempHtmlUrl = "";
				// Cues are taken as ordered by start time, and the first one not yet reached stops
				// the walk; with navigation p1 at 0, event c1 at 5000 and navigation p2 at 20000,
				// position 8000 yields event c1 on page p1.
				for (int i = 0; i < items.size(); i++) {
					CuePoint item = items.get(i);
					if (curPos < item.startTime) {
						break;
					} else {
						tempType = item.type;
						tempCuePointId = item.parameterValue;
						if ("navigation".equals(tempType)) {
							tempHtmlUrl = item.parameterValue;
						}
					}
				}
				if (!tempCuePointId.equals(currentCuePoint)) {
					if ("navigation".equals(tempType)) {
						currentCuePoint = tempCuePointId;
						// A navigation cue switches the page only when the page differs.
						if (!currentHtmlUrl.equals(htmlRootPath + tempHtmlUrl)) {
							loadHtmlData(htmlRootPath, tempHtmlUrl);
						}
					} else if ("event".equals(tempType)) {
						if (!currentHtmlUrl.equals(htmlRootPath + tempHtmlUrl)) {
							// An event on another page loads that page unless one is already
							// loading; on the shown page the highlight moves only once the page is
							// ready.
							if (htmlStatus != 1)
								loadHtmlData(htmlRootPath, tempHtmlUrl);
						} else if (htmlStatus == 2) {
							if (!StringUtils.isEmpty(currentCuePoint)) {
								cancelCurrentCuePoint(currentCuePoint);
							}
							setCurrentCuePoint(tempCuePointId);
							if (checkBox.isChecked()) {
								scrollToCuePoint("#" + tempCuePointId);
							}
						}
					}
				}
			} else {
				// Among entries that share this XML, the last one starting at or before curPos
				// wins: starts 0, 60000 and 120000 with curPos 61000 pick the 60000 entry.
				String id = null;
				long startTime = 0;
				long endTime = -1;
				String currentItemName  = "";
				for (int j = 0; j < coursewareCata.size(); j++) {
					CoursewareCata cata = coursewareCata.get(j);
					String href = cata.href;
					if (currentXmlPath.equals(manifestRootPath + href)) {
						if (curPos >= cata.startTime) {
							id = cata.id;
							startTime = cata.startTime;
							endTime = cata.endTime;
							currentItemName = cata.orderLabel + " " + cata.title;
						}
					}
				}
				if (id != null) {
					if (dbHelper != null) {
						dbHelper.saveScoCompleteStatus(moduleUserId,AccountHolder.account.userid, coursewareId,sco_id, 1);
						// the finished item's records go up before loadXMLData turns the uploads to the next item
						// (an own AsyncTaskUtil: its database helper is not safe across threads)
						final Object[] sco = dbHelper.listNotSyncScoRecord(AccountHolder.account.userid, coursewareId, sco_id);
						final Object[] span = dbHelper.listNotSyncTimeRecord(AccountHolder.account.userid, coursewareId, sco_id);
						final AsyncTaskUtil done = new AsyncTaskUtil(HtmlCWActivity.this);
						new Thread(new Runnable() {
							@Override
							public void run() {
								done.asyncRecord(sco);
								done.submitCompleteStatus(span, false);
							}
						}).start();
					}
					// Blocks highlighting until the new page is ready, and marks the jump so that
					// updateProgress does not split a span there.
					htmlStatus = 0;
					toOtherHtml = true;
					loadXMLData(id, currentXmlPath, startTime, endTime,currentItemName);
				}
			}
		}
	}

	//滚动到指定的提示点
	public void scrollToCuePoint(String k) {
		// Calls the page's setScroll with the escaped id of the element to scroll to.
		webView.loadUrl("javascript:setScroll('" + escapeJsString(k) + "')");
	}
	
	public void setCurrentCuePoint(String id){
		// Highlights the element in the page and remembers it, so that the next change can unset
		// it first.
		webView.loadUrl("javascript:setAct('"+ escapeJsString(id) + "')");
		currentCuePoint = id;
	}
	
	public void cancelCurrentCuePoint(String id){
		webView.loadUrl("javascript:unSetAct('"+ escapeJsString(id) + "')");
	}

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Picks the page to open for the item start: with a start of 0 the first navigation cue,
	 * otherwise the last one at or before the start (start 60000 with navigations at 0, 30000 and
	 * 90000 picks the 30000 one).
	 */
	public void parseCuePointsAndLoadHtml() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<CuePoint> items = cuePoints.items;
				int index = currentXmlPath.lastIndexOf("/");
				// htmlRootPath becomes the XML's directory, so page cues are resolved next to it.
				htmlRootPath = currentXmlPath.substring(0, index + 1);
				String forwardUrl = null;
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						CuePoint item = items.get(i);
						if ("navigation".equals(item.type)) {
							if (startTime == 0) {
								forwardUrl = item.parameterValue;
								break;
							} else if (item.startTime > startTime) {
								break;
							} else {
								forwardUrl = item.parameterValue;
							}
						}
					}
					if (forwardUrl != null) {
						loadHtmlData(htmlRootPath, forwardUrl);
					}
				}
			}
		});
	}
	
	/**
	 * Opens the first entry with an href, limited to coursewareItemId when one is given: link
	 * entries show HTML only with the player hidden, and video-sync entries load cue points.
	 */
	public void showManifest() {
		if (coursewareCata != null) {
			for (int i = 0; i < coursewareCata.size(); i++) {
				final CoursewareCata cata = coursewareCata.get(i);
				if (!StringUtils.isEmpty(coursewareItemId)&&!coursewareItemId.equals(cata.id)) {
					continue;
				}
				if (!StringUtils.isEmpty(cata.href)) {
					if ("link".equals(cata.assetType)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isOnlyHaveHtml=true;
								findViewById(R.id.relativelayout).setVisibility(View.GONE);
								setTitle(cata.orderLabel + " " + cata.title);
								coursewareItemName = cata.orderLabel + " " + cata.title;
							}
						});
						sco_id = cata.id;
						String path = manifestRootPath + cata.href;
						// sco_id and htmlRootPath are set on the calling thread before loading,
						// while the title change is posted to the UI thread.
						htmlRootPath = path.substring(0, path.lastIndexOf("/")+ 1);
						
						loadHtmlData(manifestRootPath, cata.href);
		
					} else if ("video-sync".equals(cata.assetType)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.relativelayout).setVisibility(View.VISIBLE);
							}
						});
						isOnlyHaveHtml = false;
						loadXMLData(cata.id,manifestRootPath + cata.href,cata.startTime, cata.endTime,cata.orderLabel + " " + cata.title);
					}
					// Stops after the first playable entry; the menu is refreshed only when no
					// entry matched.
					return;
				}
			}
			invalidateOptionsMenu();
		}else{
			closeWaiting();
		}
	}

	/**
	 * Methods of this object are called from page JavaScript on a WebView thread, not the UI
	 * thread.
	 */
	private class WebviewModel {
		@JavascriptInterface
		public void initPlay() {
			closeWaiting();
			// Marks the page ready, which lets showNextCuePoint highlight cues and start loading
			// other pages.
			htmlStatus = 2;
			firstEnterTime= System.currentTimeMillis();
			initAndLoadAudio();
		}
	}


	/**
	 * Shared listener for the init_play, get_catagule, get_cw_content and get_token requests, told
	 * apart by requestId.
	 */
	HttpAsyncRequestListener asyncRequestListener = new HttpAsyncRequestListener() {
		@Override
		public void onRequestSuccess(InputStream input, HttpRequest request,boolean fromCache) {
			if ("init_play".equals(request.requestId)) {
				Map<String, Object> result = JsonUtils.parseMap(input);
				if (result != null&&Boolean.parseBoolean(result.get("success")+"")) {
					Map<String, Object> ctx = (Map<String, Object>) result.get("ctx");
					String coursewareHtmlUrl = ctx.get("coursewareHtmlUrl")+"";
					int index = coursewareHtmlUrl.lastIndexOf("/");
					// Keeps the directory of the HTML URL, so x/y/index.html gives x/y/, and saves
					// it for offline starts.
					manifestRootPath = coursewareHtmlUrl.substring(0,index + 1);
					String hostPath = dirName	+ MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())+ File.separator
							+ MD5Utils.encodeMD5String(coursewareType+ "/"+ coursewareId) + ".txt";
					File file = new File(hostPath);
					FileUtils.copy(new ByteArrayInputStream(manifestRootPath.getBytes()), file);
					loadManifest();
				}
			} else if ("get_catagule".equals(request.requestId)) {
				// Unescapes &amp; first and then escapes every &, so both forms end up as one
				// escape: a&amp;b&c becomes a&amp;b&amp;c.
				String result = StringUtils.decodeUTF8String(input).replaceAll("&amp;", "&").replaceAll("&", "&amp;");
				File file = new File(manifestPath);
				FileUtils.copy(new ByteArrayInputStream(result.getBytes()), file);
				CoursewareCatas catas = ParseCoursewareCata.getCoursewareCata(new ByteArrayInputStream(result.getBytes()));
				coursewareCata = catas.coursewareCata;
                videoAuthInfo = catas.videoAuthInfo;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showManifest();
					}
				});

			} else if ("get_cw_content".equals(request.requestId)) {
				cuePoints = ParseCoursewareCata.parseFLVCoreCuePoints(input);
				parseCuePointsAndLoadHtml();
			} else if (("get_token_" + coursewareId).equals(request.requestId)) {
				Map<String, Object> result = JsonUtils.parseMap(input);
				if (result != null&&Boolean.valueOf(result.get("success")+"")) {
					initAudio(result, null, false);
				}
			} 
		}

		@Override
		public void onRequestFail(int status, HttpResponse response, HttpRequest request) {
			// Any failed request closes the waiting view with one generic message.
			closeWaiting();
			ToastUtils.showToastInUIQueue(HtmlCWActivity.this, R.string.request_data_from_svr_fail);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Starts the upload of remaining records, waits 500 ms to give it a head start, then
			// saves the HTML-only record and finishes.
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
			saveHtmlRecord();	
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Synchronized on connection so that doUnbindService cannot clear tasker between the null
	 * check and loadAudio.
	 */
	private void initAudio(Map<String, Object> result, String flvPath, boolean exists) {
		synchronized (connection) {
			if(tasker!=null){
				String url = null;
				boolean needAuth = false;
				if(exists){
					url = flvPath;
				}else{
					String uid = ""+result.get("uid");
					List<Map<String, Object>> list=(List<Map<String, Object>>) result.get("token");
					// The stream gets token parameters when a token's domain equals an auth domain
					// containing "stream" (the last match wins); otherwise it gets only the s
					// offset.
					if (list != null && list.size() > 0 && videoAuthInfo!=null&&videoAuthInfo.size()>0) {
						for (int i = 0; i < videoAuthInfo.size(); i++) {
							String domainInfo = videoAuthInfo.get(i);
							for (int j = 0; j < list.size(); j++) {
								Map<String, Object> map = list.get(j);
								if (domainInfo.contains("stream")&& domainInfo.equals(map.get("domain"))) {
									String due = "" + map.get("dur");
									String token = "" + map.get("token");
									String base = ""+map.get("base");
									url = flvHtmlPath + "?uid=" + uid+ "&due=" + due + "&base="+base+"&token="+ token+"&s="+currentTime;
									needAuth = true;
								}
							}
						}
					}
					if(!needAuth){
						url = flvHtmlPath+"?s="+currentTime;
					}
				}
				try {
					// Set before loading, so that the first buffering update starts playback.
					needStartAudio = true;
					tasker.loadAudio(url);
				} catch (Exception e) {
					Log.d("HtmlActivity", "file is broken ");
				}		
				closeWaiting();
				// Removes any pending save message before scheduling, so only one save loop runs.
				if(handler.hasMessages(MSG_CAL_LRC))
					handler.removeMessages(MSG_CAL_LRC);
				sendParseLearnRecordsMessage();	
			}
		}
		
	}

	private void doBindService() {
		bindService(new Intent(this, AudioService.class), connection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private void doUnbindService() {
		if (mIsBound) {
			// Replaces the page with an empty document before unbinding.
			webView.loadData("<a></a>", "text/html", "UTF-8");
			synchronized (connection) {
				if(tasker!=null)
					tasker.resetTimer();
				tasker = null;
				unbindService(connection);
				mIsBound = false;
				asynTask.resetAsyncTask();
					// The position is saved in milliseconds, and only when an item with cue points
					// has made progress.
					if(dbHelper!=null&&cuePoints!=null&&lastTime>0){
						dbHelper.savePlayRecord(AccountHolder.account.userid, coursewareId, sco_id, lastTime, coursewareName, coursewareType, moduleUserId,Constants.moduleFlag);		
					}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
		// Stops the save loop, which would otherwise go on rescheduling itself.
		handler.removeMessages(MSG_CAL_LRC);
		if(downloadManager!=null)
			downloadManager.setAllowInitToken(true);
	}

	@SuppressLint("RtlHardcoded")
	public void showDialog() {
		if(dialog == null || !dialog.isShowing() ){
			dialog = new Dialog(HtmlCWActivity.this,
				R.style.Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.activity_videocwplay_dialog);
			dialog.setCanceledOnTouchOutside(false);
			Window win = dialog.getWindow();
			win.setGravity(Gravity.RIGHT);

			WindowManager.LayoutParams wl = win.getAttributes();
			wl.width = getResources().getDisplayMetrics().widthPixels;
			wl.height = WindowManager.LayoutParams.MATCH_PARENT;
			wl.dimAmount = 0.5f;
			ListView listview = (ListView) dialog.findViewById(R.id.activity_video_listview);
			TextView view =(TextView) dialog.findViewById(R.id.activity_dialog_back);
			if(!StringUtils.isEmpty(coursewareName))
				view.setText(coursewareName);
			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					final CoursewareCata cata = coursewareCata.get(position);
					if (cata != null) {
						final String href = cata.href;
						coursewareItemId = cata.id;
						if (href != null) {
							if ("link".equals(cata.assetType)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										isOnlyHaveHtml=true;
										findViewById(R.id.relativelayout).setVisibility(View.GONE);
										sco_id = cata.id;
										// A link entry stops the player's timer and resets the
										// position before loading its page.
										tasker.resetTimer();
										lastTime=0;
										setTitle(cata.orderLabel + " " + cata.title);
										String path = manifestRootPath + cata.href;
										htmlRootPath = path.substring(0, path.lastIndexOf("/")+ 1);
										loadHtmlData(manifestRootPath, cata.href);
									}
								});
							} else if ("video-sync".equals(cata.assetType)) {
								// Stops the save loop before switching; initAudio starts it again
								// once new media loads.
								handler.removeMessages(MSG_CAL_LRC);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										saveHtmlRecord();
										isOnlyHaveHtml = false;
										findViewById(R.id.relativelayout).setVisibility(View.VISIBLE);
										isSelectedItem = true;								
										isInitStartAudio = true;
										// The pick sets the stream start to the entry start in
										// seconds and keeps the record of the old item intact.
										currentTime = (int)(cata.startTime/1000);
										new Thread(new Runnable() {
											@Override
											public void run() {
												// Remaining records of the old item upload on a
												// background thread before the new item loads.
												asynTask.submitSurplusRecord();
												// on the UI thread, where the progress callbacks add to the span lists
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														loadXMLData(cata.id, manifestRootPath + cata.href,cata.startTime, cata.endTime,  cata.orderLabel + " " + cata.title);
													}
												});
											}
										}).start();
									}
								});
								
							}
						}
					}
					dialog.cancel();
				}
			});
			dialog.findViewById(R.id.activity_dialog_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			
			listview.setAdapter(new BaseAdapter() {
				@SuppressLint("InflateParams")
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.v_cw_leaf_list_item, null);
					}
					CheckBox box = (CheckBox) convertView.findViewById(R.id.checkBox1);
					box.setVisibility(View.GONE);
					TextView text1 = (TextView) convertView.findViewById(R.id.text1);
					RelativeLayout descRow = (RelativeLayout) convertView.findViewById(R.id.relativelayout);
					descRow.setVisibility(View.GONE);
					Object item= getItem(position);
					if(item!=null){
						CoursewareCata cata =(CoursewareCata)item;
						// The current item is shown in green, and rows are indented 30 px for each
						// level below 1; "null" labels show as empty.
						if(sco_id.equals(cata.id)){
							text1.setText(Html.fromHtml("<font color=\"@android:color/holo_green_dark\">"+(StringUtils.isEmpty(cata.orderLabel)||"null".equals(cata.orderLabel) ? "" : cata.orderLabel) + "  "
									+ (StringUtils.isEmpty(cata.title)||"null".equals(cata.title) ? "" : cata.title)+"</font>"));
							text1.setPadding((cata.level-1)*30, 0, 0, 0);
						}else{
							text1.setText((StringUtils.isEmpty(cata.orderLabel)||"null".equals(cata.orderLabel) ? "" : cata.orderLabel) + "  "
									+ (StringUtils.isEmpty(cata.title)||"null".equals(cata.title) ? "" : cata.title));
							text1.setPadding((cata.level-1)*30, 0, 0, 0);
						}
						// Rows with an href get a leaf icon and stay non-clickable, so the
						// ListView passes their clicks to onItemClick; rows without an href take
						// the click themselves.
						if (!StringUtils.isEmpty(cata.href)) {
							text1.setCompoundDrawablesWithIntrinsicBounds(null,null, getResources().getDrawable(R.drawable.ic_cw_leaf), null);
							convertView.setClickable(false);
						}else{
							text1.setCompoundDrawablesWithIntrinsicBounds(null,null, null, null);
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
					return coursewareCata.get(position);
				}
				
				@Override
				public int getCount() {
					return coursewareCata.size();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Returns the suffix from the last dot, dot included, or "" for null or no dot; with no '?'
	 * before that dot, a/b.jpg gives .jpg.
	 */
	public String getExtension(String url) {
		String ext = "";// .jpg
		if (url != null) {
			int idx = url.lastIndexOf('.');
			if (idx != -1) {
				int idx2 = url.lastIndexOf('?', idx);
				if (idx2 == -1)
					ext = url.substring(idx);
				else
					ext = url.substring(idx, idx2);
			}
		}
		return ext;
	}
	
	/**
	 * Returns the download task only when it is finished and its file still exists on disk;
	 * otherwise null.
	 */
	public DownloadTask getLocalFileExist(String filePath) {
		
		if(downloadManager==null)
			return null;
		DownloadTask  task = downloadManager.findFile(filePath, AccountHolder.getAccountUserId(), DownloadManager.FLAG_MULTIPLE);
		if(task !=null && task.status ==DownloadManager.STATUS_DOWNLOADED){
			File file = new File(task.file);
			if(file.exists())
				return task;
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reports the time since the page became ready as an event duration under the PlayItem
		// name.
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("courseware_type", "三分屏HTML课件");
		map.put("courseware_name", coursewareName);
		map.put("courseware_item_name", coursewareItemName);
		UmengAnalyticsUtil.eventDuration(this, "PlayItem", map, (int)(System.currentTimeMillis() - firstEnterTime));
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Home does the same as back; any other item opens the catalogue once a manifest has
		// loaded.
		if (item.getItemId()==android.R.id.home) {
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
			saveHtmlRecord();	
			finish();
		}else{
			if (coursewareCata == null) {
				ToastUtils.showToastInUIQueue(this, R.string.no_html_label);
				return super.onOptionsItemSelected(item);
			}
			showDialog();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Makes the save loop save only during playback while the screen is away.
		isScreenLock = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		isScreenLock = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.html_courseware, menu);
		return true;
	}
	
	//计算并保存 在学习栏目中的学习时长,播放时长
	private void saveTimeSpan() {
		if (tasker != null && tasker.getDuration() > 0) {
			asynTask.stopTimeList.add(lastTime /1000);	
			Object[] point = dbHelper.getItemTimeRecord(coursewareId, sco_id,Constants.moduleFlag);
			String localTime="";
			if(point!=null&&!StringUtils.isEmpty(""+point[3])){
				localTime = CaclLearnTime.getTimeSpan(""+point[3], asynTask.startTimeList, asynTask.stopTimeList);
				localTime = CaclLearnTime.getTimeSpan(localTime, learnTimeString);
			}else{
				localTime = CaclLearnTime.getTimeSpan(learnTimeString, asynTask.startTimeList, asynTask.stopTimeList);
			}
			int totalTime = 0;
			// The item length is endTime minus startTime (60000 to 180000 gives 120 s), or the
			// media duration minus the start for an open-ended item.
			if (endTime != -1) {
				totalTime =  (int) (endTime - startTime) / 1000;
			} else if (endTime == -1) {
				totalTime =(int) (tasker.getDuration()/1000) - (int)(startTime/1000);
			}
			dbHelper.saveTimeRecord(AccountHolder.getAccountUserId(), coursewareId, sco_id, localTime,totalTime, lastTime /1000, Constants.moduleFlag);	
		}
	}
	//无音频课件在离开页面时候保存相关记录
	private void saveHtmlRecord() {
		if(isOnlyHaveHtml){
			if(NetworkUtils.checkNetworkState(this) != 0)
				asynTask.asyncOnlyHaveHtmlCourseware(-1, coursewareId, sco_id, firstEnterTime, System.currentTimeMillis());
			else
				dbHelper.saveHtmlReacordStatus(coursewareId, 
						 sco_id, firstEnterTime, System.currentTimeMillis());
		}
	}

}
