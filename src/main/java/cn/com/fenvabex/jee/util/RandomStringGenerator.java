/*
 * Contract for producing random strings, as text or bytes, within length bounds.
 */
package cn.com.fenvabex.jee.util;

public interface RandomStringGenerator {

	public int getMaxLength();
	
	public int getMinLength();
	
	public byte[] getNewStringAsBytes();
	
	public String getNewString();
	
}
