/*
 * Shows a paged list of experience modules fetched over HTTP and lets the user apply to join one.
 * Each fetched page is stored in a SparseArray keyed by page number, and the adapter flattens
 * those pages into list positions. Pull-to-refresh loads page 1 from cache and then again from the
 * network, while load-more works out the next page from the current item count. Each row loads its
 * thumbnail asynchronously, and its button runs a check request followed by a join request. The
 * loadingPages set stops a page from being requested twice while a request for it is still
 * running, and refresh() clears that set.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.util.UmengAnalyticsUtil;
import cn.com.fenvabex.jee.android.app.BaseAuthAwareFragmentActivity;
import cn.com.fenvabex.jee.android.app.OnFragmentActivityRefreshListener;
import cn.com.fenvabex.jee.android.crud.CrudListResult;
import cn.com.fenvabex.jee.android.crud.CrudListRowResult;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpAsyncRequestListener;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;
import cn.com.fenvabex.jee.android.widget.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class ExperienceModuleFragment extends Fragment implements OnFragmentActivityRefreshListener{
	public static final String TAG = ExperienceModuleFragment.class.getSimpleName();
	
	public static ExperienceModuleFragment newInstance() {
		return new ExperienceModuleFragment();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the request code used when a row opens ModuleDetailActivity; a RESULT_OK return
		// reloads page 1 from the network rather than from cache.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {	
			updateListData(1, false);
		}
	}
	/**
	 * Shorter side of the screen in pixels, set in onCreateView and used only to size row
	 * thumbnails.
	 */
	private  int displayWidth;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity field is assigned only for this host type, and the rest of the fragment
		// makes its requests and waiting calls through that field.
		if (activity instanceof BaseAuthAwareFragmentActivity) {
			this.activity = (BaseAuthAwareFragmentActivity) activity;
			
			// Registers this fragment's refresh() with the host so the host can trigger a reload
			// of the list.
			this.activity.addRefreshListener(this);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_experience_module, container, false);
		
		lView = (PullToRefreshListView) view.findViewById(R.id.experience_module_list_view);
		 WindowManager windowManager =
		 (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		 Display display = windowManager.getDefaultDisplay();
		  
		 DisplayMetrics metric = new DisplayMetrics();
		 display.getMetrics(metric);
		 // Taking the smaller dimension keeps the thumbnail size the same in either orientation: a
		 // 1080x1920 screen gives 1080 either way round.
		 displayWidth = metric.widthPixels > metric.heightPixels ?
		 metric.heightPixels:metric.widthPixels;
		lView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){

			@Override
			public void onRefresh(boolean fromCache) {
				updateListData(1, fromCache);
			}
			
		});
		
		lView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore(boolean fromCache) {
				if(listAdapter != null) {
					int count = listAdapter.getCount();
					// Assumes every stored page is full. With 20 items and pageCount 10 this gives
					// 20 / 10 + 1 = page 3.
					int page = count / pageCount + 1;
					updateListData(page, fromCache);
				}
			}
		});
		lView.setFastScrollEnabled(false);
		
		
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object data = lView.getItemAtPosition(position);
				if (data instanceof CrudListRowResult) {
					Constants.moduleFlag = 1;//列表页进入详情页
					CrudListRowResult r = (CrudListRowResult) data;
					Intent intent = new Intent(activity,
							ModuleDetailActivity.class);
					// The whole row is passed to the detail screen, and "_exp" marks it as opened
					// from the experience list.
					intent.putExtra("module_info",r);
					intent.putExtra("_exp", true);
					ExperienceModuleFragment.this.startActivityForResult(intent, 101);
				}
			}

		});
		// The same pageCount is used in the request URL and in the adapter's position arithmetic.
		lView.setPageCount(pageCount);
		
		listAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Only keys 1 through results.size() are read, so pages are counted correctly only
				// when they are stored with no gap starting from page 1.
				int count = 0;
				if(results != null) {
					for(int i=0; i<results.size(); i++) {
						CrudListResult r = results.get(i+1);
						if(r != null && r.body != null) {
							count += r.body.size();
						}	
					}
				}
				
				return count;
			}
			@Override
			public Object getItem(int position) {
				// Maps a 0-based position to a page number (position + 1 divided by pageCount,
				// rounded up) and an offset within that page. For example, position 12 with
				// pageCount 10 gives i = 13, page 2 and cPosition 2. Position 9 gives i = 10 with
				// no remainder, so page 1 and cPosition 9.
				int i = position + 1;
				int page = i / pageCount;
				int leftPos = i % pageCount;
				if(leftPos != 0) {
					page += 1;
				}
				if(results != null) {
					CrudListResult r = results.get(page);
					if(r != null && r.body != null) {
						int cPosition = i - 1 - (page - 1) * pageCount;
						// A position past the end of a short or missing page returns null, and
						// getView then leaves the row unfilled.
						if(r.body.size() > cPosition && cPosition >= 0) {
							return r.body.get(cPosition);
						}
					}
				}
				
				return null;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@SuppressLint("InflateParams") @Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = getLayoutInflater(null).inflate(R.layout.module_list_item, null);
				}
				TextView nameView = (TextView)convertView.findViewById(R.id.module_name);
				 TextView desc1View = (TextView)convertView.findViewById(R.id.module_desc1);
				 TextView desc2View = (TextView)convertView.findViewById(R.id.module_desc2);
				ImageView thumbView = (ImageView)convertView.findViewById(R.id.module_thumb);
				final Button btn = (Button) convertView.findViewById(R.id.btn);
				if (thumbView != null) {
					ViewGroup.LayoutParams params = thumbView.getLayoutParams();
					// Thumbnail width is a third of displayWidth and height is two thirds of that
					// width: 1080 gives 360x240.
					params.width = displayWidth/3;
					params.height = (params.width *2)/3;
					thumbView.setLayoutParams(params);
				}
				final Object item = getItem(position);
				if(item != null){
					final CrudListRowResult row = (CrudListRowResult)item;
					 // The click handler reads the module id back from this tag, so the button
					 // does not need to capture the row.
					 btn.setTag(row.id);
					nameView.setText(CrudListResult.getField(row, "name") == null ? null : CrudListResult.getField(row, "name").value);
					 String teacherName = CrudListResult.getField(row, "teacherName").value;
					 // A blank value or the literal text "null" hides the teacher line instead of
					 // showing it.
					 if (StringUtils.isEmpty(teacherName) || "null".equals(teacherName)) {
						 desc1View.setVisibility(View.GONE);
			            } else {
			             desc1View.setVisibility(View.VISIBLE);
			             desc1View.setText(Html.fromHtml("主讲教师:"+"<font color=\"@android:color/holo_orange_dark\">"+teacherName+"</font>"));
			            }
					 String adviceTime = CrudListResult.getField(row, "adviceTime").value;
					 if (StringUtils.isEmpty(adviceTime) || "null".equals(adviceTime)) {
						 desc2View.setVisibility(View.GONE);
			            } else {
			             desc2View.setVisibility(View.VISIBLE);
			             desc2View.setText(Html.fromHtml("建议学时:"+"<font color=\"@android:color/holo_orange_dark\">"+adviceTime+"</font>"));
			            }
					// The thumbnail's tag records which row's image was last requested. A recycled
					// view that still shows this row skips the request, and a view now used for
					// another row starts a new one.
					Object tag = thumbView.getTag();
					if(tag == null || !tag.equals(row.id)){
						thumbView.setTag(row.id);
						final HttpRequest req = Constants.createHttpRequest(getActivity(), "home/my/modules/img/" + row.id, "load_pic_" + row.id);
						req.userid = null;	
						// The ImageView travels with the request so the callback updates the view
						// it was started for, while its tag still holds this row.
						req.putHolder(thumbView);
						// The response stream is decoded later inside runOnUiThread, not in this
						// callback.
						activity.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
							
							@Override
							public void onRequestSuccess(final InputStream in, HttpRequest request, boolean fromCache) {
								
								final ImageView imgView = (ImageView) request.getHolder();
								
								if(imgView != null) {
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Bitmap bitmap = null;
											try {
												// A null stream, or a view now showing another row,
												// leaves the current image in place; a stream that
												// does not decode falls back to the default thumbnail.
												if(in != null && row.id.equals(imgView.getTag())) {
													bitmap = BitmapFactory.decodeStream(in);
													if(bitmap != null) {
														imgView.setImageBitmap(bitmap);
													} else {
														imgView.setImageResource(R.drawable.thumb_module_default);
													}
												}
											} finally {
												if(in != null) {
													try {
														in.close();
													} catch (IOException e) {
													}
												}
											}
											
										}
										
									});
								}
								
							}
							
							@Override
							public void onRequestFail(final int status, HttpResponse response,
									HttpRequest request) {
								final ImageView imgView = (ImageView) request.getHolder();
								if(imgView != null) {
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// A failure only resets the image if the view has not
											// been reused for a different row in the meantime.
											if(row.id.equals(imgView.getTag()))
												imgView.setImageResource(R.drawable.thumb_module_default);
										}
									});
								}
								
							}
						} , false);
					}
					// Joining takes two steps: a checkjoin request, and only if its JSON reports
					// success, a join request for the same module id.
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final Object tag =v.getTag();
							// Each outcome of the two requests calls closeWaiting, including both
							// failure callbacks and a check that does not succeed.
							activity.showWaiting(-1);
							final HttpRequest req =  Constants.createNoCacheHttpRequest(activity, "home/experience/modules/checkjoin/"+tag, "apply_for_experience");
							req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
							activity.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
								
								@Override
								public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {
									Map<String, Object> result = JsonUtils.parseMap(input);
									// Boolean.valueOf of the string form means a missing key
									// ("null") or any text other than "true", in any case, counts
									// as failure.
									if(result != null && Boolean.valueOf("" + result.get("success"))) {
										HttpRequest httpReq =  Constants.createNoCacheHttpRequest(activity, "home/experience/modules/join/"+tag, "join_for_experience");
										httpReq.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
										activity.startAsyncRequest(false, httpReq, new HttpAsyncRequestListener() {
											
											@Override
											public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {
												activity.closeWaiting();
												Map<String, Object> map = JsonUtils.parseMap(input);
												if(map != null && Boolean.valueOf("" + map.get("success"))) {
													// After a successful join the host is told to
													// refresh and an analytics event records the module
													// name; item is the row this view was bound to when
													// the listener was set.
													activity.notifyRefresh();
													ToastUtils.showToastInUIQueue(activity, "申请成功,您可以在已开通模块中学习！");
													CrudListRowResult row = (CrudListRowResult)item;
										            HashMap<String, String> map1 = new HashMap<String, String>();
										            map1.put("module_name", CrudListResult.getField(row, "name").value);
										            UmengAnalyticsUtil.event(getActivity(), "ShenQingTiYan", map1);
										        
												}
											}

											@Override
											public void onRequestFail(int status, HttpResponse response,
													HttpRequest request) {
												// Runs the listener's default failure handling
												// before dismissing the waiting indicator.
												super.onRequestFail(status, response, request);
												activity.closeWaiting();
											}
										} , false);
									} else {
										// The server's errorMsg is shown as a toast when the check
										// request does not report success.
										ToastUtils.showToastInUIQueue(activity, "" + (result != null ? result.get("errorMsg") : null));
										activity.closeWaiting();
									}
								}


								@Override
								public void onRequestFail(int status, HttpResponse response,
										HttpRequest request) {
									activity.closeWaiting();
								}
							} , false);
						}
					});
				}
				
				return convertView;
			}
			
		};
		
		lView.setAdapter(listAdapter);
		
		// The empty view is also set again after each load if it has been cleared.
		lView.setEmptyView(view.findViewById(R.id.empty));
		
		// Starts the first load through the refresh listener as a cache read of page 1; its
		// completion then triggers a network reload.
		lView.onRefresh(true);
		
		return view;
	}
	
	/**
	 * Requests one page of modules and stores it in results. A page that is already in
	 * loadingPages is not requested again.
	 */
	protected void updateListData(final int page, boolean fromCache) {
		activity.showWaiting(-1);
		if(!loadingPages.contains(page)) {
			loadingPages.add(page);
			
			HttpRequest req =  Constants.createHttpRequest(getActivity(), "home/experience/modules/list/"+page+"?pageCount="+pageCount, "elist_module_data");
			// A cache read uses RCP_ALWAYS, and the completion handlers below only start the
			// follow-up network reload of page 1 for that policy.
			req.readCachePolicy = fromCache ? HttpRequest.RCP_ALWAYS : HttpRequest.RCP_LIVE_FAIL;
			activity.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
				
				@Override
				public void onRequestSuccess(final InputStream is, final HttpRequest request, final boolean fromCache) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The page is removed on the UI thread before parsing, so it can be
							// requested again whatever the outcome.
							loadingPages.remove(page);
							CrudListResult r = CrudListResult.getCrudListResultFromStream(is);
							activity.closeWaiting();
							
							if(r != null && r.success) {
								// Loading page 1 discards all stored pages, so a refresh replaces
								// the list instead of adding to it.
								if(page == 1) {
									if(results != null) {
										results = null;
									}
								}
								
								if(results == null) {
									results = new SparseArray<CrudListResult>();
								}
								
								// A page with count 0 is not stored; getCount then skips it, and
								// load-more computes the same page again.
								if(r.count > 0) {
									results.put(page, r);
								}
								
								// The list is told whether this page came from cache, which it
								// passes on to the next load-more call.
								lView.setLoadMoreFromCache(fromCache);
								
								listAdapter.notifyDataSetChanged();
								
							} else {
								listAdapter.notifyDataSetChanged();
								
								// A failed or unparsable response is removed from the cache so a
								// later cache read does not return it again.
								request.removeFromCache();
								
								if(r != null && r.errMsg != null) {
									ToastUtils.showToastInUIQueue(activity, r.errMsg);
								} else {
									ToastUtils.showToastInUIQueue(activity, R.string.request_data_from_svr_fail);
								}
							}
							
							// When a cache file exists, its modification time is shown as the
							// refresh time.
							File f = request.getCacheFile();
							if(f != null) {
								lView.onRefreshComplete(StringUtils.timeString(f.lastModified()));
							} else {
								lView.onRefreshComplete();
							}
							
							if(lView.getEmptyView() == null && view != null) {
								lView.setEmptyView(view.findViewById(R.id.empty));
							}
							
							//读取缓存后重新从网络拉取第一页数据
							if(page == 1 && request.readCachePolicy == HttpRequest.RCP_ALWAYS) {
								// The follow-up call passes fromCache false and so uses
								// RCP_LIVE_FAIL, which does not match this check again and cannot
								// loop. With no network (state 0) only a toast is shown.
								int netState = NetworkUtils.checkNetworkState(activity);
								if(netState == 0) {
									ToastUtils.showToastInUIQueue(activity, R.string.none_network_msg);
								} else {
									activity.showWaiting(-1);
									updateListData(1, false);
								}
							}
						}
					});
					
				}
				
				@Override
				public void onRequestFail(int status, HttpResponse response, final HttpRequest request) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// On failure the waiting indicator and refresh header are still
							// closed, and the page is freed for another attempt.
							loadingPages.remove(page);
							if(activity != null) {
								activity.closeWaiting();
							}
							lView.onRefreshComplete();
							
							if(lView.getEmptyView() == null && view != null) {
								lView.setEmptyView(view.findViewById(R.id.empty));
							}
							
							//读取缓存后重新从网络拉取第一页数据
							if(page == 1 && request.readCachePolicy == HttpRequest.RCP_ALWAYS) {
								int netState = NetworkUtils.checkNetworkState(activity);
								if(netState == 0) {
									ToastUtils.showToastInUIQueue(activity, R.string.none_network_msg);
								} else {
									activity.showWaiting(-1);
									updateListData(1, false);
								}
							}
						}
					});
				}
				
			}, false);
		}
	}
	
	@Override
	public void refresh() {
		// Clearing loadingPages lets page 1 be requested even if an earlier request for it has not
		// returned yet.
		loadingPages.clear();
		if(lView != null) {
			lView.resetLoadedFlag();
			lView.onRefresh(true);
		}
	}
	
	
	public String logTag = TAG;
	
	public BaseAuthAwareFragmentActivity activity;
	
	private View view; 
	
	/**
	 * Page size shared by the list URL and the adapter's position arithmetic. If the server
	 * returns a different number of rows per page, positions will map to the wrong pages.
	 */
	private static int pageCount = 10;
	
	/**
	 * Maps a 1-based page number to that page's result. It is null until the first successful load
	 * and is recreated whenever page 1 loads.
	 */
	private SparseArray<CrudListResult> results = null;
	/**
	 * Pages whose requests are still running; it is added to before a request starts and removed
	 * from in both callbacks.
	 */
	private Set<Integer> loadingPages = new HashSet<Integer>();
	
	private PullToRefreshListView lView = null;
	private BaseAdapter listAdapter = null;

}
