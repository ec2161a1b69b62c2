/*
 * Writes a rendered PDF image as a PNG file under a generated name in the target directory and
 * returns baseUrl followed by that name.
 */
package cn.com.fenvabex.jee.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class DefaultPDFImageParser implements PDFImageParser{
	
	/**
	 * All instances share this generator; a repeated name makes ImageIO.write replace the earlier
	 * file.
	 */
	private static DefaultRandomStringGenerator fileNameGenerator = new DefaultRandomStringGenerator(6);
	private String targetDir = "";
	private String baseUrl = "";
	
	public DefaultPDFImageParser(String targetDir, String baseUrl) {
		this.targetDir = targetDir;
		this.baseUrl = baseUrl;
	}
	@Override
	public String parse(BufferedImage image) throws IOException{
		String fileName = fileNameGenerator.getNewString() + ".png";
		// targetDir has to exist already, since no directory is created here.
		ImageIO.write(image, "png", new File(targetDir + File.separator +fileName));
		return baseUrl +fileName;
	}

}
