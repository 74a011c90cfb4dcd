package com.netease.plugin.cmread.util;

import android.util.Base64;

public class HelpUtils {
	
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	
	/** The lowercase hex digits of data, two a byte. */
	public static char[] hexEncode(byte[] data) {
		char[] out = new char[data.length * 2];
		for(int i=0;i<data.length;i++) {
			out[2*i] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
			out[2*i+1] = HEX_DIGITS[data[i] & 0x0f];
		}
		return out;
	}
	
	/** The Base64 of str's bytes on one line, fit for a header. */
	public static String base64Encode(String str) {
		return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
	}
}
