/*
 * Builds download category keys: the five courseware ids joined by "/", or an MD5 of the account
 * user id and an MD5 of that joined path, with File.separator between them.
 */
package cn.com.fenvabex.eplatform.android.cws.util;

import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.util.MD5Utils;

import java.io.File;

public class DownloadCategoryUtils {
	
    /**
     * 获取下载的分类名
     */
    public static String getCategory(int coursewareType, long coursewareId, long moduleUserId, String scoId,
            long mediaId) {
        // Values are joined in argument order, so 1, 20, 3, "a", 7 gives "1/20/3/a/7"; a null
        // scoId appears as "null".
        return coursewareType + "/" + coursewareId + "/" + moduleUserId + "/" + scoId + "/" + mediaId;
    }

    /**
     * 获取下载的MD5分类名
     */
    public static String getCategoryMd5(int coursewareType, long coursewareId, long moduleUserId, String scoId, long mediaId){
        return MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())+File.separator+MD5Utils.encodeMD5String(getCategory(coursewareType, coursewareId, moduleUserId, scoId, mediaId));
    }
}
