package cn.com.fenvabex.jee.util;

import java.text.ParseException;

import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.TypeMismatchException;

/**
 * Adds text-to-simple-value conversion to Spring's BeanUtils.
 */
public class BeanUtils extends org.springframework.beans.BeanUtils {

	/**
	 * Converts text to a primitive, wrapper or String value of type; text that does not fit the
	 * type throws ParseException.
	 */
	public static Object buildSimpleValueFromString(Class<?> type, String text) throws ParseException {
		try {
			return new SimpleTypeConverter().convertIfNecessary(text, type);
		} catch (TypeMismatchException e) {
			ParseException pe = new ParseException(text, 0);
			pe.initCause(e);
			throw pe;
		}
	}
}
