/*
 * Reads a manifest XML stream into a flat list of VCWItem entries, each carrying the VCWTag
 * entries found after it. parse walks the document once with a pull parser and tracks nesting
 * depth in a counter. If anything in the walk throws, it logs the error and returns null. The
 * stream is closed in every case.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import android.util.Log;
import android.util.Xml;

import cn.com.fenvabex.jee.android.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class VCWManifest implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String LOG_TAG = "VCWManifest";

	public List<VCWItem> items;

	public static VCWManifest parse(InputStream input) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(input, null);

			List<VCWItem> itemList = new ArrayList<VCWItem>();
			VCWItem currentItem = null;
			// level is the depth the next item will get: items start at 1 and each open item adds
			// one, so in <item a><item b/></item><item c/> a and c get 1 and b gets 2.
			int level = 1;

			int eventType = parser.getEventType();
			while (true) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("item")) {
						currentItem = new VCWItem();
						currentItem.id = parser.getAttributeValue(null, "id");

						String v = parser.getAttributeValue(null, "video-entry");
						// An empty or literal "null" video-entry leaves mediaId at 0; any other
						// non-number throws, and parse returns null.
						if (!StringUtils.isEmpty(v) && !"null".equals(v)) {
							currentItem.mediaId = Long.parseLong(v);
						}

						currentItem.title = parser.getAttributeValue(null, "title");

						itemList.add(currentItem);

						currentItem.level = level;
						level++;
					} else if (parser.getName().equals("tag")) {
						// Tags attach to the item most recently opened, even after it has closed;
						// a tag before any item throws, and parse returns null.
						List<VCWTag> tagList = currentItem.tags;
						if (tagList == null) {
							currentItem.tags = new ArrayList<VCWTag>();
							tagList = currentItem.tags;
						}

						VCWTag tag = new VCWTag();
						tag.id = parser.getAttributeValue(null, "id");
						String t = parser.getAttributeValue(null, "time");
						if (!StringUtils.isEmpty(t)) {
							tag.time = Long.parseLong(t);
						}
						tag.title = parser.getAttributeValue(null, "title");
						tag.ctx = parser.getAttributeValue(null, "ctx");
						// A missing visible attribute gives false, not the field's default of
						// true.
						tag.visible = "true".equals(parser.getAttributeValue(null, "visible"));
						tag.objective = "true".equals(parser.getAttributeValue(null, "is-objective"));
						String s = parser.getAttributeValue(null, "objScore");
						if (!StringUtils.isEmpty(s) && !"null".equals(s)) {
							tag.objScore = Integer.valueOf(s);
						} else {
							tag.objScore = 0;
						}
						tag.quizId = parser.getAttributeValue(null, "quiz");

						tagList.add(tag);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("item")) {
						level--;
					}
				}

				eventType = parser.next();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}

			VCWManifest vm = new VCWManifest();
			vm.items = itemList;

			return vm;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
			}
		}

		return null;
	}
}
