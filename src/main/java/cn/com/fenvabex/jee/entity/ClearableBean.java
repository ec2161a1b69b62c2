/*
 * Abstract base whose subclasses must implement a no-argument clear() method.
 */
package cn.com.fenvabex.jee.entity;

public abstract class ClearableBean {
	public abstract void clear();
}
