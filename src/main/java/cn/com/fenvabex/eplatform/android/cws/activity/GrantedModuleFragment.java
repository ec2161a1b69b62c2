/*
 * Shows the signed-in user's granted learning modules as a paged pull-to-refresh list, with a bar
 * for resuming the most recent courseware. Pages of pageCount rows are fetched by page number into
 * results. The anonymous adapter flattens those pages into list positions, and loadingPages stops
 * a page from being requested twice at once. toLearnGranted fills the resume bar: from the local
 * learn-record database when the network check returns 0, otherwise from two chained server
 * requests whose newer record is kept in lastLearnRecord. Tapping the bar runs continuePlay, which
 * launches a player from the local record or chains reqGoStartPlay, reqLast_play_time_init and
 * reqLast_play_time before getPlayer starts the player under request code 1.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.model.LearnRecordDBHelper;
import cn.com.fenvabex.eplatform.android.cws.util.UmengAnalyticsUtil;
import cn.com.fenvabex.jee.android.app.BaseAuthAwareFragmentActivity;
import cn.com.fenvabex.jee.android.app.OnFragmentActivityRefreshListener;
import cn.com.fenvabex.jee.android.app.OnUserChangedRefreshListener;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.crud.CrudListResult;
import cn.com.fenvabex.jee.android.crud.CrudListRowResult;
import cn.com.fenvabex.jee.android.crud.NameValueBean;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpAsyncRequestListener;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;
import cn.com.fenvabex.jee.android.widget.PullToRefreshListView;
import cn.com.fenvabex.jee.android.widget.PullToRefreshListView.OnLoadMoreListener;
import cn.com.fenvabex.jee.android.widget.PullToRefreshListView.OnRefreshListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the host activity as a refresh listener, so refresh() can reset paging and
 * reload the list from the network.
 */
public class GrantedModuleFragment extends Fragment implements OnFragmentActivityRefreshListener {
	public static final String TAG = "GrantedModuleFragment";
	
	/**
	 * Set in onAttach only when the host is a BaseAuthAwareFragmentActivity; requests, the waiting
	 * indicator, toasts and UI-thread posts in this class go through it.
	 */
	public BaseAuthAwareFragmentActivity activity;
	
	/**
	 * Rows per server page; it is sent as the pageCount query parameter, and the adapter and
	 * onLoadMore use it to convert between flat positions and page numbers.
	 */
	private static int pageCount=10;
	
	private View view;

	private String leftTimeLabel = null;

	/**
	 * Loaded pages keyed by page number starting at 1; null until the first successful load, and
	 * dropped again whenever page 1 succeeds, so a refresh replaces all later pages.
	 */
	private SparseArray<CrudListResult> results=null;
	
	/**
	 * Page numbers with a request in flight; updateListData skips a page already here, and both of
	 * its callbacks remove the page again.
	 */
	private Set<Integer> loadingPages = new HashSet<Integer> ();
	
	private PullToRefreshListView lView=null;
	
	private BaseAdapter listAdapter=null;
	
	private Button btngolearn;
	
	private TextView tvgoname;
	
	private RelativeLayout relearnLayout;
	
	private LearnRecordDBHelper dbHelper;
	
	private int displayWidth;
	
	/**
	 * Remote last-learn record, set by the normal-module request and possibly replaced by the
	 * experience one; continuePlay falls back to local data when it is null, and reqLast_play_time
	 * reads its fields.
	 */
	private Map<String, Object> lastLearnRecord;
	
