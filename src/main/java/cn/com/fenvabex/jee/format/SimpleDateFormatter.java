/*
 * Date-only formatter that takes its pattern from the message source key f.date.format, or from
 * yyyy-MM-dd when no such message exists. The lookup happens once, in afterPropertiesSet. Blank
 * text parses to null, and a null date prints as an empty string.
 */
package cn.com.fenvabex.jee.format;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.format.datetime.DateFormatter;

/**
 * 简单日期格式化<br>
 *@see DateTimeFormatter
 */
public class SimpleDateFormatter extends DateFormatter implements ApplicationContextAware, InitializingBean {
	private ApplicationContext applicationContext;
	//格式在消息资源中的key
	private String messageKey="f.date.format";
	private String defaultPattern="yyyy-MM-dd";
	/**
	 * Stays at the built-in default until initialization resolves the configured pattern.
	 * getFormatPattern reports whichever value is current.
	 */
	private String pattern=defaultPattern;
	public String getFormatPattern(){
		return pattern;
	}
	@Override
    public Date parse(String text, Locale locale) throws ParseException {
		return (text != null && !"".equals(text.trim())) ? super.parse(text, locale) : null;
    }
    @Override
    public String print(Date date, Locale locale) {
        return date == null ? "" : super.print(date, locale);
    }
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext =applicationContext;
	}
	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}
	public void setDefaultPattern(String defaultPattern) {
		this.defaultPattern = defaultPattern;
	}
	@Override
	public void afterPropertiesSet() throws Exception {
		// The lookup uses the initializing thread's locale. A new messageKey or defaultPattern
		// only counts if it is set before this method runs.
		pattern = applicationContext.getMessage(messageKey, null, defaultPattern, LocaleContextHolder.getLocale());
		super.setPattern(pattern);
	}
    
}
