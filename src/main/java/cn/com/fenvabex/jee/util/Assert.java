/*
 * Re-exposes Spring's assertion helpers under this package, adding nothing of its own.
 */
package cn.com.fenvabex.jee.util;

public class Assert extends org.springframework.util.Assert {
}
