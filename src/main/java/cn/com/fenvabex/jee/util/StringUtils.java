/*
 * Extends Spring's StringUtils, so helpers such as hasText are reached through this class, and
 * adds pinyin lookups for the first character of a string using pinyin4j. All lookups share one
 * lazily created output format with default settings.
 */
package cn.com.fenvabex.jee.util;

import java.util.HashSet;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class StringUtils extends org.springframework.util.StringUtils {

	static HanyuPinyinOutputFormat format = null;

	public static Set<String> zh2Pinyin(char zh) {

		Set<String> results = null;

		try {

			if (format == null) {
				format = new HanyuPinyinOutputFormat();
			}

			results = new HashSet<String>();

			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(zh, format);

			// A character with several readings gives several entries; the set drops repeats.
			for (String p : pinyins) {
				results.add(p);
			}

		} catch (BadHanyuPinyinOutputFormatCombination e) {

			// A format error gives null, which zh2SinglePinyin treats as "return the input
			// unchanged".
			results = null;

		} catch (Exception e) {

			// not a Chinese character: the character itself is the result
			results = new HashSet<String>();

			results.add("" + zh);

		}

		return results;
	}

	public static Set<String> zh2Pinyin(String str) {
		if (str == null || str.length() <= 0)
			return null;

		return zh2Pinyin(str.charAt(0));
	}

	public static String zh2SinglePinyin(String str) {
		if (str == null || str.length() <= 0)
			return null;

		// Only the first character is looked up. The whole string comes back only when the lookup
		// gives null or an empty set; otherwise one reading is returned. Which reading is returned
		// depends on HashSet iteration order, which is not defined.
		Set<String> results = zh2Pinyin(str.charAt(0));

		if (results == null || results.size() < 1) {
			return str;
		}

		return results.iterator().next();
	}

}
