package cn.com.fenvabex.jee.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Random strings of a fixed length made of lowercase letters and digits, so they are safe in file
 * names (also on case-insensitive file systems) and URLs. SecureRandom is thread-safe, so one
 * instance can be shared.
 */
public class DefaultRandomStringGenerator implements RandomStringGenerator {

	private static final char[] CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	private final SecureRandom randomizer = new SecureRandom();

	private final int length;

	public DefaultRandomStringGenerator(int length) {
		this.length = length;
	}

	@Override
	public int getMaxLength() {
		return length;
	}

	@Override
	public int getMinLength() {
		return length;
	}

	@Override
	public byte[] getNewStringAsBytes() {
		return getNewString().getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public String getNewString() {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = CHARACTERS[randomizer.nextInt(CHARACTERS.length)];
		}
		return new String(chars);
	}
}
