package cn.com.fenvabex.jee.entity;

import java.util.Comparator;

// 元数据字段排序
public class FieldSortHelper implements Comparator<SortableField> {

	boolean desc = false;

	public FieldSortHelper(boolean desc) {
		this.desc = desc;
	}

	/**
	 * Order is used only when both fields carry meta, and names decide between fields without it. A
	 * field with meta comes before one without, so the order stays transitive. desc reverses each
	 * comparison.
	 */
	public int compare(SortableField obj1, SortableField obj2) {
		if (obj1.getMeta() != null && obj2.getMeta() != null){
			if (desc)
				return obj2.getMeta().order() - obj1.getMeta().order();
			else
				return obj1.getMeta().order() - obj2.getMeta().order();
		} else if (obj1.getMeta() != null || obj2.getMeta() != null) {
			return (obj1.getMeta() != null) != desc ? -1 : 1;
		} else {
			if (desc)
				return obj2.getName().compareTo(obj1.getName());
			else
				return obj1.getName().compareTo(obj2.getName());
		}
	}
}
