/*
 * Checks assorted static helpers of the util package and ThemeLayoutHelper, and loads a Spring
 * bean file written at test time into an already refreshed context, all under a JUnit temporary
 * folder.
 */
package cn.com.fenvabex.jee.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;

import cn.com.fenvabex.jee.version.ThemeLayoutHelper;

public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Never set; it is read only through reflection, so that getGenericClassFirstParameter can
	 * find String in List<String>.
	 */
	List<String> generic;

	@Test
	public void imageSizeAndContentType() throws Exception {
		File png = tmp.newFile("a.png");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		// getImageSize reads the 30 by 20 size back from the written PNG.
		assertEquals(new Dimension(30, 20), ImageUtils.getImageSize(png));
		assertEquals("image/gif", ContentTypeUtils.getContentType("logo.gif"));
		assertEquals("text/html", ContentTypeUtils.getContentType("index.html"));
	}

	@Test
	public void themes() {
		assertEquals(1, ThemeLayoutHelper.getThemes().size());
		assertEquals("默认主题", ThemeLayoutHelper.getThemeName("green"));
		// An unknown theme key gives an empty name, not null.
		assertEquals("", ThemeLayoutHelper.getThemeName("red"));
	}

	@Test
	public void utilities() throws Exception {
		// The MD5 of "abc" is the well-known test value; byte2hex writes it in upper case.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", DataUtils.byte2hex(DataUtils.generateMD5Digest("abc".getBytes("UTF-8"))));
		// An odd-length string is read as if a 0 led it, so "abc" becomes 0A BC.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, DataUtils.hex2byte("abc"));
		assertArrayEquals(new byte[] { 2, 3, 4 }, DataUtils.int2Byte2Array(0x01020304));
		// The two bytes are read big-endian and unsigned: 1 * 256 + 255 = 511.
		assertEquals(511, DataUtils.unsigned2ByteToInt(new byte[] { 1, (byte) 0xFF }));
		assertTrue(StringUtils.zh2Pinyin("中国").contains("zhong1"));
		assertEquals("li3", StringUtils.zh2SinglePinyin("李"));
		// For text that is not Chinese, only the first character comes back.
		assertEquals("a", StringUtils.zh2SinglePinyin("abc"));
		assertEquals(String.class, ClassUtils.getGenericClassFirstParameter(UtilsTest.class.getDeclaredField("generic")));
		assertFalse(ClassUtils.isNumberType(char.class));
		assertEquals("txt", FileUtils.getFileExtension("a.b.txt"));

		File dir = tmp.newFolder("tree");
		File xml = new File(dir, "sub/beans.xml");
		xml.getParentFile().mkdir();
		FileCopyUtils.copy(("<beans xmlns='http://www.springframework.org/schema/beans' "
				+ "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.springframework.org/schema/beans "
				+ "http://www.springframework.org/schema/beans/spring-beans.xsd'>"
				+ "<bean id='ids' class='cn.com.fenvabex.jee.util.DefaultLongNumericGenerator'><constructor-arg value='5'/></bean>"
				+ "</beans>").getBytes("UTF-8"), xml);
		// ResourceLoader.load takes a URL string; the first byte read is the file's opening <.
		InputStream in = ResourceLoader.load(xml.toURI().toString());
		assertEquals('<', in.read());
		in.close();
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.refresh();
		// The file: location is loaded into the context refreshed above, which makes the bean
		// "ids" available from it.
		ApplicationContextHelper.loadCfg2ExistContext(ctx, "file:" + xml.getPath());
		LongNumericGenerator ids = ctx.getBean("ids", LongNumericGenerator.class);
		// The generator starts at its constructor value and counts up by one.
		assertEquals(5, ids.getNextLong());
		assertEquals(6, ids.getNextLong());
		ctx.close();
		DefaultLongNumericGenerator last = new DefaultLongNumericGenerator(Long.MAX_VALUE);
		assertEquals(Long.MAX_VALUE, last.getNextLong());
		// After Long.MAX_VALUE the next value is 0, not Long.MIN_VALUE.
		assertEquals(0, last.getNextLong());
		// With true, both the folder and the file in its subfolder are removed.
		FileUtils.delete(dir, true);
		assertFalse(dir.exists());
	}
}
