/*
 * Collects sort conditions as a list of property-and-direction pairs, kept in the order they were
 * added.
 */
package cn.com.fenvabex.jee.order;

import java.util.ArrayList;
import java.util.List;

/**
 * 排序条件
 */
public class OrderProperties {

	List<OrderProperty> props = new ArrayList<OrderProperty>();
	
	public OrderProperties() {
		super();
	}
	
	public void addProperty(String property,boolean desc) {
		OrderProperty prop = new OrderProperty(property,desc);
		// contains uses OrderProperty.equals, so what counts as a duplicate depends on that
		// method; a duplicate is silently dropped.
		if(!props.contains(prop)){
			props.add(prop);
		}
	}

	/**
	 * Returns the live list, so changes made by a caller affect this object.
	 */
	public List<OrderProperty> getProps() {
		return props;
	}
	
	
}
