/*
 * Adapts a Spring Formatter to the JavaBeans PropertyEditor interface, so text binding goes
 * through the formatter's parse and print with a locale chosen on each call.
 */
package cn.com.fenvabex.jee.entity.propertyeditors;

import java.beans.PropertyEditorSupport;
import java.text.ParseException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.format.Formatter;

public class BasedFormatterPropertyEditor extends PropertyEditorSupport {

	protected final static Logger logger = LoggerFactory
			.getLogger(BasedFormatterPropertyEditor.class);
	/**
	 * Held as a raw type so print can take the untyped value returned by getValue().
	 */
	Formatter formatter = null;
	Locale locale = null;
	public BasedFormatterPropertyEditor(Formatter<?> formatter) {
		this.formatter = formatter;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		// An unset locale is resolved from the current thread's LocaleContextHolder on every call
		// rather than stored.
		return locale == null ? LocaleContextHolder.getLocale() : locale;
	}

	@Override
	public String getAsText() {
		Object v = getValue();
		if (logger.isDebugEnabled())
			if (v == null)
				logger.debug("get the value is null.");
		return this.formatter.print(v, this.getLocale());

	}

	@Override
	public void setAsText(String txt) throws IllegalArgumentException {

		try {
			this.setValue(this.formatter.parse(txt, this.getLocale()));
		} catch (ParseException e) {
			// PropertyEditor callers expect IllegalArgumentException, so the checked
			// ParseException is wrapped as its cause.
			throw new IllegalArgumentException(e);

		}

	}

}
