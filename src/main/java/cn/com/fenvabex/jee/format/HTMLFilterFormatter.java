package cn.com.fenvabex.jee.format;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.springframework.format.Formatter;

/**
 * 将一些脚本转化为空字符串<br>
 * What is left is kept to the relaxed whitelist (plus class), so event-handler attributes and
 * script links are dropped too. Relative links stay; the base URI only lets them be checked.
 */
public class HTMLFilterFormatter implements Formatter<String> {
	private static Pattern pattern=null;
	private static Safelist safelist=Safelist.relaxed().addAttributes(":all","class").preserveRelativeLinks(true);
	private static Document.OutputSettings output=new Document.OutputSettings().prettyPrint(false);
	static{
		pattern=Pattern.compile("<\\s*/?\\s*(script|object|embed|iframe)\\b[^>]*>",Pattern.CASE_INSENSITIVE);
	}
	@Override
	public String print(String object, Locale locale) {
		//输出时不转义，只过滤脚本标签和白名单外的标签、属性
		return object!=null?Jsoup.clean(pattern.matcher(object).replaceAll(""),"http://localhost/",safelist,output):null;
	}
	@Override
	public String parse(String text, Locale locale) throws ParseException {
		//在输入的时候就直接把脚本给处理了
		return text!=null?Jsoup.clean(pattern.matcher(text).replaceAll(""),"http://localhost/",safelist,output):null;
	}
	public static void main(String[] args) {
		System.out.println(pattern.matcher("<b> script src=''/>ddd</scrip>abc<b class='highlight'>dd</b>dddd").replaceAll(""));
	}

}
