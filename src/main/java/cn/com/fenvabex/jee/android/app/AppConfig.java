/*
 * Reads app entries from an XML resource into a static registry. Each app-config element becomes
 * an AppConfig holding its base URL, app id and the application context. CFGS maps app id to
 * entry, and the entry marked is-default="true" becomes DEFAULT_APP_CFG. init must run before
 * anything reads these statics, and calls after the first successful one do nothing.
 */
package cn.com.fenvabex.jee.android.app;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AppConfig {

    /**
     * This is set only after the whole document has been parsed. If parsing throws, it stays false
     * and the next init parses again, on top of any entries already added.
     */
    private static boolean inited = false;

    public static AppConfig DEFAULT_APP_CFG = null;

    public static Map<String, AppConfig> CFGS = new HashMap<String, AppConfig>();

    public String appBaseUrl;
    
    public String appId;

    public Context appCtx;

    public boolean isDefault = false;

    public static void init(Context ctx, int resId) throws Exception {
        if (!inited) {
            XmlResourceParser cfg = ctx.getResources().getXml(resId);

            int eventType = cfg.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (cfg.getName().equals("app-config")) {
                        AppConfig appCfg = new AppConfig();
                        appCfg.appBaseUrl = cfg.getAttributeValue(null, "app-base-url");
                        appCfg.appId = cfg.getAttributeValue(null, "app-id");
                        appCfg.appCtx = ctx.getApplicationContext();
                        appCfg.isDefault = "true".equals(cfg.getAttributeValue(null, "is-default"));
                        
                        // When several entries are marked as default, the last one parsed wins.
                        // When none is marked, DEFAULT_APP_CFG stays null.
                        if(appCfg.isDefault)
                            DEFAULT_APP_CFG = appCfg;
                        
                        // A repeated app-id replaces the earlier entry. A missing attribute puts
                        // the entry under a null key, which HashMap accepts.
                        CFGS.put(appCfg.appId, appCfg);
                    }
                }
                eventType = cfg.next();
            }
            cfg.close();

            inited = true;
        }
    }
}
