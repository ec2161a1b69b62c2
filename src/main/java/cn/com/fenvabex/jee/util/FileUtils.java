/*
 * Deletes single files or whole directory trees, and extracts the extension from a file name.
 */
package cn.com.fenvabex.jee.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

public class FileUtils {
	
	public static void delete(File file,boolean recursive) throws IOException
	{
		if(file==null|| !file.exists()) return;
		// Without recursion a non-empty directory stays in place because File.delete fails on it,
		// and no failure is reported.
		if(!recursive) file.delete();
		else if(file.isFile()) file.delete();
		else {
			File[] files = file.listFiles();
			// Children are deleted first because a directory must be empty before its own delete
			// can succeed.
			if(files.length>0) for(File f:files) delete(f,recursive);
			file.delete();
		}
	}
	
	public static String getFileExtension(String filename){
		String suffix = null;
		if(filename!=null){
			int idx = filename.lastIndexOf('.');
			// The last dot is used, so "a.tar.gz" gives "gz", "a." gives an empty string, and a
			// name without a dot gives null.
			if(idx!=-1) return filename.substring(idx + 1);
		}
		return suffix;
	}
	
	public static void main(String[] args) throws IOException{
		System.out.println(InetAddress.getLocalHost());
	}

}
