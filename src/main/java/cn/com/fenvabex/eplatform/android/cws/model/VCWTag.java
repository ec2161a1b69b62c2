/*
 * One tag read by VCWManifest.parse; visible defaults to true here, but parse sets it from the
 * attribute, so a missing attribute gives false.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import java.io.Serializable;

public class VCWTag implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public long time;
	public String title;
	public String ctx;
	public boolean visible = true;
	public boolean objective = false;
	public int objScore;
	public String quizId;
}
