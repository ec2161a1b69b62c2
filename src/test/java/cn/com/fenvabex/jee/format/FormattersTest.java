/*
 * Checks the formatter classes both on their own and as Spring beans. The collection and ID
 * formatters turn values into comma-separated text and back, and the HTML formatters escape or
 * filter markup. The date formatters take their patterns from a message source and plug into
 * BasedFormatterPropertyEditor.
 */
package cn.com.fenvabex.jee.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticApplicationContext;

import cn.com.fenvabex.jee.entity.annotation.FieldMeta;
import cn.com.fenvabex.jee.entity.propertyeditors.BasedFormatterPropertyEditor;

public class FormattersTest {

	public static class Tag {
		@FieldMeta(id = true)
		Long id;

		public Tag() {
		}

		Tag(long id) {
			this.id = id;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}
	}

	@Test
	public void formattersPrintAndParse() throws Exception {
		CollectionPrimitiveFormatter list = new CollectionPrimitiveFormatter(List.class, Integer.class);
		// Parsing splits on commas and trims each piece, so " 3" gives 3; printing puts a comma
		// after every element, the last one included.
		assertEquals(Arrays.asList(1, 2, 3), list.parse("1,2, 3", null));
		assertEquals("1,2,3,", list.print(Arrays.asList(1, 2, 3), null));
		// With a long[] target and no element class, the empty piece between the two commas is
		// skipped and the result is an Object array of Longs.
		assertArrayEquals(new Object[] { 1L, 2L }, (Object[]) new CollectionPrimitiveFormatter(long[].class, null).parse("1,,2", null));

		MetadataIDFormatter id = new MetadataIDFormatter(Tag.class);
		assertEquals("5", id.print(new Tag(5), null));
		assertEquals(Long.valueOf(7), ((Tag) id.parse("7", null)).getId());

		MetadataCollectionIDFormatter ids = new MetadataCollectionIDFormatter(Set.class, Tag.class);
		// Parsing "1, 2" gives a Set of new Tags; Tag has no equals, so the Tags are compared by
		// their ids.
		assertEquals("1,2,", ids.print(Arrays.asList(new Tag(1), new Tag(2)), null));
		Set<Long> parsed = new HashSet<Long>();
		for (Object t : (Set<?>) ids.parse("1, 2", null))
			parsed.add(((Tag) t).getId());
		assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), parsed);

		HTMLEscapeFormatter escape = HTMLEscapeFormatter.getInstance();
		// print escapes <, >, " and &, and parse turns the entities back into characters.
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&lt;/a&gt;", escape.print("<a href=\"x\">&</a>", null));
		assertEquals("<b>", escape.parse("&lt;b&gt;", null));
		HTMLFilterFormatter filter = new HTMLFilterFormatter();
		// The script element and the IFRAME tag are removed whatever their case, while b and the
		// text around it stay.
		assertEquals("a<b>b</b>c", filter.print("a<script src='x.js'></script><b>b</b><IFRAME src=y>c", null));
		// markup is kept, handlers are not; a link whose address holds "script" stays whole
		String page = "<a href='/subscriptions' class='nav'>Plans</a><img src='img/a.png' onload='fit(this)'>";
		// Single-quoted attributes come out double-quoted, and print and parse filter the same
		// way.
		String kept = "<a href=\"/subscriptions\" class=\"nav\">Plans</a><img src=\"img/a.png\">";
		assertEquals(kept, filter.print(page, null));
		assertEquals(kept, filter.parse(page, null));
	}

	@Test
	public void dateFormattersAsBeansReadTheirOwnMessageKeys() throws Exception {
		// Only the date-time pattern is registered as a message; the date and time beans below
		// still print their own formats.
		StaticApplicationContext ctx = new StaticApplicationContext();
		ctx.getStaticMessageSource().addMessage("f.datetime.format", LocaleContextHolder.getLocale(), "yyyy/MM/dd HH:mm");
		ctx.registerSingleton("dateTime", DateTimeFormatter.class);
		ctx.registerSingleton("date", SimpleDateFormatter.class);
		ctx.registerSingleton("time", TimeFormatter.class);
		ctx.refresh();
		// GregorianCalendar counts months from 0, so month 0 prints as 01.
		Date date = new GregorianCalendar(2024, 0, 2, 3, 4).getTime();

		assertEquals("2024/01/02 03:04", ctx.getBean(DateTimeFormatter.class).print(date, Locale.ROOT));
		SimpleDateFormatter simple = ctx.getBean(SimpleDateFormatter.class);
		assertEquals("2024-01-02", simple.print(date, Locale.ROOT));
		assertEquals("03:04", ctx.getBean(TimeFormatter.class).print(date, Locale.ROOT));
		// Blank text parses to null instead of failing.
		assertEquals(null, simple.parse(" ", Locale.ROOT));

		// The editor parses through the formatter in setAsText and prints through it in getAsText;
		// unparsable text comes out as IllegalArgumentException.
		BasedFormatterPropertyEditor editor = new BasedFormatterPropertyEditor(simple);
		editor.setAsText("2024-01-02");
		assertEquals(new GregorianCalendar(2024, 0, 2).getTime(), editor.getValue());
		assertEquals("2024-01-02", editor.getAsText());
		try {
			editor.setAsText("soon");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		ctx.close();
	}
}
