package cn.com.fenvabex.jee.android.util;

import cn.com.fenvabex.jee.util.DataUtils;

/**
 * MD5 of a string as hex, used for file and folder names.
 */
public class MD5Utils {

	public static String encodeMD5String(String str) {
		try {
			return DataUtils.byte2hex(DataUtils.generateMD5Digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
