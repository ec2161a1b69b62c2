/*
 * Formatter that escapes HTML special characters when printing and unescapes them when parsing,
 * using commons-lang; null input stays null both ways.
 */
package cn.com.fenvabex.jee.format;

import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.format.Formatter;

public class HTMLEscapeFormatter implements Formatter<String> {
	private static HTMLEscapeFormatter instance=null;
	public static HTMLEscapeFormatter getInstance()
	{ 
		// Creates the shared instance lazily on the first call.
		HTMLEscapeFormatter tmp=instance;
		if(tmp==null){
			tmp = instance=new HTMLEscapeFormatter();
		} 
		return tmp;
	}
	@Override
	public String print(String object, Locale locale) {
		return object!=null?StringEscapeUtils.escapeHtml(object):null;
	}
	@Override
	public String parse(String text, Locale locale) throws ParseException {
		return text!=null?StringEscapeUtils.unescapeHtml(text):text;
	}

}
