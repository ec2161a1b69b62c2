/*
 * Draws each slide onto an image the size of the slide show's page, passes it to an
 * MSPptxImageParser for an img src, and wraps it in a div with the escaped slide title as a
 * heading and a page-number footer. The slide divs get the ids ui_page_1, ui_page_2 and so on,
 * inside one ui-content div.
 */
package cn.com.fenvabex.jee.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;

public class MSPptxUtils {
	
	/**
	 * Returns null for null input. At most maxPages slides are rendered, and the first slide is always
	 * rendered even when maxPages is zero or negative.
	 */
	public static String toCleanHtml(InputStream input, MSPptxImageParser imageParser, int maxPages) throws IOException {
		if(input!=null) {
			XMLSlideShow slideShow = new XMLSlideShow(input);
			Dimension dim = slideShow.getPageSize();
			XSLFSlide[] slides = slideShow.getSlides();
			StringBuffer sb = new StringBuffer();
			int page = 1;
			
			sb.append("<div class='ui-content'>\n");
			
			for(XSLFSlide slide : slides) {
				
				sb.append("<div id='ui_page_" + page + "' class='ui-ppt-slide'>\n<h2>" + escapeHtml(slide.getTitle()) + "</h2>\n");
				
				// A new image is made for each slide; TYPE_INT_ARGB pixels start fully
				// transparent.
				BufferedImage image = new BufferedImage(dim.width,dim.height, BufferedImage.TYPE_INT_ARGB);
			    Graphics2D graphics = (Graphics2D)image.getGraphics();
			    slide.draw(graphics);
			    
			    // Without a parser the slide is still drawn, but no img is written.
			    if(imageParser!=null) {
			    	String path = imageParser.parse(image);
				    sb.append("<img src='" + path + "'/>\n");
			    }
			    
			    sb.append("<div class='ui-page'><b>" + page + "</b></div>");
			    
			    sb.append("</div>\n");
			    
			    page++;
			    
			    // page already counts the next slide. With maxPages 3, page becomes 4 after the
			    // third slide and the loop stops.
			    if(page>maxPages) {
			    	break;
			    }
			}
			sb.append("</div>\n");
			
			return sb.toString();
			
 		}
		return null;
	}

	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	public static void main(String args[]) throws IOException {
		 FileInputStream input = null;
		 try {
			 input = new FileInputStream("/documents/my_docs/\u524d\u7aef\u5f00\u53d1\u7684\u6289\u62e9.pptx");
			 String result = MSPptxUtils.toCleanHtml(input, new DefaultMSPptxImageParser("/projects/javaee-framework/javaee-base-framework/target", ""), 1);
			 System.out.println(result);
		 }finally {
			if(input!=null) {
		    	 input.close();
		     } 
		 }
	}

}
