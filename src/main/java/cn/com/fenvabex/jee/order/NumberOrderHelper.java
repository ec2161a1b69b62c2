/*
 * Sorts NumberOrderer objects by their order number, ascending or descending, by comparing each
 * number's float value.
 */
package cn.com.fenvabex.jee.order;

import java.util.Comparator;

public class NumberOrderHelper implements Comparator<NumberOrderer>{

	boolean desc = false;
	
	public NumberOrderHelper(boolean desc) {
		super();
		this.desc = desc;
	}

	@Override
	public int compare(NumberOrderer o1, NumberOrderer o2) {
		int result = 0;
		if(desc) {
			result = -1;
			if(o2.getOrderNumber().floatValue() > o1.getOrderNumber().floatValue()) {
				result = 1;
			}				
		}else {
			result = 1;
			if(o2.getOrderNumber().floatValue() > o1.getOrderNumber().floatValue()) {
				result = -1;
			}				
		}
		// Runs last so that equal values override the -1 or 1 set above; for example 2 and 2.0
		// give 0 in either direction, and numbers that differ only beyond float precision also
		// count as equal.
		if(o2.getOrderNumber().floatValue() == o1.getOrderNumber().floatValue()) result = 0;
		
		return result;
	}

}
