package cn.com.fenvabex.jee.android.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * String helpers of the Android framework.
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Whether the address is a whole http or https URL, not one relative to a base.
	 */
	public static boolean isHttpUrl(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it; null when it can't be read.
	 */
	public static String decodeUTF8String(InputStream input) {
		if (input == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = input.read(buf)) != -1)
				out.write(buf, 0, len);
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("StringUtils", "decode utf-8 string fail.", e);
			return null;
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The time as "yyyy-MM-dd HH:mm", e.g. the last update of a list.
	 */
	public static String timeString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}
}
