/*
 * Writes a rendered slide image as a PNG under a generated name in the target directory and
 * returns baseUrl followed by that name.
 */
package cn.com.fenvabex.jee.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class DefaultMSPptxImageParser implements MSPptxImageParser{
	
	/**
	 * One generator is shared by every instance; if it repeats a name, ImageIO.write replaces the
	 * existing file.
	 */
	private static DefaultRandomStringGenerator fileNameGenerator = new DefaultRandomStringGenerator(6);
	private String targetDir = "";
	private String baseUrl = "";
	
	public DefaultMSPptxImageParser(String targetDir, String baseUrl) {
		this.targetDir = targetDir;
		this.baseUrl = baseUrl;
	}
	@Override
	public String parse(BufferedImage image) throws IOException{
		String fileName = fileNameGenerator.getNewString() + ".png";
		// Creates no directory, so targetDir must already exist.
		ImageIO.write(image, "png", new File(targetDir + File.separator +fileName));
		return baseUrl +fileName;
	}

}
