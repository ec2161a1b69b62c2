/*
 * Pairs an FLV URL with the cue points listed for it.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import java.util.List;

public class FLVCoreCuePoint {
	public String flvUrl;
	public List<CuePoint> items;
}
