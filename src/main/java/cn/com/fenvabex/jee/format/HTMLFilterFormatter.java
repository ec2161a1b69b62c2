package cn.com.fenvabex.jee.format;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.format.Formatter;

/**
 * 将一些脚本转化为空字符串<br>
 */
public class HTMLFilterFormatter implements Formatter<String> {
	private static Pattern pattern=null;
	static{
		pattern=Pattern.compile("<[^>]*(script|object|embed|iframe)[^>]*>",Pattern.CASE_INSENSITIVE);
	}
	@Override
	public String print(String object, Locale locale) {
		//输出时不转义，只过滤脚本标签
		return object!=null?pattern.matcher(object).replaceAll(""):null;
	}
	@Override
	public String parse(String text, Locale locale) throws ParseException {
		//在输入的时候就直接把脚本给处理了
		return text!=null?pattern.matcher(text).replaceAll(""):null;
	}
	public static void main(String[] args) {
		System.out.println(pattern.matcher("<b> script src=''/>ddd</scrip>abc<b class='highlight'>dd</b>dddd").replaceAll(""));
	}

}
