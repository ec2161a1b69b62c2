/*
 * Looks up a MIME type from a file name through the JavaBeans Activation default FileTypeMap,
 * returning null for a null name.
 */
package cn.com.fenvabex.jee.util;

import javax.activation.FileTypeMap;

/**
 * 获取文件的mime类型
 */
public class ContentTypeUtils {
	
	public static synchronized String getContentType(String filename) {
		return filename==null? null:
			   FileTypeMap.getDefaultFileTypeMap().getContentType(filename);
	}
	
	public static void main(String[] args){
		System.out.println(getContentType("*.doc"));
	}
}