	public static GrantedModuleFragment newInstance(){
		return new GrantedModuleFragment();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is used for the module detail screen and for every player; an OK result
		// reloads page 1 from the network, while a cancel only rebuilds the resume bar.
		if(requestCode==1&&resultCode==Activity.RESULT_OK){
			updateListData(1, false);
		}else if(requestCode==1&&resultCode==Activity.RESULT_CANCELED){
			 toLearnGranted();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// For any other host type the activity field stays null and the fragment is not registered
		// for refresh().
		if(activity instanceof BaseAuthAwareFragmentActivity){
			this.activity = (BaseAuthAwareFragmentActivity)activity;
			this.activity.addRefreshListener(this);
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.fragment_granted_module, container, false);
    	 lView = (PullToRefreshListView)view.findViewById(R.id.granted_module_list_view);
    	 btngolearn = (Button)view.findViewById(R.id.btgolearn);
    	 tvgoname = (TextView)view.findViewById(R.id.tvgoname);
    	 relearnLayout = (RelativeLayout)view.findViewById(R.id.rlgolearn);
    	 dbHelper = new LearnRecordDBHelper(activity);
    	 WindowManager windowManager = (WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE);
	     Display display = windowManager.getDefaultDisplay();
	     DisplayMetrics  metric = new DisplayMetrics();
	     display.getMetrics(metric);
	     // Uses the shorter screen side so thumbnail sizes are the same in portrait and landscape;
	     // a 720 by 1280 screen gives 720.
	     displayWidth = (metric.widthPixels>metric.heightPixels)?metric.heightPixels:metric.widthPixels;
    	 
		lView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh(boolean fromCache) {
				// The waiting indicator shown here is closed by the list request's callbacks.
				activity.showWaiting(-1);
				updateListData(1, fromCache);
			      //拉下刷新或者返回此页面时调用
				    toLearnGranted();
			}
		});
		
		lView.setOnLoadMoreListener(new OnLoadMoreListener() {
			
			@Override
			public void onLoadMore(boolean fromCache) {
				//滑到底部自动加载
				if(listAdapter!=null){
					int count=listAdapter.getCount();
					// Next page number comes from the rows already shown: 20 rows give page 3, and
					// 15 rows give page 2, so a short last page is requested again rather than
					// skipped.
					int page=count/pageCount+1;
					activity.showWaiting(-1);
					updateListData(page, fromCache);
				}
				
			}
		});
		lView.setFastScrollEnabled(false);
		lView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object data=lView.getItemAtPosition(position);
				
