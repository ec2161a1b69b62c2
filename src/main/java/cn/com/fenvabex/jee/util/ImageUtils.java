/*
 * Reads an image's width and height by asking an ImageIO reader, chosen by file-name suffix, for
 * the dimensions of the first image. The File overload opens a stream, takes the extension from
 * the file name, delegates to the stream overload and closes the stream afterward. Null means no
 * reader matched the suffix.
 */
package cn.com.fenvabex.jee.util;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtils {
	
	public static Dimension getImageSize(File file) throws IOException{
		InputStream input = null;
		Dimension result = null;
		try{
			input = new FileInputStream(file);
			// A name with no dot passes a null suffix, which getImageReadersBySuffix rejects with
			// IllegalArgumentException.
			result = getImageSize(input,FileUtils.getFileExtension(file.getName()));
		}finally{
			// The file stream is closed whether reading succeeds or throws.
			if(input!=null) input.close();
		}
		return result;
	}
	
	public static Dimension getImageSize(InputStream input,String suffix) throws IOException{
		Dimension dimension = null;
		Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(suffix);
		// Only the first reader registered for the suffix is tried; with none, null is returned.
		if(readers.hasNext()){
			ImageReader reader = readers.next();
			ImageInputStream imageInput = ImageIO.createImageInputStream(input);
			// Passing true lets the reader move forward through the stream without keeping earlier
			// data for seeking back.
			reader.setInput(imageInput, true);
			// getMinIndex is the first image the reader allows, so a multi-image file such as an
			// animated GIF reports its first frame.
			int width =  reader.getWidth(reader.getMinIndex());
			int height =  reader.getHeight(reader.getMinIndex());
			dimension = new Dimension(width,height);
		}
		return dimension;
	}
	
	public static void main(String[] args) throws IOException{
		// The sample images are read relative to the working directory, and a null result here
		// throws NullPointerException.
		Dimension size = ImageUtils.getImageSize(new File("docs/test_images/image_01.jpg"));
		System.out.println("w="+size.width+";h="+size.height);		
		size = ImageUtils.getImageSize(new File("docs/test_images/image_02.png"));
		System.out.println("w="+size.width+";h="+size.height);	
		size = ImageUtils.getImageSize(new File("docs/test_images/image_03.gif"));
		System.out.println("w="+size.width+";h="+size.height);	
		size = ImageUtils.getImageSize(new File("docs/test_images/image_04.bmp"));
		System.out.println("w="+size.width+";h="+size.height);	
	}

}
