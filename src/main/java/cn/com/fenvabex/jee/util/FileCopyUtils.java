/*
 * Makes Spring's stream and file copy helpers available under this package name without changes.
 */
package cn.com.fenvabex.jee.util;

public class FileCopyUtils extends org.springframework.util.FileCopyUtils {
	
}
