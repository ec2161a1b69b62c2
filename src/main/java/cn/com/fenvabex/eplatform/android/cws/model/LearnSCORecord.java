/*
 * Serializable learning record of one scoId in a courseware, holding its completion status and its
 * duration as both a number and text.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import java.io.Serializable;

public class LearnSCORecord implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	public long coursewareId;
	public String scoId;
	public int completionStatus;
	public int learnDuration=0;
	public String formatLearnDuration;
}
