/*
 * One flash resource with its type, scormType and two hrefs.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

public class CoursewareFlashRes {
	public String id;
	public String type;
	public String scormType;
	public String href;
	public String fileHref;
}
