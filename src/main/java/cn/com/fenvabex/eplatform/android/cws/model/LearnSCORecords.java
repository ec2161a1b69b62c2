/*
 * Holds a list of LearnSCORecord values on top of the JsonUtils.JeeJsonObj base type.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import cn.com.fenvabex.jee.android.util.JsonUtils;

import java.util.List;

public class LearnSCORecords extends JsonUtils.JeeJsonObj {
	private static final long serialVersionUID = 1L;

	public List<LearnSCORecord> records;
}
