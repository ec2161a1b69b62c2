/*
 * Saves an image's bytes under a target directory and returns the base URL joined directly with
 * the given file name.
 */
package cn.com.fenvabex.jee.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DefaultMSDocxToHtmlImageParser implements MSDocxToHtmlImageParser {

	private String targetDir = "";
	private String baseUrl = "";
	
	public DefaultMSDocxToHtmlImageParser(String targetDir, String baseUrl) {
		this.targetDir = targetDir;
		this.baseUrl = baseUrl;
	}

	@Override
	public String parse(byte[] data, String fileName) throws IOException{
		File baseDir = new File(targetDir + File.separator).getCanonicalFile();
		File target = new File(targetDir + File.separator +fileName).getCanonicalFile();
		// Canonical paths resolve ".." and links, so a name such as "../x.png" that would land
		// outside targetDir is rejected before anything is written.
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Invalid image file name: " + fileName);
		}
		FileCopyUtils.copy(data, new FileOutputStream(target));
		// No separator is inserted, so baseUrl must already end where the file name should begin.
		return baseUrl +fileName;
	}

}
