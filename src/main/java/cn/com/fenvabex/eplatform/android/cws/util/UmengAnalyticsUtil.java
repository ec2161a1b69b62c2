/*
 * Wraps MobclickAgent so callers record app start, page visits, session time, counted and timed
 * events, errors and process exit through one static class. The resume and pause methods come in
 * pairs: activityResume with activityPause, pageResume with pagePause, resume with pause. Each
 * pause call reverses the order of its resume call and takes the same tag. getDeviceInfo does not
 * touch the agent; it builds a JSON identity string from telephony, Wi-Fi and secure settings.
 */
package cn.com.fenvabex.eplatform.android.cws.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * 类描述：友盟统计分析工具类
 * 注意：使用事件中参数：参数个数不能超过 10 个，key值和value值的长度不能超过255个字节
 */
public class UmengAnalyticsUtil {
    public static final String P01 = "courseware_type";
    public static final String P02 = "courseware_name";
    public static final String P03 = "courseware_item_name";
    /**
     * @overview 在应用程序启动的时候进行调用 函数
     * @method launch
     * @param context
     */
    public static void launch(Context context) { 
        MobclickAgent.setDebugMode(true);
        // Automatic activity tracking is turned off, so page statistics come only from the
        // onPageStart and onPageEnd calls in the page methods below.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(context);
    }

    /**
     * @overview: Activity继承的时候调用
     * @method activityResume
     * @param context
     */
    public static void activityResume(String tag,Context context) {
        MobclickAgent.onPageStart(tag);//统计页面
        MobclickAgent.onResume(context);// onResume中发送上一次的intent,统计时长
    }

    /**
     * Tracks only the page tag; session time must come from a separate resume and pause pair.
     */
    public static void pageResume(String tag) {
        MobclickAgent.onPageStart(tag);//统计页面
    }

    public static void resume(Context context) {
        MobclickAgent.onResume(context);// onResume中发送上一次的intent,统计时长
    }
    
    public static void activityPause(String tag ,Context context) {
        // Ends the page before pausing, the reverse of the order in activityResume; the tag must
        // equal the one passed on resume.
        MobclickAgent.onPageEnd(tag);  
        MobclickAgent.onPause(context);// 保存intent,用于统计时长
    }

    public static void pagePause(String tag) {
        MobclickAgent.onPageEnd(tag);  
    }
    
    public static void pause(Context context) {
        MobclickAgent.onPause(context);// 保存intent,用于统计时长
    }
    
    public static void event(Context context,String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * The event overloads pass their arguments straight to the matching MobclickAgent.onEvent form
     * without checks.
     */
    public static void event(Context context,String eventId,String eventValue) {
        MobclickAgent.onEvent(context, eventId,eventValue);
    }

    public static void event(Context context, String eventId,int eventValue) {
        MobclickAgent.onEvent(context, eventId, eventValue);
    }
    
    public static void event(Context context, String eventId,HashMap<String, String> map) {
        MobclickAgent.onEvent(context, eventId, map);
    }
    
    /**
     * 统计从开始到结束的一次调用时长，最大时长为1天
     * @param context
     * @param eventId
     */
    public static void eventBegin(Context context, String eventId) {
        // Must be matched by eventEnd with the same eventId, and with the same eventValue for the
        // three-argument forms.
        MobclickAgent.onEventBegin(context, eventId);
    }
    
    public static void eventBegin(Context context, String eventId,String eventValue) {
        MobclickAgent.onEventBegin(context, eventId,eventValue);
    }
    
    public static void eventEnd(Context context, String eventId) {
        MobclickAgent.onEventEnd(context,eventId);
    }
    
    public static void eventEnd(Context context, String eventId,String eventValue) { 
        MobclickAgent.onEventEnd(context,eventId,eventValue);
    }
    
    public static void eventDuration(Context context, String eventId,long duration) {
        MobclickAgent.onEventDuration(context,eventId,duration);
    }
    
    public static void eventDuration(Context context, String eventId,HashMap<String, String> map,long duration) {
        MobclickAgent.onEventDuration(context,eventId,map,duration);
    }
    
    public static void eventDuration(Context context, String eventId,String key,long duration) {
        MobclickAgent.onEventDuration(context,eventId,key,duration);
    }
    
    /**
     * 有参数的事件（当前不做任何统计）
     * @param context
     * @param eventId
     * @param map
     * @param duration
     */
    public static void eventValue(Context context,String eventId,Map<String, String> map,int duration){
    }
    
    public static void reportError(Context context,String error) {
        MobclickAgent.reportError(context, error);
    }

    public static void reportError(Context context,Throwable e) {
        MobclickAgent.reportError(context, e);
    }

    /**
     * @overview 进程结束前调用
     * @method killProcess
     * @param context
     */
    public static void killProcess(Context context){
        MobclickAgent.onKillProcess(context);
    }
    
    /**
     * 获取设备ID和MAC地址（JSON格式）
     * @param context
     */
     
    public static String getDeviceInfo(Context context) { 
    	// Stays null if any lookup or JSON step throws, so callers get null instead of an
    	// exception.
    	String information=null;
       try {
             JSONObject json = new JSONObject();
             TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
             String device_id = tm.getDeviceId();
             
             WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
             String mac = wifi.getConnectionInfo().getMacAddress();
             // The raw MAC is stored before any fallback; a null MAC leaves no "mac" key, because
             // JSONObject.put drops null values.
             json.put("mac", mac);
             
             // Fallback order for device_id: the telephony device id, then the Wi-Fi MAC, then
             // Settings.Secure.ANDROID_ID, each used only when the one before it is null or empty.
             if( TextUtils.isEmpty(device_id) ){
                 device_id = mac;
             }
             
             if( TextUtils.isEmpty(device_id) ){
                 device_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); }
           
            json.put("device_id", device_id);
            information=json.toString();
       } catch (Exception e) { 
           e.printStackTrace();
       }
       return information;
    }
}
