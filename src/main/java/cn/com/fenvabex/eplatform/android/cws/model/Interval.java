/*
 * Holds a range of seconds with a fixed left end and a right end that can move, and tests whether
 * a second falls inside it.
 */
package cn.com.fenvabex.eplatform.android.cws.model;

/**
 * A span of seconds [left, right], both ends included.
 */
public class Interval {

	private int left;

	private int right;

	public Interval(int left, int right) {
		this.left = left;
		this.right = right;
	}

	public Interval(Interval other) {
		this(other.left, other.right);
	}

	public int getLeft() {
		return left;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	/**
	 * Both ends count, so [10, 20] contains 10 and 20 but not 21.
	 */
	public boolean isContain(int point) {
		return point >= left && point <= right;
	}
}
