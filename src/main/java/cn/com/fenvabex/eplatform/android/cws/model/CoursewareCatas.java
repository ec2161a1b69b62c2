/*
 * Groups catalogue entries with a list of videoAuthInfo strings.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import java.util.List;

public class CoursewareCatas {
	public List<CoursewareCata> coursewareCata;
	public List<String> videoAuthInfo;
}
