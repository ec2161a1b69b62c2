/*
 * Uploads locally stored learning progress for a courseware to the server, then deletes or flags
 * the local rows once the server accepts them. asyncTask records which courseware and item are
 * being studied and starts a timer. Every five minutes, while a network is available, the timer
 * reads the pending SCO record and the pending time record from LearnRecordDBHelper and passes
 * them to asyncRecord and submitCompleteStatus. Each upload first requests the courseware's play
 * context, then posts key/value saves to one save endpoint, feeding the sequenceToken from each
 * accepted save into the _token of the next. resetAsyncTask stops the timer, and
 * submitSurplusRecord pushes whatever is still pending on demand.
 */
package cn.com.fenvabex.eplatform.android.cws.util;

import android.content.Context;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.model.LearnRecordDBHelper;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpAsyncRequestListener;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskUtil {
	/**
	 * Upper bound applied to the duration read from a SCO record before it is posted as
	 * session.time; 3*60*60 evaluates to 10800.
	 */
	private final int MAX_SYNTIME = 3*60*60;
	
	private Timer timer;
	/**
	 * 300000 milliseconds. It is the timer's delay and period, so the first sync runs five minutes
	 * after start, and it also caps the elapsed time reported by asyncOnlyHaveHtmlCourseware.
	 */
	private final static int SYNCHRONIZATION_TIME = 5*60*1000;
	 
	private LearnRecordDBHelper dbHelper;
	Context ctx;
	/**
	 * Set by asyncTask, then overwritten by asyncRecord and submitCompleteStatus from the record
	 * they upload, so the timer's next query uses whichever value was written last.
	 */
	private long coursewareId;
	private String itemId;

	public ArrayList<Integer> startTimeList = new ArrayList<Integer>();
	public ArrayList<Integer> stopTimeList = new ArrayList<Integer>();
	
	public AsyncTaskUtil(Context ctx){
		this.ctx = ctx;
		dbHelper = new LearnRecordDBHelper(ctx);
	}
	
	/**
	 * Creates the timer only when none exists, so repeated asyncTask calls just update the
	 * courseware and item fields that the running task reads on each tick.
	 */
	private void startTimer() {

		if (null == timer) {

			TimerTask task = new TimerTask() {

				@Override

				public void run() {
					// A network state of 0 is treated as offline and the tick does nothing; the
					// pending rows stay in the database for the next tick.
					if (NetworkUtils.checkNetworkState(ctx) != 0) {
						// Both queries read the fields current at tick time, not the values from
						// when the timer was scheduled.
						asyncRecord(dbHelper.listNotSyncScoRecord(AccountHolder.account.userid, coursewareId, itemId));
						submitCompleteStatus(dbHelper.listNotSyncTimeRecord(AccountHolder.account.userid, coursewareId, itemId), false);
					}
				}

			};
			timer = new Timer();
			timer.schedule(task, SYNCHRONIZATION_TIME, SYNCHRONIZATION_TIME);

		}

	}
	
	public void asyncTask(long coursewareId, String itemId){
		this.coursewareId = coursewareId;
		this.itemId = itemId;
		startTimer();
	}
	
	/**
	 * Cancels and clears the timer so that a later asyncTask creates a new one; a cancelled
	 * java.util.Timer cannot accept new tasks.
	 */
	public void resetAsyncTask(){
		if(timer!= null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * Expects record[0] to be the Integer row id, record[1] the courseware id, record[3] the
	 * Integer duration and record[5] the SCO id. Nothing is posted unless the play-context request
	 * reports success.
	 */
	public void asyncRecord(final Object[] record){
		if(record != null && record.length>0){
			coursewareId = Long.valueOf("" + record[1]);
			String requestUrl = "home/couresware/play/json/" + record[1]+ "?credit=true";
			HttpRequest request = Constants.createNoCacheHttpRequest(ctx, requestUrl, "play_ctx_record");
			request.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
			request.syncRequest(false, new HttpAsyncRequestListener() {
				@Override
				public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {
					JsonUtils.JeeJsonObj result = JsonUtils.parseObject(JsonUtils.JeeJsonObj.class, input, false);
					if (result != null && result.success) {
						int token = 0;
						int rid = (Integer) record[0];
						int dur = (Integer) record[3];
						String sco = (String) record[5];
						boolean success = false;
						// A zero or negative duration posts no session.time and leaves success
						// false, so the row is not marked synced.
						if(dur > 0) {
							if(dur > MAX_SYNTIME) {
								dur = MAX_SYNTIME;
							}
							HttpRequest r = Constants.createNoCacheHttpRequest(ctx, "home/couresware/runtime/record/save", "save_record");
							r.setPostData("_token", token);
							r.setPostData("_act", "sco");
							r.setPostData("_sco", sco);
							r.setPostData("_key", "session.time");
							r.setPostData("_value", dur);
							// With true, the post's response body is returned as a stream; a null
							// stream leaves success false.
							InputStream in = r.syncRequest(true);
							if(in != null) {
								Map<?, ?> response = JsonUtils.parseMap(in);
								System.out.println("response :"+response);
								// The success flag is read through its string form, so only a
								// value that prints as "true", in any case, counts.
								if(response != null && Boolean.valueOf("" + response.get("success"))) {
									success = true;
									Object sequenceToken = response.get("sequenceToken");
									if(sequenceToken != null) {
										// The returned sequenceToken becomes the _token of every
										// following save in this upload.
										token = Integer.parseInt("" + sequenceToken + "");
									}
								}
							}else{
								System.out.println("InputStream == null");
							}
						}
						//提交客观题完成状态
						ArrayList<Object[]> objIds = dbHelper.listObjectiveComplete(coursewareId,AccountHolder.getAccountUserId(),sco);
						if(objIds != null && objIds.size()>0){
							for(int i=0;i<objIds.size();i++){
								Object[] obj = objIds.get(i);
								HttpRequest req = Constants.createNoCacheHttpRequest(ctx, "home/couresware/runtime/record/save", "save_record");
								req.setPostData("_token", token);
								req.setPostData("_act", "obj");
								req.setPostData("_obj", "" + obj[1]);
								req.setPostData("_key", "master.status");
								req.setPostData("_value", 1);
								
								InputStream in = req.syncRequest(true);
								
								if(in != null) {
									Map<?, ?> response = JsonUtils.parseMap(in);
									if(response != null && Boolean.valueOf("" + response.get("success"))) {
										Object sequenceToken = response.get("sequenceToken");
										if(sequenceToken != null) {
											token = Integer.parseInt("" + sequenceToken + "");
											// A local objective row is deleted only when its save
											// succeeds and returns a sequenceToken; failed rows
											// stay for a later sync.
											dbHelper.delObjectiveRecord(Integer.valueOf("" + obj[0]));
										}
									}
								}
							}
						}
						// Only the session.time save decides whether the SCO row is flagged as
						// synced; the objective saves do not affect it.
						if(success) {
							dbHelper.updateScoHasSync(rid);
						}	
					}	
				}
				@Override
				public void onRequestFail(int status, HttpResponse response,
						HttpRequest request) {
					System.out.println("status :"+status +"----"+response);
				}
			});
		}
	}
	
	/**
	 * Expects record[0] to be the row id, record[1] the courseware id, record[2] the item id,
	 * record[3] the watched spans as "start-end/...", record[4] the total time and record[5] the
	 * last play position. With hasWebRecord true, it first merges in the spans the server already
	 * holds for the item.
	 */
	public void submitCompleteStatus(Object[] record,boolean hasWebRecord){
		if(record != null && record.length > 0){
			int token = 0;
			int id = Integer.valueOf(""+record[0]);
			// This local itemId hides the field of the same name, so the field set by asyncTask is
			// left unchanged here.
			String itemId = "" + record[2];
			String timeSpan = "" + record[3];
			int lastPlayTime =Integer.valueOf(""+record[5]);
			int totalTime = Integer.valueOf(""+record[4]);
			
			boolean success = false;
			if (hasWebRecord == true) {
				
				coursewareId = Long.valueOf("" + record[1]);
				String requestUrl = "home/couresware/play/json/" + record[1] + "?credit=true";
				HttpRequest request = Constants.createNoCacheHttpRequest(ctx, requestUrl, "play_ctx_record");
				request.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
				request.syncRequest(false);
				//合并web端已记录的学习时间
				
					HttpRequest req = Constants.createNoCacheHttpRequest(ctx, "home/couresware/runtime/node/record/init?_node=" + itemId, "get_record");
					InputStream in = req.syncRequest(false);
					if (in != null) {
						try {
							JSONObject jsonObject = new JSONObject(StringUtils.decodeUTF8String(in));
							// suspendData is itself a JSON string. Its learnTime spans are unioned
							// with the local ones; for example, "0-30/" and "20-50/" give "0-50/".
							if (jsonObject.getBoolean("success") && jsonObject.has("suspendData")) {
								String suspendData = jsonObject.getString("suspendData");
								JSONObject object = new JSONObject(suspendData);
								String learnTimeString = object.getString("learnTime");
								timeSpan = CaclLearnTime.getTimeSpan(timeSpan, learnTimeString);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				
			}
			
			// A zero last position skips the suspend.data save, so the server keeps its previous
			// resume point and spans.
			if (lastPlayTime>0) {
				String suspendJson = "{\"lastTime\":\""+lastPlayTime+"\",\"learnTime\":\""+timeSpan+"\"}";
				System.out.println("lastPlayTime :"+lastPlayTime+"----"+timeSpan);
				HttpRequest req = Constants.createNoCacheHttpRequest(ctx, "home/couresware/runtime/record/save", "save_record");
				req.setPostData("_token", token);
				req.setPostData("_act", "sco");
				req.setPostData("_sco", itemId);
				req.setPostData("_key", "suspend.data");
				req.setPostData("_value", suspendJson);
				
				InputStream in = req.syncRequest(true);

				if(in != null) {
					Map<?, ?> response = JsonUtils.parseMap(in);
					if(response != null && Boolean.valueOf("" + response.get("success"))) {
						Object sequenceToken = response.get("sequenceToken");
						if(sequenceToken != null) {
							// Here success requires a sequenceToken as well as a true success
							// flag.
							token = Integer.parseInt("" + sequenceToken + "");
							success = true;
						}
					}
				}
			}
			
			//计算视频观看时间
			int playTime = CaclLearnTime.getVideoPlayTime(timeSpan);
			System.out.println("playTime :"+playTime +"----"+(int)(totalTime*0.7));
			//完成状态提交
			if(playTime >= (int)(totalTime * 0.7)){
				HttpRequest req = Constants.createNoCacheHttpRequest(ctx, "home/couresware/runtime/record/save", "save_record");
				req.setPostData("_token", token);
				req.setPostData("_act", "sco");
				req.setPostData("_sco", itemId);
				req.setPostData("_key", "completion.status");
				req.setPostData("_value", 1);
				InputStream in = req.syncRequest(true);

				if(in != null) {
					Map<?, ?> response = JsonUtils.parseMap(in);
					if(response != null && Boolean.valueOf("" + response.get("success"))) {
						Object sequenceToken = response.get("sequenceToken");
						if(sequenceToken != null) {
							token = Integer.parseInt("" + sequenceToken + "");
							success = true;
						}
					}
				}
			}
			// The local time row is deleted if either the suspend.data save or the completion save
			// succeeded.
			if(success) {
				dbHelper.deleteItemTimeRecord(id);
			}	
		}
	}
	
	/**
	 * Reports the whole seconds elapsed since weblearnTime, a millisecond timestamp compared with
	 * System.currentTimeMillis(), as the session.time of the "__default__" SCO. For example, a
	 * value 90500 ms in the past sends 90. The response changes no local data.
	 */
	public void asyncTime(long coursewareId,final long weblearnTime){
		String requestUrl = "home/couresware/play/json/" + coursewareId+ "?credit=true";
		HttpRequest request = Constants.createNoCacheHttpRequest(ctx, requestUrl, "play_ctx_weblearnTime");
		request.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		request.syncRequest(false, new HttpAsyncRequestListener() {
			
			@Override
			public void onRequestSuccess(InputStream input, HttpRequest request,
					boolean fromCache) {
				JsonUtils.JeeJsonObj result = JsonUtils.parseObject(JsonUtils.JeeJsonObj.class, input, false);
				if (result != null && result.success) {
					if(weblearnTime>0){
						HttpRequest r = Constants.createNoCacheHttpRequest(ctx, "home/couresware/runtime/record/save", "save_record");
						r.setPostData("_token", 0);
						r.setPostData("_act", "sco");
						r.setPostData("_sco", "__default__");
						r.setPostData("_key", "session.time");
						r.setPostData("_value", (System.currentTimeMillis()-weblearnTime)/(1000));
						InputStream in = r.syncRequest(true);
						if(in != null) {
							Map<?, ?> response = JsonUtils.parseMap(in);
							if(response != null && Boolean.valueOf("" + response.get("success"))) {
								 response.get("sequenceToken");
							}
						}
					}
				}
			}
			
			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest request) {
				
			}
		});
	}

	/**
	 * Once the play context succeeds, posts the session time between startTime and finishTime,
	 * then completion.status 1 for scoId. It deletes the local HTML item row id if either save
	 * succeeded.
	 */
	public void asyncOnlyHaveHtmlCourseware(final int id,long coursewareId,final String scoId,final long startTime,final long finishTime) {
		String requestUrl = "home/couresware/play/json/" + coursewareId+ "?credit=true";
		HttpRequest request = Constants.createNoCacheHttpRequest(ctx, requestUrl, "play_ctx_weblearnTime");
		request.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		request.syncRequest(false, new HttpAsyncRequestListener() {
			
			@Override
			public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {
				JsonUtils.JeeJsonObj result = JsonUtils.parseObject(JsonUtils.JeeJsonObj.class, input, false);
				boolean success = false;
				if (result != null && result.success) {
					int token = 0;
					if(startTime > 0) {
						// Measured in milliseconds and capped at SYNCHRONIZATION_TIME: a start of
						// 1000 and a finish of 421000 give 420000, which is capped to 300000 and
						// sent as 300. A zero startTime skips this save, but completion is still
						// posted.
						long diffTime = finishTime - startTime;
						if(diffTime> SYNCHRONIZATION_TIME) {
							diffTime = SYNCHRONIZATION_TIME;
						}
						HttpRequest r = Constants.createNoCacheHttpRequest(ctx, "home/couresware/runtime/record/save", "save_record");
						r.setPostData("_token", token);
						r.setPostData("_act", "sco");
						r.setPostData("_sco", scoId);
						r.setPostData("_key", "session.time");
						r.setPostData("_value", diffTime/(1000));
						InputStream in = r.syncRequest(true);
						if(in != null) {
							Map<?, ?> response = JsonUtils.parseMap(in);
							// Unlike the other upload methods, success here does not require a
							// sequenceToken.
							if(response != null && Boolean.valueOf("" + response.get("success"))) {
								success = true;
								Object sequenceToken = response.get("sequenceToken");
								if(sequenceToken != null) {
									token = Integer.parseInt(sequenceToken + "");
								}
							}
						}
					}
					
					HttpRequest req = Constants.createNoCacheHttpRequest(ctx, "home/couresware/runtime/record/save", "save_record");
					req.setPostData("_token", token);
					req.setPostData("_act", "sco");
					req.setPostData("_sco", scoId);
					req.setPostData("_key", "completion.status");
					req.setPostData("_value", 1);
					InputStream in = req.syncRequest(true);

					if(in != null) {
						Map<?, ?> response = JsonUtils.parseMap(in);
						if(response != null && Boolean.valueOf("" + response.get("success"))) {
							success = true;
							Object sequenceToken = response.get("sequenceToken");
							if(sequenceToken != null) {
								 Integer.parseInt("" + sequenceToken);
							}
						}
					}
				}
				
				if(success) {
					dbHelper.deleteHtmlItemRecord(id);
				}
			}
			
			@Override
			public void onRequestFail(int status, HttpResponse response, HttpRequest request) {
				
			}
		});
	}
	
	/**
	 * Sends nothing until asyncTask has set itemId. The time record is submitted only when a
	 * pending SCO record exists, whereas the timer submits both independently.
	 */
	public void submitSurplusRecord(){
		if (NetworkUtils.checkNetworkState(ctx) != 0 && !StringUtils.isEmpty(itemId)) {
			Object[] record = dbHelper.listNotSyncScoRecord(AccountHolder.account.userid, coursewareId, itemId);
			if(record != null){
				asyncRecord(record);
				submitCompleteStatus(dbHelper.listNotSyncTimeRecord(AccountHolder.account.userid, coursewareId, itemId), false);
			}
		}
	}
	
}
