/*
 * Lets an object supply the number that NumberOrderHelper sorts it by.
 */
package cn.com.fenvabex.jee.order;

public interface NumberOrderer {
	
	Number getOrderNumber();
}
