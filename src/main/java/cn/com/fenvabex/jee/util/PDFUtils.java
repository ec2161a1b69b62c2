/*
 * Converts a PDF into an optional bookmark list followed by a ui-content div with one div per
 * rendered page. Pages are rasterised by PDFBox, handed to a PDFImageParser for the img src, and
 * given ids ui_page_N counting from 1. Outline entries link to those ids using the page number
 * taken from each bookmark's destination, either directly or through the named-destination tree
 * searched by findByName. The loaded document is closed in a finally block.
 */
package cn.com.fenvabex.jee.util;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class PDFUtils {

	/**
	 * Returns null for null input. imageParser is called for every rendered page. At most maxPages
	 * pages are rendered, and the first page always is.
	 */
	public static String toCleanHtml(InputStream input, PDFImageParser imageParser, int maxPages) throws IOException {

		if (input != null) {
			// The whole document is loaded here and closed in the finally below, even when
			// rendering or the parser throws.
			PDDocument doc = PDDocument.load(input);
			try {
				List<PDPage> pages = doc.getDocumentCatalog().getAllPages();

				StringBuffer sb = new StringBuffer();

				PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();

				// The outline is written only when the PDF has bookmarks, and it sits before the
				// ui-content div, not inside it.
				if (outline != null) {
					PDDestinationNameTreeNode tree = null;
					// The names dictionary is optional. Without it, tree stays null and named
					// destinations render as plain titles.
					if (doc.getDocumentCatalog().getNames() != null) {
						tree = doc.getDocumentCatalog().getNames().getDests();
					}
					StringBuffer outlineSb = new StringBuffer("<ul class='ui-outline'>\n");
					// Only the first top-level item is passed, because generateOutline follows the
					// sibling chain itself.
					generateOutline(outlineSb, outline.getFirstChild(), tree);
					outlineSb.append("</ul>\n");
					sb.append(outlineSb.toString());
				}

				int pageCount = 1;

				sb.append("<div class='ui-content'>\n");

				for (PDPage page : pages) {
					BufferedImage img = page.convertToImage();
					String path = imageParser.parse(img);
					sb.append("<div class='ui-pdf-page' id='ui_page_" + pageCount + "'><img src='" + path
							+ "'/><div class='ui-page'><b>" + pageCount + "</b></div></div>\n");

					pageCount++;

					// With maxPages 2, pageCount becomes 3 after the second page and the loop
					// stops.
					if (pageCount > maxPages) {
						break;
					}
				}
				sb.append("</div>\n");

				return sb.toString();
			} finally {
				doc.close();
			}
		}

		return null;
	}

	/**
	 * Writes the item as an li, recurses into its first child inside a nested ul, then recurses to
	 * the next sibling. A single call on the first item therefore writes the whole chain,
	 * depth-first and in document order.
	 */
	private static void generateOutline(StringBuffer sb, PDOutlineItem item, PDDestinationNameTreeNode tree)
			throws IOException {

		if (item != null) {
			sb.append("<li>\n");
			PDDestination dest = item.getDestination();
			// The title stays plain escaped text unless the destination resolves to a page
			// destination. Any other kind of destination, or a failed name lookup, leaves it
			// unlinked.
			String title = escapeHtml(item.getTitle());
			if (dest != null) {
				if (dest instanceof PDPageDestination) {
					PDPageDestination pdest = (PDPageDestination) dest;
					title = "<a href='#ui_page_" + pdest.findPageNumber() + "'>" + escapeHtml(item.getTitle()) + "</a>";
				} else if (dest instanceof PDNamedDestination && tree != null) {
					PDNamedDestination ndest = (PDNamedDestination) dest;
					Object obj = findByName(tree, ndest.getNamedDestination());
					// The lookup can return an object that is not a page destination; only a page
					// destination becomes a link.
					if (obj != null && obj instanceof PDPageDestination) {
						title = "<a href='#ui_page_" + ((PDPageDestination) obj).findPageNumber() + "'>" + escapeHtml(item.getTitle()) + "</a>";
					}
				}
			}
			sb.append(title);
			if (item.getFirstChild() != null) {
				sb.append("<ul>");
				generateOutline(sb, item.getFirstChild(), tree);
				sb.append("</ul>\n");
			}
			sb.append("</li>\n");
			generateOutline(sb, item.getNextSibling(), tree);
		}
	}

	/**
	 * Replaces the five HTML special characters with entities; null is returned as null.
	 */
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

	/**
	 * Looks the name up in this node, otherwise descends into each kid
	 * that is a destination name tree.
	 */
	private static Object findByName(PDDestinationNameTreeNode tree, String name) throws IOException {
		// A null tree, or a name found nowhere, returns null. A name held directly by this node
		// wins over its kids, and among the kids the first match in list order is returned.
		if (tree != null) {
			Map<String, COSObjectable> names = tree.getNames();
			if (names != null && names.containsKey(name)) {
				return names.get(name);
			} else {
				List<PDNameTreeNode> kids = tree.getKids();
				if (kids != null) {
					for (PDNameTreeNode kid : kids) {
						if (kid instanceof PDDestinationNameTreeNode) {
							// The kids are searched in turn until one of them knows the name.
							Object found = findByName((PDDestinationNameTreeNode) kid, name);
							if (found != null)
								return found;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Demo entry point that renders only the first page and prints the HTML.
	 */
	public static void main(String args[]) throws FileNotFoundException, IOException {
		String result = PDFUtils.toCleanHtml(new FileInputStream("/documents/javascript/safari_javascript_programming_topics.pdf"), new DefaultPDFImageParser("./target/pdf", ""), 1);
		System.out.println(result);
	}

}
