/*
 * Computes the MD5 digest of a string's bytes, either as the raw 16-byte array or as 32 lowercase
 * hex characters.
 */
package com.lorrera.card.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	
	public static String md5EncodeToStr(String info) {
		StringBuffer sb = new StringBuffer();  
	    try {  
	        MessageDigest m = MessageDigest.getInstance("MD5");  
	        // getBytes() uses the platform default charset, and a null info throws
	        // NullPointerException here.
	        byte[] bytes = m.digest(info.getBytes());
	        for (int i = 0; i < bytes.length; i++) { 
	            // Each byte becomes two hex digits, high nibble first, for example 0xAB → 10 → "a"
	            // and 11 → "b". Masking keeps leading zeros, so 0x05 gives "05".
	            sb.append(Integer.toString((bytes[i] & 0xf0) >> 4, 16)); 
	            sb.append(Integer.toString(bytes[i] & 0xf, 16)); 
	        }  
	    } catch (NoSuchAlgorithmException e) {  
	        e.printStackTrace();  
	    }  
		// An empty string is returned if MD5 is unavailable.
		return sb.toString();  
	}


	/**
	 * MD5加密
	 */
	public static byte[] md5EncodeToBytes(String info) {
		byte[] b = null;
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			b = m.digest(info.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// null is returned if MD5 is unavailable.
		return b;
	}
}
