/*
 * Opens an InputStream for a Spring resource location through one shared DefaultResourceLoader;
 * the caller must close it.
 */
package cn.com.fenvabex.jee.util;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.DefaultResourceLoader;

public class ResourceLoader {
	
	private static DefaultResourceLoader loader = new DefaultResourceLoader();
	
	public static InputStream load(String url) throws IOException {
		return loader.getResource(url).getInputStream();
	}
}
