/*
 * One cue point: a start time, type, name and a name/value parameter.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

public class CuePoint {
	public long startTime;
	public String type;
	public String name;
	public String parameterName;
	public String parameterValue;
}