				if(data instanceof CrudListRowResult){
					
					CrudListRowResult r=(CrudListRowResult)data;
					boolean informalUser = CrudListResult.getField(r, "informalUser").getBool();
					Intent intent = new Intent(activity, ModuleDetailActivity.class);
					
					// Rows with informalUser set open the detail screen in experience mode, marked
					// by both the _exp extra and the shared Constants.moduleFlag of 1; other rows
					// reset the flag to 0.
					if (informalUser == true){
						Constants.moduleFlag = 1;
						intent.putExtra("_exp", true);
					}else{
						Constants.moduleFlag = 0;
					}
					
					intent.putExtra("module_info", r);
					
					//友盟统计
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("module_name", CrudListResult.getField(r, "moduleName").value);
					UmengAnalyticsUtil.event(getActivity(), "YiKaiTong", map);
					
					// Started with request code 1, so onActivityResult reloads the list or the
					// resume bar when the detail screen closes.
					startActivityForResult(intent,1);
	
				}
			}
		});
		lView.setPageCount(pageCount);
		listAdapter = new BaseAdapter() {
			
			@Override
			public int getCount() {
				// Sums the body sizes of keys 1 through results.size(), so the count matches only
				// while stored pages run consecutively from 1.
				int count=0;
				if(results!=null){
					for(int i=0;i<results.size();i++){
						CrudListResult r=results.get(i+1);
						if(r!=null&&r.body!=null){
							count+=r.body.size();
						}
					}
				}
				return count;
			}
			
			@Override
			public Object getItem(int position) {
				// Maps a flat position to a page and an offset using the 1-based i: position 9
				// gives i 10, page 1, offset 9; position 12 gives i 13, page 2, offset 2. It
				// returns null for a missing page or for an offset past that page's body.
				int i=position+1;
				int page=(i)/pageCount;
				if(i%pageCount!=0)
					page=page+1;
				if(results!=null){
					CrudListResult r=results.get(page);
					if(r!=null&&r.body!=null){
						int offset=i-1-(page-1)*pageCount;
						if(r.body.size()>offset&&offset>=0){
							return r.body.get(offset);
						}
					}
				}
				return null;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null){
					// Recycled rows keep their old contents, so the button, size, texts and tag
					// below are set again on every bind, not only after inflation.
					convertView=getLayoutInflater(null).inflate(R.layout.module_list_item, null);
				}
				TextView nameView=(TextView)convertView.findViewById(R.id.module_name);
				TextView desc1View=(TextView)convertView.findViewById(R.id.module_desc1);
				TextView desc2View=(TextView)convertView.findViewById(R.id.module_desc2);
				Button btn=(Button)convertView.findViewById(R.id.btn);
				btn.setVisibility(View.GONE);
				ImageView thumbView=(ImageView)convertView.findViewById(R.id.module_thumb);
				if(thumbView!=null){
					android.view.ViewGroup.LayoutParams params = thumbView.getLayoutParams();
					// The thumbnail is a third of the shorter screen side at a 3:2 ratio, so 720
					// gives 240 by 160.
					params.width = displayWidth / 3;
					params.height = params.width * 2 / 3;
					thumbView.setLayoutParams(params);
				}
				Object item=getItem(position);
				if(item!=null){
					final CrudListRowResult row=(CrudListRowResult)item;
					nameView.setText(CrudListResult.getField(row, "moduleName")==null?null:CrudListResult.getField(row, "moduleName").value);
					// The label string is looked up once and reused for every later row.
					if(leftTimeLabel==null){
						leftTimeLabel = getString(R.string.module_left_time_label);
					}
					String authType = CrudListResult.getField(row, "authSourceAlias")==null?null:CrudListResult.getField(row, "authSourceAlias").value;
					NameValueBean nvb = CrudListResult.getField(row,"informalUser");
					// Rows with no informalUser field, or with it false, show the authSourceAlias
					// text as HTML; rows with it true show the orange experience marker instead.
					if(nvb == null){
						desc1View.setText(Html.fromHtml(authType));
					}else{
						if(nvb.getBool()==true){
							desc1View.setText(Html.fromHtml("<font color=\"@android:color/holo_orange_dark\">"+"体验"+"</font>"));
						}else{
							desc1View.setText(Html.fromHtml(authType));
						}
					}
					// A missing leftTime field makes the concatenation show the text null after
					// the label.
					desc2View.setText(Html.fromHtml(leftTimeLabel+":<font color=\"@android:color/holo_orange_dark\">"+(CrudListResult.getField(row, "leftTime")==null?null:CrudListResult.getField(row, "leftTime").value) + "</font>"));
					Object tag=thumbView.getTag();
					// The tag holds the row id this view last requested an image for, so rebinding
					// the same row does not fetch again, while a view recycled for another row
					// gets a new tag before its request starts.
					if(tag==null||!tag.equals(row.id)){
						thumbView.setTag(row.id);
						String s=CrudListResult.getField(row, "moduleId")==null?null:CrudListResult.getField(row, "moduleId").value;
						HttpRequest req=Constants.createHttpRequest(getActivity(), "home/my/modules/img/"+s, "load_pic_"+s);
						req.userid=null;//图片请求不绑定用户
						// The ImageView rides along with the request and is read back in the
						// callbacks, so the bitmap lands on the view that asked for it while its
						// tag still holds this row.
						req.putHolder(thumbView);
						activity.startAsyncRequest(false,req, new HttpAsyncRequestListener(){

							@Override
							public void onRequestFail(int status,
									HttpResponse response, HttpRequest request) {
								final ImageView imgView=(ImageView)request.getHolder();
								if(imgView!=null){
									activity.runOnUiThread(new Runnable(){
										@Override
										public void run() {
											// Leaves the image alone when the view has since been
											// rebound to a different row.
											if(row.id.equals(imgView.getTag()))
												imgView.setImageResource(R.drawable.thumb_module_default);
										}
									});
								}
							}

							@Override
							public void onRequestSuccess(
									final InputStream in, HttpRequest request,
									boolean fromCache) {
								final ImageView imgView=(ImageView)request.getHolder();
								if(imgView!=null){
									activity.runOnUiThread(new Runnable(){
										@Override
										public void run() {
											try{
												// Decoding and the tag check run on the UI thread;
												// the finally block closes the stream even when the
												// view no longer matches and nothing is decoded.
												if(in!=null&&row.id.equals(imgView.getTag())){
													Bitmap bitmap= BitmapFactory.decodeStream(in);
										            if(bitmap!=null){
										            	imgView.setImageBitmap(bitmap);
										            }else{
										            	imgView.setImageResource(R.drawable.thumb_module_default);
										            }
												}
											}finally{
												try {
													in.close();
												} catch (IOException e) {
												}
											}
										}
									});
								}
							}
							
						}, false);
					}
				}
				return convertView;
			}
		};
		lView.setAdapter(listAdapter);
		// Shows the waiting indicator; the callback given to logoutOldUser starts a cache-first
		// pull refresh.
		activity.showWaiting(-1);
		activity.logoutOldUser(new OnUserChangedRefreshListener(){
			@Override
			public void userChanged() {
				lView.onRefresh(true);
			}
		});
		return view;
	}
	
	//取出最新学习记录并显示、设置成点击事件 
	public void toLearnGranted(){
		// A network state of 0 is handled as offline. The bar then comes only from the local
		// learn-record database for the current account, and nothing changes when no account is
		// held.
		if (NetworkUtils.checkNetworkState(activity) == 0){
			if(AccountHolder.account!=null){
				final Object[] record = dbHelper.latestUpdateTime(AccountHolder.account.userid);
				if(record == null){//本地数据库为空
					relearnLayout.setVisibility(View.GONE);
				}else{
					relearnLayout.setVisibility(View.VISIBLE);
					// Index 3 of the local record is shown as the name, and the button later
					// parses index 4 as the id passed to continuePlay.
					tvgoname.setText(""+record[3]);
					// 当前登录用户下最新学习记录（coursewareId）
					System.out.println("record :"+record.toString());
					btngolearn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							continuePlay(Long.valueOf(""+String.valueOf(record[4])));
						}
					});
				}
			}
		}else{  //网络可用
			// Online, the normal-module record is fetched first, and its success callback always
			// calls toLearnExperience, so the two records are compared in that order.
			HttpRequest req = Constants.createHttpRequest(getActivity(), "home/my/modules/js/normal", "js_normal_data");
			req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
			activity.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
				@Override
				public void onRequestSuccess(final InputStream is,
						HttpRequest request, boolean fromCache) {
					activity.runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							Map<String, Object> m = JsonUtils.parseMap(is);
							if(m!=null&&Boolean.valueOf(""+m.get("success"))){
								// When the response is not successful, lastLearnRecord keeps
								// whatever value an earlier call left.
								lastLearnRecord = (Map<String, Object>)m.get("lastLearn");
							}
							toLearnExperience();
						}
					});
				}
				@Override
				public void onRequestFail(int status, HttpResponse response,
						HttpRequest request) {
					// On failure the bar is hidden and the experience request is never made.
					if(activity!=null)
						activity.closeWaiting();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							relearnLayout.setVisibility(View.GONE);
						}
					});
				}
			}, false);
		}
		
	}
	
	//取出体验专区最新学习记录并显示、设置成点击事件  
	public void toLearnExperience(){
		// Called only from toLearnGranted's online success callback, so lastLearnRecord already
		// holds the normal-module result or an older value.
		HttpRequest req = Constants.createHttpRequest(getActivity(), "home/my/modules/js/experience", "js_experience_data");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		activity.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(final InputStream is,
					HttpRequest request, boolean fromCache) {
				activity.runOnUiThread(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						Map<String, Object> m = JsonUtils.parseMap(is);
						if(m!=null&&Boolean.valueOf(""+m.get("success"))){
							Map<String, Object> record=(Map<String, Object>)m.get("lastLearn");
							//普通模块与体验专区的学习记录比较
							if(record != null){
								// When both records exist, the larger lastLearnTime wins and equal
								// times pick the experience record; a normal time of 1000 against
								// an experience time of 2000 keeps the experience record.
								if ( lastLearnRecord == null ){
									lastLearnRecord = record;
								}else{
									//比较时间 取最近一次学习记录（coursewareId）
									long time1 = Long.valueOf(""+String.valueOf(lastLearnRecord.get("lastLearnTime")));
									long time2 = Long.valueOf(""+record.get("lastLearnTime"));
									lastLearnRecord = time1 > time2 ? lastLearnRecord : record;
								}
								relearnLayout.setVisibility(View.VISIBLE);
								final String coursewareName = String.valueOf(lastLearnRecord.get("coursewareName"));
								final long coursewareId = Long.parseLong(String.valueOf(lastLearnRecord.get("coursewareId")));
								tvgoname.setText(""+coursewareName);
								//访问继续上次学习资源 单击事件   
								btngolearn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										continuePlay(coursewareId);
									}
								});
								// Returning here skips the fallback below, which handles only an
								// unsuccessful response or a missing lastLearn.
								return;
							}
						}
						//无学习记录时隐藏
						if ( lastLearnRecord == null){
							relearnLayout.setVisibility(View.GONE);
						}else{  //显示普通模块的最新学习记录
							relearnLayout.setVisibility(View.VISIBLE);
							final String coursewareName = String.valueOf(lastLearnRecord.get("coursewareName"));
							final long coursewareId = Long.parseLong(String.valueOf(lastLearnRecord.get("coursewareId")));
							tvgoname.setText(""+coursewareName);
							btngolearn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									continuePlay(coursewareId);
								}
							});
						}
						
					}
				});
			}
			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				if(activity!=null)
					activity.closeWaiting();
				//请求失败时使用已取得的学习记录
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//无学习记录时隐藏
						if ( lastLearnRecord == null){
							relearnLayout.setVisibility(View.GONE);
						}else{  //显示普通模块的最新学习记录
							relearnLayout.setVisibility(View.VISIBLE);
							final String coursewareName = String.valueOf(lastLearnRecord.get("coursewareName"));
							final long coursewareId = Long.parseLong(String.valueOf(lastLearnRecord.get("coursewareId")));
							tvgoname.setText(""+coursewareName);
							//访问继续上次学习资源 单击事件   
							btngolearn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									continuePlay(coursewareId);
								}
							});
						}
					}
				});
			}
		}, false);
	}
	
	private void continuePlay(long coursewareId){
		// Local data is used when the check reports offline or no remote record is kept. The
		// record for the account is read at indexes 6, 2, 1, 7 and 3 for type, progress, node,
		// module user and name, while coursewareId comes from the caller.
		if(NetworkUtils.checkNetworkState(activity) == 0 || lastLearnRecord == null){
			// 网络异常或无远程记录 根据当前登录用户下最新学习记录（coursewareId）返回相应未完成的资源
			Object[] record = dbHelper.latestUpdateTime(AccountHolder.account.userid);
			if(record!=null){
				int type = Integer.valueOf(""+record[6]);
				int suspendData = Integer.valueOf(""+record[2]);
				String exitNodeId = ""+record[1];
				long moduleUserId = Long.valueOf(""+record[7]);
				String coursewareName = ""+record[3];
				getPlayer(type, suspendData, exitNodeId, moduleUserId, coursewareId, coursewareName,null);
			}
		}else {
			//检查网络正常 正常playtime请求
			reqGoStartPlay(coursewareId);
		}
	}
	
	public void reqGoStartPlay(final long coursewareId){
		// The state is checked again even when called from continuePlay's online branch, so going
		// offline in between shows a toast instead of sending a request.
		if (NetworkUtils.checkNetworkState(activity) == 0) {
			ToastUtils.showToastInUIQueue(activity, R.string.none_network_msg);
		}else {
			// From this response only ctx.coursewareType is read; it is parsed to an int and
			// passed on to the init request.
			String url = "home/couresware/play/json/"+coursewareId+"?credit=true";
			HttpRequest req = Constants.createNoCacheHttpRequest(activity, url, "granted_init_play_fragment_"+coursewareId);
			req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
			activity.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onRequestSuccess(final InputStream is,final HttpRequest request, boolean fromCache) {
					// Here the stream is parsed on the callback thread before posting to the UI
					// thread, unlike the other handlers in this class.
					final Map<String, Object> m = JsonUtils.parseMap(is);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (m != null && Boolean.valueOf(""+String.valueOf(m.get("success")))) {
								Map<String, Object> context = ((Map<String, Object>)m.get("ctx"));
								String type = String.valueOf(context.get("coursewareType"));
								reqLast_play_time_init(Integer.valueOf(type), coursewareId);
							}else {
								ToastUtils.showToastInUIQueue(activity,R.string.request_data_from_svr_fail);
							}
						}
					});
				}
				@Override
				public void onRequestFail(int status, HttpResponse response, HttpRequest request) {
					// Only a 403 status shows a message; other failures end without one.
					if(response.getStatusLine().getStatusCode()==HttpStatus.SC_FORBIDDEN){
						ToastUtils.showToastInUIQueue(activity, "您没有权限访问该模块！");
					}
				}
			}, false);
		}
	}	
	
	//调用init接口
	public void reqLast_play_time_init(final int type,final long coursewareId){
		// record.exitNodeId in the response names the node to resume. A successful response
		// without it ends the chain with no message, and an unsuccessful one is reported as a
		// permission error.
		HttpRequest req = Constants.createNoCacheHttpRequest(activity, "home/couresware/runtime/record/init", "init_normal_data");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		activity.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(final InputStream is,
					HttpRequest request, boolean fromCache) {
				activity.runOnUiThread(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						Map<String, Object> m = JsonUtils.parseMap(is);
						if(m!=null&&Boolean.valueOf(""+m.get("success"))){
							Map<String, Object> record=(Map<String, Object>)m.get("record");
							if(record!=null&&record.containsKey("exitNodeId")){
								String exitNodeId=String.valueOf(record.get("exitNodeId"));
								reqLast_play_time(type, exitNodeId, coursewareId);
							}
						}else{
							ToastUtils.showToastInUIQueue(activity,"您没有权限访问该模块！");
						}
					}
				});
			}
			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_FORBIDDEN){
					ToastUtils.showToastInUIQueue(activity, "您没有权限访问该模块！");
				}
			}
		}, false);
	}
	
	public void reqLast_play_time(final int type,final String exitNodeId,final long coursewareId){
		// Reads module user id, name and node name from lastLearnRecord before the request, so
		// this method needs that field set, which continuePlay checks before the chain starts.
		final long moduleUserId = Long.valueOf(""+lastLearnRecord.get("moduleUserId"));
		final String coursewareName = ""+lastLearnRecord.get("coursewareName");
		final String itemName = ""+lastLearnRecord.get("exitNodeName");
		String url = "home/couresware/runtime/node/record/init?_node="+exitNodeId+"&credit=true";
		HttpRequest req = Constants.createNoCacheHttpRequest(getActivity(), url, "initlast_play_time");
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		activity.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(final InputStream is,
					HttpRequest request, boolean fromCache) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int suspendData = 0;
						long updateTime = 0;
						try {
							JSONObject jsonObject = new JSONObject(StringUtils.decodeUTF8String(is));
							if (jsonObject != null&&jsonObject.getBoolean("success")) {
								JSONObject obj;
								String str = jsonObject.getString("suspendData");
								obj = new JSONObject(str);
								if(obj.has("lastTime")){
									// lastTime inside the suspendData JSON string is in seconds
									// and is turned into milliseconds, so 12.5 becomes 12500. A
									// JSON error leaves whatever was set before it, starting from
									// 0.
									suspendData = (int) (obj.getDouble("lastTime")*1000);
								}
								JSONObject jsonObj = null;
								jsonObj = jsonObject.getJSONObject("record");
								if(jsonObj!=null){
									updateTime = jsonObj.getLong("lastAccessTime");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//与本地比较时间 根据时间取最新值        suspendData(毫秒)
						Object[] record = dbHelper.latestUpdateTime(AccountHolder.account.userid,coursewareId);
						if(record != null){
							long localTime = Long.valueOf(""+record[4]);
							int time = Integer.valueOf(""+record[2]);
							if(localTime>updateTime){
								getPlayer(type,time,""+record[1],moduleUserId , coursewareId, coursewareName,null);
							}else{
								getPlayer(type, suspendData, exitNodeId, moduleUserId, coursewareId, coursewareName,null);
							}
						}else{
							getPlayer(type, suspendData, exitNodeId, moduleUserId, coursewareId, coursewareName,null);
						}
					}
				});
			}
			
			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				//无进度情况下
				getPlayer(type, 0, exitNodeId, moduleUserId, coursewareId, coursewareName, itemName);
			}
		}, false);
	}
	
	private void getPlayer(int type,int suspendData,String exitNodeId,long moduleUserId,long coursewareId,String coursewareName,String itemName){
		// Resets the shared moduleFlag to 0 and launches a player with request code 1 only for
		// types 1 to 3; types 4, 5 and any other value start nothing.
		Constants.moduleFlag = 0;
		switch (type) {
		case 1:// flash
			Intent intent = new Intent(getActivity(), FlashCWActivity.class);// 启动FLASH播放界面
			intent.putExtra("module_user_id", moduleUserId);
			intent.putExtra("courseware_id", coursewareId);
			intent.putExtra("courseware_type", type);
			intent.putExtra("courseware_item_id", exitNodeId);
			intent.putExtra("courseware_item_name", itemName);
			intent.putExtra("courseware_name", coursewareName);
			intent.putExtra("last_play_time", suspendData);
			startActivityForResult(intent, 1);
			break;
		case 2:// html
			Intent intent1 = new Intent(getActivity(), HtmlCWActivity.class);// 启动HTML播放界面
			intent1.putExtra("module_user_id", moduleUserId);
			intent1.putExtra("courseware_id", coursewareId);
			intent1.putExtra("courseware_type", type);
			intent1.putExtra("courseware_item_id", exitNodeId);
			intent1.putExtra("courseware_item_name", itemName);
			intent1.putExtra("courseware_name", coursewareName);
			intent1.putExtra("last_play_time", suspendData);
			startActivityForResult(intent1, 1);
			break;
		case 3:// video
			// The video player gets the node under courseware_manifest_item and receives no item
			// id or item name extras.
			Intent intent2 = new Intent(getActivity(), VideoCWPlayerActivity.class);// 启动MP4播放界面
			intent2.putExtra("module_user_id", moduleUserId);
			intent2.putExtra("courseware_id", coursewareId);
			intent2.putExtra("courseware_type", type);
			intent2.putExtra("courseware_name", coursewareName);
			intent2.putExtra("last_play_time", suspendData);
			intent2.putExtra("courseware_manifest_item", exitNodeId);
			startActivityForResult(intent2, 1);
			break;
		case 4:
		case 5:
			break;
		default:
			System.out.println("type===="+type);
			break;
		}
	}
	
	protected void updateListData(final int page, boolean fromCache){
		// Drops a second request for a page already in flight; refresh() clears this set, so its
		// forced reload is not blocked.
		if(loadingPages.contains(page)){
			return;
		}else{
			loadingPages.add(page);
		}
		
		HttpRequest req = Constants.createHttpRequest(getActivity(), "home/my/modules/list/"+page+"?pageCount="+pageCount, "mlist_module_data");
		// 1: 先读缓存, 2: 不读缓存
		req.readCachePolicy = fromCache?HttpRequest.RCP_ALWAYS:HttpRequest.RCP_LIVE_FAIL;
		activity.startAsyncRequest(false, req,new HttpAsyncRequestListener() {
					@Override
					public void onRequestFail(int status,
							HttpResponse response, final HttpRequest request) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Released before the live retry below, which would otherwise be
								// skipped as already loading.
								loadingPages.remove(page);
								if(activity!=null)
									activity.closeWaiting();
								// 收起刷新动作
								lView.onRefreshComplete();
								// The empty view is attached only after the first response, so the
								// placeholder does not appear before any data has arrived.
								if (lView.getEmptyView() == null&&view!=null) {
									lView.setEmptyView(view.findViewById(R.id.empty));
								}
								// A cached page 1 that failed is retried live once, as in the
								// success path; when offline a toast is shown instead.
								if (page == 1&& request.readCachePolicy == HttpRequest.RCP_ALWAYS) {
									if (NetworkUtils.checkNetworkState(activity) == 0) {
										ToastUtils.showToastInUIQueue(activity,R.string.none_network_msg);
									} else {
										activity.showWaiting(-1);
										updateListData(1, false);
									}
								}
							}
						});
					}

					@Override
					public void onRequestSuccess(final InputStream is,
							final HttpRequest request,
							final boolean fromCache) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingPages.remove(page);
								final CrudListResult r = CrudListResult.getCrudListResultFromStream(is);
								activity.closeWaiting();
								if (r != null && r.success) {
									
									// A successful page 1 discards all stored pages, so after a
									// refresh later pages are fetched again by scrolling.
									if(page==1&&results!=null){
										results=null;
									}
									
									if(results==null){
										results=new SparseArray<CrudListResult>();
									}
									// A page with no rows is not stored, so getCount and getItem
									// never see an empty page.
									if(r.count>0){
										results.put(page, r);
									}
									// Passes on to the list whether this page came from cache.
									lView.setLoadMoreFromCache(fromCache);
									listAdapter.notifyDataSetChanged();
								} else {
								    listAdapter.notifyDataSetChanged();
									// The cached copy of this request is removed, so a later
									// cache-first read does not serve the failed result again.
									request.removeFromCache();
									if(r != null && r.errMsg != null){
										ToastUtils.showToastInUIQueue(activity, r.errMsg);
									}else{
										ToastUtils.showToastInUIQueue(activity,R.string.request_data_from_svr_fail);
									}
								}
								// The refresh header shows the cache file's modification time when
								// the request has a cache file.
								File f = request.getCacheFile();
								if (f != null) {
									lView.onRefreshComplete(StringUtils.timeString(f.lastModified()));
								} else {
									lView.onRefreshComplete();
								}
								if (lView.getEmptyView() == null&&view!=null) {
									lView.setEmptyView(view.findViewById(R.id.empty));
								}
								// A page 1 that was served from cache (RCP_ALWAYS) is followed by a
								// network reload (RCP_LIVE_FAIL). That reload does not match this
								// condition, so it does not start another one.
								if (page == 1&& request.readCachePolicy == HttpRequest.RCP_ALWAYS) {
									if (NetworkUtils.checkNetworkState(activity) == 0) {
										ToastUtils.showToastInUIQueue(activity,R.string.none_network_msg);
									}else{
										activity.showWaiting(-1);
										updateListData(1,false);
									}
								}
							}
						});
					}
				}, false
		);
	}
	
	@SuppressLint("SimpleDateFormat")
	private boolean isAuthTimeEnd(String authEndTime) {
		boolean isEnd = false;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			long l = System.currentTimeMillis();
			Date d = sdf.parse(authEndTime);
			String curDate = sdf.format(new Date(l));
			isEnd = d.before(sdf.parse(curDate));
		}catch(ParseException e){
			e.printStackTrace();
		}
		return isEnd;
	}

	@Override
	public void refresh() {
		// Clears in-flight pages first so the forced reload of page 1 is not skipped, then resets
		// the list's loaded state and starts a network refresh.
		loadingPages.clear();
		if(lView!=null){
			lView.resetLoadedFlag();
			lView.onRefresh(false);
		}
	}
}
