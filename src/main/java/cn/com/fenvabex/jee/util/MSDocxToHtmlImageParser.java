package cn.com.fenvabex.jee.util;

import java.io.IOException;

/**
 * Implementations write image bytes for fileName and may reject names outside their directory.
 */
public interface MSDocxToHtmlImageParser {

	/**
	 * 将图片文件保存并返回新的路径
	 * @param data
	 * @param fileName
	 * @return
	 */
	String parse(byte[] data, String fileName) throws IOException;
}
