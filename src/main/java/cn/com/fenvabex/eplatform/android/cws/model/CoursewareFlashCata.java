/*
 * One flash catalogue entry at a given level, linked by refId.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

public class CoursewareFlashCata {
	public String id;
	public String title;
	public int level;
	public String refId;
	public boolean isLoad = false;
}
