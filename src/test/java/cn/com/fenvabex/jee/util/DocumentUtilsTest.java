/*
 * Builds Office and PDF files in memory with POI and PDFBox and checks the HTML that MSDocxUtils,
 * MSExcelUtils, MSPptxUtils and PDFUtils make from them. Each test writes its document to a byte
 * array and passes those bytes back in as a stream. Converters that render images get a default
 * image parser pointed at a fresh temporary folder with the base URL "img/". Rendered slides and
 * pages are checked by reading the written PNG back and counting dark pixels, so the text must be
 * drawn but its exact pixels are not compared.
 */
package cn.com.fenvabex.jee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.xmlbeans.XmlCursor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtContentBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;

public class DocumentUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Counts opaque pixels darker than mid grey. */
	private static int darkPixels(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				// The alpha byte must exceed 128 and the R+G+B sum must stay under 384, three
				// times 128; opaque black (0xFF000000) counts, while white and fully transparent
				// pixels do not.
				if (rgb >>> 24 > 128 && (rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff) < 384)
					n++;
			}
		return n;
	}

	/** The image written for the n-th img src of the HTML (base URL "img/"). */
	private static BufferedImage image(String html, File dir, int n) throws Exception {
		// Piece 0 of the split is the text before the first image, so n counts from 1; the first
		// 10 characters of piece n are a six-character name plus ".png".
		String name = html.split("<img src='img/")[n].substring(0, 10);
		assertTrue(name, name.matches("[a-z0-9]{6}\\.png"));
		return ImageIO.read(new File(dir, name));
	}

	/** A paragraph style; its name is what MSDocxUtils maps to an element. */
	private static void addStyle(XWPFDocument doc, String id, String name) {
		CTStyle style = CTStyle.Factory.newInstance();
		style.setStyleId(id);
		style.addNewName().setVal(name);
		doc.createStyles().addStyle(new XWPFStyle(style));
	}

	private static void styled(XWPFParagraph p, String style, String text) {
		p.setStyle(style);
		p.createRun().setText(text);
	}

	@Test
	public void docxToCleanHtmlWithMetadataAndPictures() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		doc.getProperties().getCoreProperties().setTitle("Plan");
		addStyle(doc, "Heading1", "heading 1");
		styled(doc.createParagraph(), "Heading1", "Intro");
		XWPFParagraph p = doc.createParagraph();
		XWPFRun bold = p.createRun();
		bold.setText("a<b");
		bold.setBold(true);
		XWPFRun picRun = p.createRun();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// 76200 and 38100 EMU are 8 and 4 pixels at 9525 EMU per pixel, the size of the PNG made
		// above.
		XWPFPicture pic = picRun.addPicture(new ByteArrayInputStream(png.toByteArray()), Document.PICTURE_TYPE_PNG,
				"pic.png", 76200, 38100);
		// POI 3.10 fills in a copy of the picture element and leaves <pic:pic/> in the run empty
		XmlCursor cur = picRun.getCTR().getDrawingArray(0).getInlineArray(0).getGraphic().getGraphicData().newCursor();
		cur.toFirstChild();
		cur.getObject().set(pic.getCTPicture());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);

		File dir = tmp.newFolder();
		// Pictures are written into dir and linked under "img/"; the result map carries the core
		// title as "Title" and the HTML as "Content".
		Map<String, String> result = MSDocxUtils.toCleanHtml(new ByteArrayInputStream(out.toByteArray()),
				new DefaultMSDocxToHtmlImageParser(dir.getPath(), "img/"));

		assertEquals("Plan", result.get("Title"));
		// The "heading 1" style becomes h1 and the bold run becomes b with < escaped. The picture
		// becomes an img named image1.png in the same paragraph, with the picture's file name as
		// alt.
		assertEquals("<div class='ui-content'>\n<h1>Intro</h1>\n"
				+ "<p><b>a&lt;b</b><img src='img/image1.png' alt='pic.png'/></p>\n</div>\n", result.get("Content"));
		// The file on disk is the 8-pixel-wide PNG itself.
		assertEquals(8, ImageIO.read(new File(dir, "image1.png")).getWidth());
	}

	@Test
	public void docxListsCloseBeforeATableInACellAndAtTheEnd() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		addStyle(doc, "ListParagraph", "List Paragraph");
		// Three "List Paragraph" paragraphs, with the middle one inside a one-cell table.
		styled(doc.createParagraph(), "ListParagraph", "a");
		styled(doc.createTable().getRow(0).getCell(0).getParagraphs().get(0), "ListParagraph", "b");
		styled(doc.createParagraph(), "ListParagraph", "c");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);

		// Each list is closed before the table starts, at the end of the cell and at the end of
		// the body, so no ul crosses a table boundary; a null image parser is accepted for a
		// document without pictures.
		assertEquals("<div class='ui-content'>\n<ul><li>a</li>\n</ul>\n"
				+ "<table><tr><td><ul><li>b</li>\n</ul>\n</td>\n</tr>\n</table>\n<ul><li>c</li>\n</ul>\n</div>\n",
				MSDocxUtils.toCleanHtml(new ByteArrayInputStream(out.toByteArray()), null).get("Content"));
	}

	@Test
	public void docxWithUndefinedStylesAndAContentControl() throws Exception {
		// The first pass has no styles part at all; the second has one that lacks the "Missing"
		// style.
		for (boolean withStyles : new boolean[] { false, true }) {
			XWPFDocument doc = new XWPFDocument();
			if (withStyles)
				addStyle(doc, "Heading1", "heading 1");
			styled(doc.createParagraph(), "Missing", "a");
			// A block content control built from raw XML beans, with empty properties and two
			// one-run paragraphs.
			CTSdtBlock toc = doc.getDocument().getBody().addNewSdt();
			toc.addNewSdtPr();
			CTSdtContentBlock lines = toc.addNewSdtContent();
			lines.addNewP().addNewR().addNewT().setStringValue("Intro 1");
			lines.addNewP().addNewR().addNewT().setStringValue("Plan 2");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.write(out);

			// In both passes the paragraph with an unknown style comes out as a plain p, and so do
			// the paragraphs inside the content control.
			assertEquals("<div class='ui-content'>\n<p>a</p>\n<p>Intro 1</p>\n<p>Plan 2</p>\n</div>\n",
					MSDocxUtils.toCleanHtml(new ByteArrayInputStream(out.toByteArray()), null).get("Content"));
		}
	}

	@Test
	public void xlsAndXlsxToHtmlTables() throws Exception {
		// The same check runs for the binary .xls and the OOXML .xlsx workbook.
		for (Workbook book : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() }) {
			// Only row 1 is created, with cells 0 and 2.
			Row row = book.createSheet("Q&A").createRow(1);
			row.createCell(0).setCellValue("a<b");
			row.createCell(2).setCellValue(3);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			book.write(out);

			// The missing row 0 and cell 1 produce no markup, the sheet name and cell text are
			// escaped, and the number prints as the double 3.0.
			assertEquals("<div class='ui-content'>\n<div class='ui-xls-sheet'>\n"
					+ "<h2 class='ui-xls-sheet-name'>Q&amp;A</h2>\n<table>\n<tr style=''>\n"
					+ "<td style=''>a&lt;b</td>\n<td style=''>3.0</td>\n</tr>\n</table>\n</div>\n</div>\n",
					MSExcelUtils.toCleanHtml(new ByteArrayInputStream(out.toByteArray())));
		}
	}

	@Test
	public void pptxToSlideImagesAndHtml() throws Exception {
		XMLSlideShow ppt = new XMLSlideShow();
		// Both slides use the title-only layout, and placeholder 0 receives the title text.
		XSLFSlideLayout layout = ppt.getSlideMasters()[0].getLayout(SlideLayout.TITLE_ONLY);
		ppt.createSlide(layout).getPlaceholder(0).setText("One & only");
		ppt.createSlide(layout).getPlaceholder(0).setText("Two");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ppt.write(out);

		File dir = tmp.newFolder();
		// With the last argument set to 1, the HTML below holds only the first slide's div, title,
		// image and page marker "1".
		String html = MSPptxUtils.toCleanHtml(new ByteArrayInputStream(out.toByteArray()),
				new DefaultMSPptxImageParser(dir.getPath(), "img/"), 1);

		assertTrue(html, html.matches("<div class='ui-content'>\n<div id='ui_page_1' class='ui-ppt-slide'>\n"
				+ "<h2>One &amp; only</h2>\n<img src='img/\\w+\\.png'/>\n<div class='ui-page'><b>1</b></div></div>\n</div>\n"));
		BufferedImage slide = image(html, dir, 1);
		// The slide image is rendered at the presentation's page width.
		assertEquals(ppt.getPageSize().width, slide.getWidth());
		// More than 100 dark pixels shows that the title text was drawn, not just the background.
		assertTrue("title text drawn", darkPixels(slide) > 100);
	}

	@Test
	public void pdfToOutlineAndPageImages() throws Exception {
		PDDocument doc = new PDDocument();
		// Three default pages; text goes on the first only, so page 2 renders blank.
		for (int i = 0; i < 3; i++)
			doc.addPage(new PDPage());
		PDPage[] pages = (PDPage[]) doc.getDocumentCatalog().getAllPages().toArray(new PDPage[3]);
		PDPageContentStream text = new PDPageContentStream(doc, pages[0]);
		text.beginText();
		text.setFont(PDType1Font.HELVETICA_BOLD, 72);
		text.moveTextPositionByAmount(50, 600);
		text.drawString("Hello");
		text.endText();
		text.close();
		// chapter 1 points at page 1, chapter 2 at the named destination "c2" (page 2) in the second kid
		PDPageDestination page1 = new PDPageFitDestination(), page2 = new PDPageFitDestination();
		page1.setPage(pages[0]);
		page2.setPage(pages[1]);
		// Two leaf nodes hang under a root that holds only kids, so "c2" is found in the second
		// kid rather than at the root.
		PDDestinationNameTreeNode first = new PDDestinationNameTreeNode(), second = new PDDestinationNameTreeNode();
		first.setNames(Collections.singletonMap("c1", page1));
		second.setNames(Collections.singletonMap("c2", page2));
		PDDestinationNameTreeNode dests = new PDDestinationNameTreeNode();
		dests.setKids(Arrays.asList(first, second));
		PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
		names.setDests(dests);
		doc.getDocumentCatalog().setNames(names);
		PDDocumentOutline outline = new PDDocumentOutline();
		PDOutlineItem c1 = new PDOutlineItem(), c2 = new PDOutlineItem();
		c1.setTitle("Chapter <1>");
		c1.setDestination(page1);
		c2.setTitle("Chapter 2");
		// c2 points at a name, not a page; the converter resolves it through the names tree to
		// page 2.
		c2.setDestination(new PDNamedDestination("c2"));
		outline.appendChild(c1);
		outline.appendChild(c2);
		doc.getDocumentCatalog().setDocumentOutline(outline);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		doc.close();

		File dir = tmp.newFolder();
		// With a limit of 2, only the first two of the three pages are rendered.
		String html = PDFUtils.toCleanHtml(new ByteArrayInputStream(out.toByteArray()),
				new DefaultPDFImageParser(dir.getPath(), "img/"), 2);

		// Both outline entries link to page anchors: the direct destination to ui_page_1 and the
		// named one to ui_page_2, with the titles escaped.
		assertTrue(html, html.startsWith("<ul class='ui-outline'>\n<li>\n<a href='#ui_page_1'>Chapter &lt;1&gt;</a></li>\n"
				+ "<li>\n<a href='#ui_page_2'>Chapter 2</a></li>\n</ul>\n<div class='ui-content'>\n"
				+ "<div class='ui-pdf-page' id='ui_page_1'><img src='img/"));
		// Splitting on "<img " gives three pieces, so the HTML holds exactly two images.
		assertEquals(3, html.split("<img ").length);
		assertTrue("page 1 shows its text", darkPixels(image(html, dir, 1)) > 1000);
		// Page 2 has no content, so its image has no dark pixels at all.
		assertEquals("page 2 is blank", 0, darkPixels(image(html, dir, 2)));
	}
}
