/*
 * Forwards page, event, duration, error, OpenGL and process-kill calls unchanged to the static
 * methods of MobclickAgent. launch sets the agent up: debug mode on, automatic activity duration
 * tracking off, online configuration updated, and automatic location on. With activity tracking
 * off, pages are counted only through the onPageStart and onPageEnd calls that resume and pause
 * make when given a page name. getDeviceInfo builds a small JSON string that names the device, and
 * launch prints it.
 */
package cn.com.fenvabex.jee.android.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class MobclickAgentUtils {
	
	/**
	 * 以下统计使用默认参数
	 */
	public static void launch(Context context){
		
		// getDeviceInfo returns null on any failure, and println then writes "null".
		String deviceinfo = getDeviceInfo(context);
		System.err.println(deviceinfo);

		// 设置调试模式
		MobclickAgent.setDebugMode(true);
		// 设置是否统计页面使用MobclickAgent.onPause()和MobclickAgent.onResume()
		MobclickAgent.openActivityDurationTrack(false);

		// 友盟统计-更新在线参数
		MobclickAgent.updateOnlineConfig(context);
		
		// 设置地理信息
		MobclickAgent.setAutoLocation(true);
	}

	/**
	 * 
	 * @param pageName
	 *            页面的名称(表示某个页面的String串)
	 * @param context
	 *            当前页面的context对象
	 */
	public static void resume(String pageName, Context context) {
		// Counts the named page and the session for this context together, matching
		// pause(pageName, context).
		MobclickAgent.onPageStart(pageName); // 手动统计页面
		MobclickAgent.onResume(context);
	}
	
	/**
	 * The page-only and context-only overloads each make just one of the two calls, so a screen
	 * that resumes with one form should pause with the same form.
	 */
	public static void resume(String pageName) {
		MobclickAgent.onPageStart(pageName); // 手动统计页面
	}
	
	public static void resume(Context context) {
		MobclickAgent.onResume(context);
	}

	/**
	 * 
	 * @param pageName
	 *            页面的名称(表示某个页面的String串)
	 * @param context
	 *            当前页面的context对象
	 */
	public static void pause(String pageName, Context context) {
		// Ends the page count and the session for this context together, matching resume(pageName,
		// context).
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(context);
	}

	public static void pause(String pageName) {
		MobclickAgent.onPageEnd(pageName);
	}
	
	public static void pause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void event(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void event(Context context, String eventId, String value) {
		MobclickAgent.onEvent(context, eventId, value);
	}

	public static void event(Context context, String eventId, int value) {
		MobclickAgent.onEvent(context, eventId, value);
	}
	
	public static void event(Context context, String eventId, HashMap<String, String> map) {
		MobclickAgent.onEvent(context, eventId, map);
	}

	public static void eventBegin(Context context, String eventId) {
		MobclickAgent.onEventBegin(context, eventId);
	}

	public static void eventBegin(Context context, String eventId, String value) {
		MobclickAgent.onEventBegin(context, eventId, value);
	}

	public static void eventEnd(Context context, String eventId) {
		MobclickAgent.onEventEnd(context, eventId);
	}

	public static void eventEnd(Context context, String eventId, String label) {
		MobclickAgent.onEventEnd(context, eventId, label);
	}

	public static void duration(Context context, String eventId, long duration) {
		MobclickAgent.onEventDuration(context, eventId, duration);
	}

	public static void duration(Context context, String eventId,
			HashMap<String, String> map, long duration) {
		MobclickAgent.onEventDuration(context, eventId, map, duration);
	}

	public static void duration(Context context, String eventId, String label,
			long duration) {
		MobclickAgent.onEventDuration(context, eventId, label, duration);
	}

	public static void reportError(Context context, String error) {
		MobclickAgent.reportError(context, error);
	}

	public static void reportError(Context context, Throwable e) {
		MobclickAgent.reportError(context, e);
	}

	public static void openGLContext(GL10 gl) {
		MobclickAgent.setOpenGLContext(gl);
	}

	public static void killProcess(Context context) {
		MobclickAgent.onKillProcess(context);
	}
	
	/**
	 * Returns a JSON string with "mac" and "device_id". device_id takes the first non-empty value
	 * among the telephony device ID, the Wi-Fi MAC address and ANDROID_ID. Any exception, such as
	 * a SecurityException when the phone-state permission is missing, is printed and gives null.
	 */
	public static String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            // The MAC is stored before the fallbacks run, so it appears under "mac" even when it
            // is also used as device_id. A null MAC leaves out the "mac" key, because
            // JSONObject.put with a null value removes the mapping.
            json.put("mac", mac);
            // TextUtils.isEmpty is true for both null and "", so a device that reports no
            // telephony ID falls back to the MAC.
            if( TextUtils.isEmpty(device_id) ){
                device_id = mac;
            }
            if( TextUtils.isEmpty(device_id) ){
                device_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
}
