/*
 * A Spring Formatter that passes values straight through: print gives toString, parse gives the
 * text unchanged.
 */
package cn.com.fenvabex.jee.format;

import java.text.ParseException;
import java.util.Locale;

import org.springframework.format.Formatter;

/**
 * FieldMeta的默认格式化，表示没有格式化<br>
 * 输出和输入都原样通过
 */
public class NullFormatter implements Formatter<Object> {

	@Override
	public String print(Object object, Locale locale) {
		// Null prints as an empty string, not as "null".
		return object == null ? "" : object.toString();
	}

	@Override
	public Object parse(String text, Locale locale) throws ParseException {
		return text;
	}

}
