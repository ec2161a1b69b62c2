/*
 * A value object for one sort condition, whose equals and hashCode both use the property name and
 * the direction, so equal conditions collide correctly in hash-based sets and maps.
 */
package cn.com.fenvabex.jee.order;

/**
 * 一个排序条件：属性名和是否倒序
 */
public class OrderProperty {

	private String property;

	private boolean desc;

	public OrderProperty(String property, boolean desc) {
		this.property = property;
		this.desc = desc;
	}

	public String getProperty() {
		return property;
	}

	public boolean isDesc() {
		return desc;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (desc ? 1231 : 1237);
		result = prime * result + ((property == null) ? 0 : property.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes, not instanceof, keeps a subclass instance from ever equalling an
		// OrderProperty.
		if (getClass() != obj.getClass())
			return false;
		OrderProperty other = (OrderProperty) obj;
		if (desc != other.desc)
			return false;
		// A null property equals only another null property.
		if (property == null) {
			if (other.property != null)
				return false;
		} else if (!property.equals(other.property))
			return false;
		return true;
	}
}
