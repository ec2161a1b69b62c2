/*
 * A name with its string value, plus converters that return null when the value is null.
 */
package cn.com.fenvabex.jee.android.crud;

import java.io.Serializable;
import java.util.Date;

public class NameValueBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String value;

	public boolean getBool() {
		// Only the exact lowercase text true counts; null, True or 1 all give false.
		return "true".equals(value);
	}

	public Integer getInt() {
		return value != null ? Integer.valueOf(value) : null;
	}

	public Long getLong() {
		return value != null ? Long.valueOf(value) : null;
	}

	public Float getFloat() {
		return value != null ? Float.valueOf(value) : null;
	}

	public Date getDate() {
		// The value is read as epoch milliseconds.
		return value != null ? new Date(Long.valueOf(value)) : null;
	}
}
