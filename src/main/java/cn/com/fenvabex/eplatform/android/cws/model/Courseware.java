/*
 * Serializable summary of one courseware with its progress counters; the numeric fields start at
 * zero, except type, which starts at 3.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import java.io.Serializable;

public class Courseware implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String teacher;
	public String htmlUrl;
	public int totalMinutes = 0;
	public long id = 0;

	public int totalObjectives=0;
	public float score=0;

	public int totalItems=0;
	public int completedItems=0;

	public int passedObjectives=0;

	public int learnedMinutes=0;

	public int type=3;
}
