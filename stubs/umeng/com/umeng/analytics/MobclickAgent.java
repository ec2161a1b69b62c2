/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which is on no registry
 * here: each call is written to the log under the tag "MobclickAgent"; nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every method hands its name and arguments to log, which prints them as one space-separated info
 * line and shows a Context only by its class name. The Umeng SDK instead records these calls and
 * uploads them, and setDebugMode here changes nothing.
 */
public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	private static void log(String call, Object... args) {
		StringBuilder sb = new StringBuilder(call);
		for (Object arg : args)
			sb.append(' ').append(arg instanceof Context ? arg.getClass().getSimpleName() : arg);
		Log.i(TAG, sb.toString());
	}

	public static void setDebugMode(boolean debug) {
		log("setDebugMode", debug);
	}

	public static void openActivityDurationTrack(boolean open) {
		log("openActivityDurationTrack", open);
	}

	public static void updateOnlineConfig(Context context) {
		log("updateOnlineConfig", context);
	}

	public static void setAutoLocation(boolean auto) {
		log("setAutoLocation", auto);
	}

	public static void onPageStart(String page) {
		log("onPageStart", page);
	}

	public static void onPageEnd(String page) {
		log("onPageEnd", page);
	}

	public static void onResume(Context context) {
		log("onResume", context);
	}

	public static void onPause(Context context) {
		log("onPause", context);
	}

	public static void onEvent(Context context, String eventId) {
		log("onEvent", eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		log("onEvent", eventId, label);
	}

	public static void onEvent(Context context, String eventId, int count) {
		log("onEvent", eventId, count);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		log("onEvent", eventId, map);
	}

	public static void onEventBegin(Context context, String eventId) {
		log("onEventBegin", eventId);
	}

	public static void onEventBegin(Context context, String eventId, String label) {
		log("onEventBegin", eventId, label);
	}

	public static void onEventEnd(Context context, String eventId) {
		log("onEventEnd", eventId);
	}

	public static void onEventEnd(Context context, String eventId, String label) {
		log("onEventEnd", eventId, label);
	}

	public static void onEventDuration(Context context, String eventId, long duration) {
		log("onEventDuration", eventId, duration);
	}

	public static void onEventDuration(Context context, String eventId, Map<String, String> map, long duration) {
		log("onEventDuration", eventId, map, duration);
	}

	public static void onEventDuration(Context context, String eventId, String label, long duration) {
		log("onEventDuration", eventId, label, duration);
	}

	public static void reportError(Context context, String error) {
		log("reportError", error);
	}

	public static void reportError(Context context, Throwable e) {
		log("reportError", e);
	}

	public static void setOpenGLContext(GL10 gl) {
		log("setOpenGLContext", gl);
	}

	public static void onKillProcess(Context context) {
		log("onKillProcess", context);
	}
}
