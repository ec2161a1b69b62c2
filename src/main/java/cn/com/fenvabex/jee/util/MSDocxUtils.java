/*
 * Converts a .docx stream into a map that holds metadata entries and, under "Content", an HTML
 * fragment wrapped in a ui-content div. toCleanHtml first copies the core properties that have
 * text, then walks the body elements in order. Paragraphs go to parseParagraph, which maps a
 * style's display name through docx2htmlStyleMap to h1–h5, li or p. Content controls and tables
 * are written inline. Whether a ul is open is threaded through the calls: each parseParagraph
 * returns that state, and the caller closes the list before a non-paragraph element and at the
 * end. Text is escaped with escapeHtml, and embedded pictures become img tags whose src comes from
 * the image parser.
 */
package cn.com.fenvabex.jee.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.VerticalAlign;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class MSDocxUtils {

	/**
	 * Keys are style display names, not style IDs, and values are HTML tag names; any style not
	 * listed renders as p. List Paragraph and all three toc levels collapse to li, so list nesting
	 * is not kept.
	 */
	private static Map<String, String> docx2htmlStyleMap = new HashMap<String, String>();

	static {
		docx2htmlStyleMap.put("heading 1", "h1");
		docx2htmlStyleMap.put("heading 2", "h2");
		docx2htmlStyleMap.put("heading 3", "h3");
		docx2htmlStyleMap.put("heading 4", "h4");
		docx2htmlStyleMap.put("heading 5", "h5");
		docx2htmlStyleMap.put("List Paragraph", "li");
		docx2htmlStyleMap.put("toc 1", "li");
		docx2htmlStyleMap.put("toc 2", "li");
		docx2htmlStyleMap.put("toc 3", "li");
	}

	public static Map<String, String> toCleanHtml(InputStream input,
			MSDocxToHtmlImageParser imageParser) throws IOException {
		// Null input gives null rather than an empty map.
		Map<String, String> result = null;
		if (input == null)
			return null;
		XWPFDocument docx = null;
		docx = new XWPFDocument(input);

		if (docx != null) {
			result = new HashMap<String, String>();
			POIXMLProperties props = docx.getProperties();
			POIXMLProperties.CoreProperties coreProps = props
					.getCoreProperties();
			if (coreProps != null) {
				// Core properties are read first, so a Title or Subtitle paragraph later in the
				// body only fills Title or Description when the core properties left it empty.
				if (StringUtils.hasText(coreProps.getTitle())) {
					result.put("Title", coreProps.getTitle());
				}
				if (StringUtils.hasText(coreProps.getCreator())) {
					result.put("Creator", coreProps.getCreator());
				}
				if (StringUtils.hasText(coreProps.getDescription())) {
					result.put("Description", coreProps.getDescription());
				}
				if (StringUtils.hasText(coreProps.getKeywords())) {
					result.put("Keywords", coreProps.getKeywords());
				}
			}
			List<IBodyElement> eles = docx.getBodyElements();
			XWPFStyles styles = docx.getStyles();
			StringBuffer content = new StringBuffer();

			// True while a ul opened at body level is still unclosed.
			boolean isLi = false;

			content.append("<div class='ui-content'>\n");

			for (IBodyElement e : eles) {
				if (e.getElementType().equals(BodyElementType.PARAGRAPH)) {
					XWPFParagraph p = (XWPFParagraph) e;
					// These paragraphs write nothing and leave isLi unchanged, so a list on either
					// side of them continues as one ul.
					if (p.isEmpty() || p.isPageBreak() || p.isWordWrap())
						continue;

					isLi = parseParagraph(p, result, styles, content, isLi,
							imageParser);

				} else {

					// Every element that is not a paragraph is handled as a table, except a content
					// control (such as a table of contents), whose text is written a paragraph a line.
					// An open list is closed before it, and the list flag is reset.
					if (isLi)
						content.append("</ul>\n");
					isLi = false;

					if (e.getElementType().equals(BodyElementType.CONTENTCONTROL)) {
						// Escaping comes before the newline replacement, so the inserted tags stay
						// markup; for example "a\nb" becomes <p>a</p>\n<p>b</p>.
						content.append("<p>" + escapeHtml(((XWPFSDT) e).getContent().getText()).replace("\n", "</p>\n<p>")
								+ "</p>\n");
						continue;
					}

					XWPFTable table = (XWPFTable) e;

					List<XWPFTableRow> rows = table.getRows();

					content.append("<table>");

					for (XWPFTableRow row : rows) {

						content.append("<tr>");

						List<XWPFTableCell> cells = row.getTableCells();

						for (XWPFTableCell cell : cells) {

							content.append("<td>");

							List<XWPFParagraph> tps = cell.getParagraphs();

							// Each cell keeps its own list state, starting closed, so a list never
							// spans cells and is closed before the cell's </td>. Cell paragraphs
							// are not filtered for emptiness or page breaks.
							boolean cellIsLi = false;

							for (XWPFParagraph tp : tps) {
								// Title and Subtitle paragraphs inside a cell can still fill the
								// metadata entries.
								cellIsLi = parseParagraph(tp, result, styles,
										content, cellIsLi, imageParser);
							}

							if (cellIsLi)
								content.append("</ul>\n");
							content.append("</td>\n");
						}
						content.append("</tr>\n");
					}

					content.append("</table>\n");
				}
			}

			// Closes a list that ran up to the last body element.
			if (isLi)
				content.append("</ul>\n");
			content.append("</div>\n");
			result.put("Content", content.toString());
		}
		return result;
	}

	/**
	 * Appends the paragraph as HTML and returns whether it was rendered as a
	 * list item, so that consecutive items share one &lt;ul&gt;.
	 */
	private static boolean parseParagraph(XWPFParagraph p,
			Map<String, String> result, XWPFStyles styles,
			StringBuffer content, boolean isLi, MSDocxToHtmlImageParser imageParser) throws IOException {
		String styleName = null;
		String htmlElemName = null;

		if (p.getStyleID() != null && styles != null && styles.getStyle(p.getStyleID()) != null) {
			// The style ID is resolved to the style's display name, and that name is the key into
			// docx2htmlStyleMap. An ID that the styles part does not define counts as no style.
			styleName = styles.getStyle(p.getStyleID()).getName();
		}

		if (styleName != null) {
			if (docx2htmlStyleMap.containsKey(styleName)) {
				htmlElemName = docx2htmlStyleMap.get(styleName);
			}

			// Only the first Title and the first Subtitle become metadata and are not rendered.
			// An open list is closed, and returning false makes a following list item open a new ul.
			if (styleName.equals("Title") && !result.containsKey("Title")) {
				result.put("Title", p.getText());
				if (isLi)
					content.append("</ul>\n");
				return false;
			} else if (styleName.equals("Subtitle")
					&& !result.containsKey("Description")) {
				result.put("Description", p.getText());
				if (isLi)
					content.append("</ul>\n");
				return false;
			}
		}

		// The open/close decision works like this: an li after an li adds nothing, an li after a
		// non-li opens a ul, and any other element after an li closes it. For example, p, li, li,
		// h1 gives <p>…</p>, <ul><li>…</li>, <li>…</li>, </ul><h1>…</h1>.
		boolean isAddUl = false;
		boolean isCloseUl = false;
		boolean isLiResult = false;

		if (htmlElemName != null) {
			if (htmlElemName.equals("li")) {
				isAddUl = (!isLi);
				isLiResult = true;
			} else {
				isCloseUl = isLi;
				isLiResult = false;
			}
		} else {
			isCloseUl = isLi;
			isLiResult = false;
		}

		if (htmlElemName == null)
			htmlElemName = "p";

		if (isCloseUl) {
			content.append("</ul>\n");
		}

		if (isAddUl) {
			content.append("<ul>");
		}

		content.append("<" + htmlElemName + ">");

		List<XWPFRun> runs = p.getRuns();

		// With no runs, the paragraph's whole text is written escaped and unformatted.
		if (runs == null || runs.size() == 0) {
			content.append(escapeHtml(p.getText()));
		} else {
			for (XWPFRun run : runs) {

				List<XWPFPicture> pics = run.getEmbeddedPictures();

				// A run that holds pictures writes only its images and not its text. When there is
				// no imageParser, the pictures are dropped.
				if (pics != null && pics.size() > 0) {
					
					if (imageParser != null) {
						
						for (XWPFPicture pic : pics) {

							String desc = pic.getDescription();
							// The parser gets the raw picture bytes and their file name, and its
							// return value is used as the src as it stands.
							String path = imageParser.parse(pic
									.getPictureData().getData(), pic
									.getPictureData().getFileName());
							content.append("<img src='" + path + "' alt='"
									+ (desc == null ? "" : escapeHtml(desc)) + "'/>");
						}
					}
				} else {

					String c = run.toString();

					// Runs made only of whitespace fail hasText and are dropped, so a space that
					// sits in its own run disappears.
					if (StringUtils.hasText(c)) {

						// Escaping comes before any wrapping, so only the added tags are markup.
						c = escapeHtml(c);

						// Wrappers nest from the inside out as sub/sup, then one of b/i/strike,
						// then underline, then colour. For example, bold red "x" becomes <span
						// style='color:#ff0000;'><b>x</b></span>.
						if (run.getSubscript() != null) {
							VerticalAlign va = run.getSubscript();
							if (va.equals(VerticalAlign.SUBSCRIPT)) {
								c = "<sub>" + c + "</sub>";
							} else if (va.equals(VerticalAlign.SUPERSCRIPT)) {
								c = "<sup>" + c + "</sup>";
							}
						}

						// Only one of these tags is applied, checked in the order bold, italic,
						// strike.
						if (run.isBold()) {
							c = "<b>" + c + "</b>";
						} else if (run.isItalic()) {
							c = "<i>" + c + "</i>";
						} else if (run.isStrike()) {
							c = "<strike>" + c + "</strike>";
						}

						if (run.getUnderline() != null
								&& run.getUnderline() != UnderlinePatterns.NONE) {
							c = "<span style='text-decoration: underline;'>"
									+ c + "</span>";
						}

						if (run.getColor() != null) {
							c = "<span style='color:#"
									+ escapeHtml(run.getColor().toLowerCase()) + ";'>" + c
									+ "</span>";
						}

						content.append(c);
					}
				}
			}
		}
		content.append("</" + htmlElemName + ">\n");
		return isLiResult;
	}

	/**
	 * Replaces the five HTML special characters with entities, so text cannot end an element or a
	 * quoted attribute; null is returned as null.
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
	 * Demo entry point: it writes Content inside a UTF-8 HTML page and prints every other entry as
	 * key:value.
	 */
	public static void main(String[] args) throws IOException {
		FileInputStream input = null;
		try {
			input = new FileInputStream(
					"/documents/my_docs/示例IDC迁移方案_demo.docx");

			Map<String, String> result = MSDocxUtils.toCleanHtml(
					input,
					new DefaultMSDocxToHtmlImageParser(
							"/projects/javaee-framework/javaee-base-framework/target",
							""));
			if (result != null) {
				Set<String> keys = result.keySet();

				for (String key : keys) {

					if (key.equals("Content")) {

						FileOutputStream out = new FileOutputStream(
								"/projects/javaee-framework/javaee-base-framework/target/docx.html");

						InputStream tmpInput = new ByteArrayInputStream(
								("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body>"
										+ result.get("Content") + "</body></html>")
										.getBytes("utf-8"));
						FileCopyUtils.copy(tmpInput, out);

					} else {
						System.out.println(key + ":" + result.get(key));
					}
				}
			}

		} finally {
			if (input != null) {
				input.close();
			}
		}
	}
}
