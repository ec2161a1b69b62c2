/*
 * One catalogue entry; startTime starts at 0, endTime at -1 and isLoad at false.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

public class CoursewareCata {
	public String orderLabel = "";
	public String title = "";
	public long startTime=0;
	public long endTime=-1;
	public boolean isLoad = false;

	public int level;

	public String type;
	public String href;
	public String id;
	
	public String assetType;
}
