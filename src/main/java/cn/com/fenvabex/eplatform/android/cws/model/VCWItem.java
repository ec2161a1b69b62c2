/*
 * One manifest item built by VCWManifest.parse: its nesting level, an optional mediaId, and a tag
 * list that stays null until a tag is read.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

import java.io.Serializable;
import java.util.List;

public class VCWItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public long mediaId;
	public List<VCWTag> tags;
	public int level;

	public boolean isLoad = false;

}
