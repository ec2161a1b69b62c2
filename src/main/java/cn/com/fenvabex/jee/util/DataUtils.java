/*
 * Converts between ints, byte arrays and upper-case hex strings, and computes MD5 digests. It also
 * builds a time-ordered 16-byte GUID by keeping the first ten bytes of a GUID and replacing the
 * last six with a value taken from the clock; that method relies on hex2byte and byte2hex for both
 * conversions.
 */
package cn.com.fenvabex.jee.util;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class DataUtils {
   
    /**
     * Returns the low three bytes of src in big-endian order and drops the top byte, e.g.
     * 0x12345678 gives {0x34,0x56,0x78}.
     */
    public static final byte[] int2Byte2Array(int src){
            byte[] array = new byte[3];
            ByteBuffer b = ByteBuffer.allocate(4);
            ((Buffer) b).clear();
            b.putInt(src);
            ((Buffer) b).flip();
            // 跳过最高位字节，只保留低3个字节
            b.get();
            b.get(array);
            return array;
    }
	
	  /** 
     * 把2个无符号字节转为int
     */  
    public static final int unsigned2ByteToInt(byte[] b) {  
        // Masking with 0xff stops a negative byte from adding sign bits; b[0] is the high byte,
        // e.g. {0x01,0xFF} gives 511, and b needs at least two elements.
        int thirdByte = 0x00<<24 | (b[0] & 0xff)  << 8;  
        int fourthByte = 0x00<<24 |(b[1] & 0xff) ;  
        return (0 | thirdByte | fourthByte) & 0xffffffff;  
    }

	 /** 
     * 把3个无符号字节转为int
     */  
    public static final int unsigned3ByteToInt(byte[] b) {  
    	// The result uses at most 24 bits and stays non-negative, e.g. {0x01,0x00,0x02} gives
    	// 65538.
    	int secondByte = 0x00<<24 | (b[0] & 0xff) << 16 ;  
        int thirdByte = 0x00<<24 | (b[1] & 0xff)  << 8;  
        int fourthByte = 0x00<<24 |(b[2] & 0xff) ;  
        return (0 | secondByte | thirdByte | fourthByte) & 0xffffffff;  
    }
	
	/** 
     * 把4个字节转为int
     */  
    public static final int unsigned4ByteToInt(byte[] b) {  
    	// b[0] lands in the sign bit, so a first byte of 0x80 or more gives a negative int, e.g.
    	// {0xFF,0,0,0} gives -16777216.
    	int firstByte = 0x00<<24 | (b[0] & 0xff) << 24 ;  
        int secondByte = 0x00<<24 | (b[1] & 0xff) << 16 ;  
        int thirdByte = 0x00<<24 | (b[2] & 0xff)  << 8;  
        int fourthByte = 0x00<<24 |(b[3] & 0xff) ;  
        return (firstByte | secondByte | thirdByte | fourthByte) & 0xffffffff;  
    }
   
	
    /**
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws UnsupportedEncodingException, Exception {
    	System.out.println(byte2hex(DataUtils.generateMD5Digest("198297".getBytes("utf-8"))).toLowerCase().equals("d6036fa98e90c29242c54636646a685e"));
	}
    
    /**
     * 将原始guid转化为 sql sever guid comb类型
     * 此算法为将guid前10个字节不变，后6个字节由当前时间(毫秒数 / 3.33333)转化的16进制值构成
     */
    public static String guid2guidcomb(String guid)
    {
    	// Dashes are stripped, so a 36-character GUID becomes 32 hex digits or 16 bytes; only the
    	// first 10 bytes are used below.
    	byte[] bytes = hex2byte(guid.toUpperCase().replaceAll("-",""));
    	long ms = System.currentTimeMillis();
    	// Dividing milliseconds by 3.33333 gives about 300 ticks per second, so the tail grows
    	// with time.
    	String hex = Long.toHexString((long)(ms/3.33333));
    	// Left-pads the tick count to 12 hex digits, which is six bytes; a 10-digit count gets two
    	// leading zeros.
    	int i = 12 - hex.length();
    	for(int j = 0; j < i; j++) {
    		hex = "0" + hex;
    	}
    	byte[] bytes2 = hex2byte(hex);
    	
    	byte[] newbytes = new byte[16];
    	int j = 0;
    	// Bytes 0-9 come from the GUID and bytes 10-15 from the tick count, so later calls produce
    	// larger trailing bytes.
    	for(j = 0; j < 10; j++) {
    		newbytes[j] = bytes[j];
    	}
    	
    	for(j = 10; j < 16; j++) {
    		newbytes[j] = bytes2[j -10];
    	}
    	
    	
    	// Returns 32 upper-case hex digits without dashes.
    	return byte2hex(newbytes); 
    }
    
	/**
	 * Each byte becomes two upper-case hex digits, zero-padded, e.g. {0x0A,(byte)0xFF} gives
	 * "0AFF"; null gives null and an empty array gives an empty string.
	 */
	public static String byte2hex(byte[] b) {
		String hs = "";
		String s = "";
		if (b == null) {
			return null;
		}
		for (int n = 0; n < b.length; n++) {
			String stmp ="";
			stmp = (Integer.toHexString(b[n] & 0xFF));
			hs += (stmp.length() == 1) ? ("0" + stmp) : stmp;
		}
		s = hs.toUpperCase();
		return s;
	}

	public static byte[] hex2byte(String hex) throws IllegalArgumentException {
		
		  if(hex == null ) return null;
		  
		  String s = hex.toUpperCase();
		  
		  // An odd-length string gets a leading zero, so "ABC" is read as 0x0A,0xBC.
		  if ((s.length() % 2) != 0) { 
			  s = "0" + s;
		  }
		  
		  char[] arr = s.toCharArray(); 
     	  
     	  byte[] b = new byte[s.length() / 2];
     	 
     	  // i advances twice per pass, once in the body and once in the header, while j advances
     	  // once; a non-hex character makes parseInt throw NumberFormatException.
     	  for (int i = 0, j = 0, l = s.length(); i < l; i++, j++) { 
     	  	String swap = "" + arr[i++] + arr[i]; 
     	  	int byteint = Integer.parseInt(swap, 16) & 0xFF;
     	  	b[j] = new Integer(byteint).byteValue();  
     	  }
     	  
     	  return b;
	}
	
	
	/**
	 * Returns the 16-byte MD5 hash of source, or null for null input.
	 */
	public static byte[] generateMD5Digest(byte[] source) throws Exception {
			if(source == null) return null;
			MessageDigest alg = MessageDigest.getInstance("MD5");
			alg.update(source); 
			return alg.digest();
	}
}
