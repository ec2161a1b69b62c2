/*
 * Four static pull parsers each read a UTF-8 XML stream in one forward pass: a courseware catalog
 * with video auth domains, FLV cue points with a video URL, a Flash catalog with its resources,
 * and the first Flash video URL. Each loop switches on the event type, sets boolean flags on start
 * tags and clears them on end tags, and sends TEXT events to the object being built according to
 * those flags. A depth counter raised and lowered on item tags gives each item its level. Parse
 * and I/O exceptions are printed and the partly built result is returned; no method closes the
 * stream.
 */
package cn.com.fenvabex.eplatform.android.cws.xml;

import cn.com.fenvabex.eplatform.android.cws.model.CoursewareCata;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareCatas;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareFlashCata;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareFlashCatas;
import cn.com.fenvabex.eplatform.android.cws.model.CoursewareFlashRes;
import cn.com.fenvabex.eplatform.android.cws.model.CuePoint;
import cn.com.fenvabex.eplatform.android.cws.model.FLVCoreCuePoint;
import cn.com.fenvabex.jee.android.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @className: ParseCoursewareCata.java 解析课件目录xml
 */
public class ParseCoursewareCata {
    
    /**
     * 
     * @descr 解析课件目录xml
     * @param inputStream
     */
    public static CoursewareCatas getCoursewareCata(InputStream inputStream) {
    	// Its lists are attached only when a config end tag is read, so input without one returns
    	// catas with those fields as CoursewareCatas leaves them.
    	CoursewareCatas catas = new CoursewareCatas();
        List<CoursewareCata> coursewareCatas = new ArrayList<CoursewareCata>();
        CoursewareCata coursewareCata = null;
        // Collects the domain of each videoAuthInfo element that passes the security and auth
        // checks below.
        List<String> videoAuthInfo = new ArrayList<String>();
      
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            // 单个解析事件
            int eventType = parser.getEventType();

            // Once a manifest start tag is seen this stays true for the rest of the stream; item,
            // orderLabel and title tags before it are ignored.
            boolean isRequired = false;// 只用到manifest以下的内容
            
            boolean isOrderLabel = false; // orderLabel列
            boolean isTitle = false; // title标题列
            boolean isSecurity = false;//加密
            // Level given to the next item: raised at each item start and lowered at each item
            // end, so an item nested in a top item gets 2 and a following top item gets 1 again.
            int deep = 1;//层级
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                	
                    break;
                case XmlPullParser.START_TAG:
                    String startTagName = parser.getName();
                    if (startTagName.equals("manifest")) {
                        isRequired = true;
                    }
                    if(startTagName.equals("config")){
                    	// Boolean.valueOf is true only for "true" in any letter case; a missing
                    	// attribute gives false.
                    	isSecurity = Boolean.valueOf(parser.getAttributeValue(null, "security"));
                    }
                    if(startTagName.equals("videoAuthInfo")){
                    	boolean auth = Boolean.valueOf(parser.getAttributeValue(null, "auth"));
                    	// Relies on a config start tag appearing earlier in the stream, since
                    	// isSecurity is set only there; both flags must be true.
                    	if(isSecurity && auth){
                    		String domain = parser.getAttributeValue(null, "domain");
                        	// Empty domains and the literal text "null" are dropped.
                        	if(!StringUtils.isEmpty(domain) && !"null".equals(domain)){
                        		videoAuthInfo.add(domain);
                        	}
                    	}
                    }
                    if (isRequired) {

                        if (startTagName.equals("item")) {

                            // 得到 type null为课件菜单 0 1 2菜单
                            // 3习题 ，4参考资料，5附件， 6作者信息， 7知识点，8笔记
                            String type = parser.getAttributeValue(null,
                                    "type");

                            // A new object for each item start; TEXT events write into it until
                            // the next item start replaces it or any item end clears it.
                            coursewareCata = new CoursewareCata();
                            coursewareCata.id = parser.getAttributeValue(null,
                                    "id");
                            coursewareCata.assetType = parser
                                    .getAttributeValue(null, "assetType");
                            // href格式：地址?开始时间&结束时间
                            String href = parser.getAttributeValue(null, "href");
                            if(!StringUtils.isEmpty(href)){
                                coursewareCata.href = href;
                                int middleIndex = href.indexOf("?");
                                int lastIndex = href.indexOf("&");
                                // Example: "v.mp4?10&20" gives href "v.mp4", startTime 10 and
                                // endTime 20; "v.mp4?10" sets only startTime 10; with no "?", or
                                // "?" as the first character, href stays whole and the times are
                                // not touched. A non-numeric time throws NumberFormatException,
                                // which neither catch block handles.
                                if(middleIndex > 0){
                                    coursewareCata.href = href.substring(0, middleIndex);
                                    
                                    if(lastIndex > 0){
                                        String startTime = href.substring(middleIndex+1, lastIndex);
                                        if(!StringUtils.isEmpty(startTime)){
                                            coursewareCata.startTime = Long.parseLong(startTime);
                                        }
                                        String endTime = href.substring(lastIndex+1);
                                        if(!StringUtils.isEmpty(endTime)){
                                            coursewareCata.endTime = Long.parseLong(endTime);
                                        }
                                    }else{
                                        String startTime = href.substring(middleIndex+1);
                                        if(!StringUtils.isEmpty(startTime)){
                                            coursewareCata.startTime = Long.parseLong(startTime);
                                        }
                                    }
                                    
                                }
                            }
                            
                            // 类型不为3习题菜单则加入 目录项
                            if(!"3".equals(type)){
                            	// Items of type 3 are still built and receive their text but are
                            	// never added; deep is raised for them as well, so their children
                            	// keep their true nesting level.
                            	coursewareCata.level = deep;
                            	coursewareCatas.add(coursewareCata);
                            }
                            
                            deep++;
                        } else if (startTagName.equals("orderLabel")) {
                            isOrderLabel = true;
                        } else if (startTagName.equals("title")) {
                            isTitle = true;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = parser.getName();
                    if (endTagName.equals("item") && isRequired) {
                    	// Each item end undoes the increment from its start, keeping deep at the
                    	// current nesting depth plus one.
                    	deep--;
                        coursewareCata = null;
                    } else if (endTagName.equals("orderLabel") && isRequired) {
                        isOrderLabel = false;
                    } else if (endTagName.equals("title") && isRequired) {
                        isTitle = false;
                    } else if (endTagName.equals("config")){
                    	// The lists are assigned by reference, so items read after this end tag
                    	// still join them.
                    	catas.coursewareCata = coursewareCatas;
                    	catas.videoAuthInfo = videoAuthInfo;
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // Empty text and text that trims to "null" are stored as "". Text is kept only
                    // while an orderLabel or title flag is set and an item is being read, so a
                    // title outside any item, or after a child item has closed, is skipped.
                    if (StringUtils.isEmpty(text) || "null".equals(text.trim())) {
                        text = "";
                    }

                    // orderLabel is tested first, so when both flags are set the text goes to
                    // orderLabel.
                    if (isOrderLabel && coursewareCata != null) {
                        coursewareCata.orderLabel = text;
                    } else if (isTitle && coursewareCata != null) {
                        coursewareCata.title = text;
                    }
                    break;
                }
                // next() also reports the whitespace between tags as TEXT, which is why the TEXT
                // branch checks the flags before writing.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returned after a parse or I/O error as well, holding whatever had been attached by then.
        return catas;
    }
    
    /**
     * 
     * @descr 解析FLV打点的xml
     * @param inputStream
     */
    public static FLVCoreCuePoint parseFLVCoreCuePoints(InputStream inputStream) {

        // Created only at the FLVCoreCuePoints start tag; without that tag the method returns
        // null.
        FLVCoreCuePoint flvpoint = null;

        List<CuePoint> cuepointList = new ArrayList<CuePoint>();
        // The current cue point, replaced at each CuePoint start; TEXT for Time, Name, Type and
        // Value writes into it.
        CuePoint cuepoint = null;
        try {
            // 得到pull解析器
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            // 单个解析事件
            int eventType = parser.getEventType();

            // 视频地址集合
            String flvDefault = null;
            // One map per Mode element, with keys "code" and "res", used for the fallback at the
            // Video end tag.
            List<HashMap<String, String>> flvModes = new ArrayList<HashMap<String, String>>();
            // 打点信息
            boolean isTime = false;
            boolean isName = false;
            boolean isType = false;
            // 获取到打点url名称的标识
            boolean isParameters = false;
            // Name is shared by cue points and their parameters; these flags record which one the
            // current Name belongs to, chosen by whether a Parameters element is open.
            boolean isParametersName = false;
            boolean isCuePointName = false;
            boolean isParametersValue = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:

                    break;
                case XmlPullParser.START_TAG:
                    String startTagName = parser.getName();

                    if (startTagName.equals("FLVCoreCuePoints")) {
                        flvpoint = new FLVCoreCuePoint();
                    } else if (startTagName.equals("Video")) {
                        flvDefault = parser.getAttributeValue(null, "default");
                    } else if (startTagName.equals("Mode")) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("code", parser.getAttributeValue(null, "code"));
                        String flvResource = parser.getAttributeValue(null,
                                "res");
                        map.put("res", flvResource);
                        // 高清标清信息
                        if (flvResource.endsWith("_a.flv")) {
                            flvpoint.flvUrl = flvResource;
                        }

                        flvModes.add(map);
                    } else if (startTagName.equals("CuePoint")) {
                        cuepoint = new CuePoint();
                    } else if (startTagName.equals("Time")) {
                        isTime = true;
                    } else if (startTagName.equals("Name")) {
                        isName = true;
                        if (isParameters) {
                            // 视频地址
                            isParametersName = true;
                            isCuePointName = false;
                        } else {
                            // 字幕
                            isCuePointName = true;
                            isParametersName = false;
                        }
                    } else if (startTagName.equals("Type")) {
                        isType = true;
                    } else if (startTagName.equals("Parameters")) {
                        isParameters = true;
                    } else if (startTagName.equals("Value")) {
                        isParametersValue = true;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = parser.getName();
                    if (endTagName.equals("FLVCoreCuePoints")) {
                        // The list is attached by reference when the root element closes.
                        flvpoint.items = cuepointList;
                        // 需要解析的打点相关
                    } else if (endTagName.equals("CuePoint")) {
                        // Only cue points whose parameter name is "url" or "part" are kept; the
                        // rest are read and discarded.
                        if(cuepoint.parameterName.equals("url") || cuepoint.parameterName.equals("part")){
                            cuepointList.add(cuepoint);
                        }
                    } else if (endTagName.equals("Time")) {
                        isTime = false;
                    } else if (endTagName.equals("Name")) {
                        isName = false;
                    } else if (endTagName.equals("Type")) {
                        isType = false;
                        // 需要解析的打点相关
                    } else if (endTagName.equals("Parameters")) {
                        isParameters = false;
                    } else if (endTagName.equals("Value")) {
                        isParametersValue = false;
                    } else if (endTagName.equals("Video")) {

                        // Fallback used when no Mode res ended in "_a.flv": start from the first
                        // mode's res, then any mode that has flvDefault among its values (code or
                        // res) replaces it, the last match winning. Example: modes (h, x) and (s,
                        // y) with default "s" give "y"; with no match they give "x". With no modes
                        // flvUrl stays empty.
                        if (StringUtils.isEmpty(flvpoint.flvUrl)) {
                            // 默认取第一个,然后查找标记为默认的视频
                            String flv = null;
                            if (flvModes != null && flvModes.size() > 0) {
                                int length = flvModes.size();
                                HashMap<String, String> map = null;
                                for (int i = 0; i < length; i++) {
                                    map = flvModes.get(i);
                                    if (i == 0)
                                        flv = map.get("res");
                                    if (map.containsValue(flvDefault)) {
                                        flv = map.get("res");
                                    }
                                }
                                flvpoint.flvUrl = flv;
                            }
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // The flags are checked in the order Time, Name, Type, Value, so only the
                    // first one set takes the text. Time text goes through Integer.parseInt, and a
                    // non-numeric value throws NumberFormatException past the catch blocks.
                    if (isTime) {
                        cuepoint.startTime = Integer.parseInt(text);
                    } else if (isName) {
                        if (isCuePointName) {
                            cuepoint.name = text;
                        } else if (isParametersName) {
                            cuepoint.parameterName = text;
                        }
                    } else if (isType) {
                        cuepoint.type = text;
                    } else if (isParametersValue) {
                        cuepoint.parameterValue = text;
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return flvpoint;
    }
    
    /**
     * 
     * @descr 解析flash课件目录和资源xml
     * @param inputStream
     */
    public static CoursewareFlashCatas parseFlashCoursewareCata(InputStream inputStream) {
        // flashCataItems is attached at the organizations end tag and flashRes at the resources
        // end tag; a stream missing either leaves that field as CoursewareFlashCatas sets it.
        CoursewareFlashCatas flashCatas = new CoursewareFlashCatas();
        List<CoursewareFlashCata> flashCataItems = new ArrayList<CoursewareFlashCata>();
        List<CoursewareFlashRes> flashRes = new ArrayList<CoursewareFlashRes>();
        CoursewareFlashCata flashItem = null;
        CoursewareFlashRes flashResTemp = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            // 单个解析事件
            int eventType = parser.getEventType();
            
            // Set at each item start and cleared at any item end, so once a nested item closes, a
            // later title in its parent is ignored.
            boolean isItem = false;
            boolean isTitle = false; // title标题列
            int deep = 1;//层级
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String startTagName = parser.getName();
                    if (startTagName.equals("item")) {
                        flashItem = new CoursewareFlashCata();
                        // Added before its fields are filled; the list holds every item in
                        // document order, with no filtering by type.
                        flashCataItems.add(flashItem);
                        // level is deep before the increment: top items get 1 and their children
                        // get 2.
                        flashItem.level = deep;
                        flashItem.id = parser.getAttributeValue(null, "identifier");
                        flashItem.refId = parser.getAttributeValue(null, "identifierref");
                        deep++;
                        isItem = true;
                    } else if (startTagName.equals("title")) {
                        isTitle = true;
                    } else if(startTagName.equals("resource")){
                        flashResTemp = new CoursewareFlashRes();
                        flashRes.add(flashResTemp);
                        // The prefixed attribute name is matched as written, since a parser from
                        // the factory is not namespace-aware unless configured to be.
                        flashResTemp.scormType = parser.getAttributeValue(null, "adlcp:scormType");
                        flashResTemp.href = parser.getAttributeValue(null, "href");
                        flashResTemp.id = parser.getAttributeValue(null, "identifier");
                        flashResTemp.type = parser.getAttributeValue(null, "type");
                    } else if(startTagName.equals("file")){
                        // The file href goes to the most recent resource; when there are several
                        // file elements the last one wins.
                        flashResTemp.fileHref = parser.getAttributeValue(null, "href");
                    }
                    
                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = parser.getName();
                    if (endTagName.equals("organizations")) {
                        flashCatas.flashCataItems = flashCataItems;
                    }else if(endTagName.equals("item")){
                        deep--;
                        isItem = false;
                    }else if(endTagName.equals("title")){
                        isTitle = false;
                    }else if(endTagName.equals("resources")){
                        flashCatas.flashRes = flashRes;
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // Unlike the catalog parser, the text is not trimmed before the "null" test,
                    // and skipped text leaves the title untouched.
                    if (StringUtils.isEmpty(text) || "null".equals(text)) {
                        break;
                    }

                    if(isTitle && isItem){
                        // Written to the most recently created item; if several TEXT events arrive
                        // inside one title, the last one stays.
                        flashItem.title = text;
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return flashCatas;
    }
    
    /**
     * 
     * @descr 解析flash课件的flv的地址(取第一个Video节点)
     * @param inputStream
     */
    public static String parseFlashFlvUrl(InputStream inputStream){
        // Stays null when the stream has no Video element or parsing fails before one is reached.
        String flvUrl = null;
        
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            // 单个解析事件
            int eventType = parser.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String startTagName = parser.getName();
                    if (startTagName.equals("Video")) {
                        // Returns at the first Video start tag, adding "_a.flv" to its res:
                        // "v/lesson" gives "v/lesson_a.flv", and a missing res gives "null_a.flv"
                        // through string concatenation.
                        flvUrl = parser.getAttributeValue(null, "res");
                        flvUrl += "_a.flv";
                        return flvUrl;
                    } 
                    break;
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.TEXT:
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return flvUrl;
    }
}
