package cn.com.fenvabex.jee.util;

/**
 * long 长整形自增长ID
 *
 */
public interface LongNumericGenerator {
	/**
	 * 提供一个新的ID
	 */
    long getNextLong();
}
