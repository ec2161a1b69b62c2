/*
 * Pairs the flash resources with the flash catalogue entries.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import java.util.List;

public class CoursewareFlashCatas {
	public List<CoursewareFlashRes> flashRes; 
	public List<CoursewareFlashCata> flashCataItems; 
}
