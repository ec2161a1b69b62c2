/*
 * Maps a rendered PDF page image to the src string of its img tag.
 */
package cn.com.fenvabex.jee.util;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface PDFImageParser {
	public String parse(BufferedImage image) throws IOException;
}
