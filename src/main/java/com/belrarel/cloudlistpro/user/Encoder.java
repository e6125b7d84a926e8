/*
 * Turns a string into a salted SHA-1 digest written as lowercase hex. encode prefixes the salt,
 * converts the result to US-ASCII bytes and digests them, and toHex renders the 20-byte digest as
 * 40 characters.
 */
package com.belrarel.cloudlistpro.user;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encoder {

	MessageDigest mDigest;

	public final String SHA1 = "SHA-1";

	private static String HEXADEC = "0123456789abcdef";
	
	// Salt prepended to every value before hashing
	private final String SALT = "SALT_PLACEHOLDER";

	public Encoder() {
		try {
			mDigest = MessageDigest.getInstance(SHA1);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	
	public String encode(String pass) {
		mDigest.reset();
		String hex = null;
		byte[] digest;
		byte[] bytes;
		
		try {
			bytes = (SALT + pass).getBytes("US-ASCII");
			digest = mDigest.digest(bytes);
			hex = toHex(digest);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return hex;
	}

	private String toHex(byte[] block) {
		StringBuffer buf = new StringBuffer();

		int len = block.length;

		// Each byte becomes two characters, high nibble first. The >>> then & 0x0f strips the sign
		// extension, so byte -1 (0xff) gives 15 and 15, which is "ff".
		for (int i = 0; i < len; i++) {
			buf.append(HEXADEC.charAt((block[i] >>> 4) & 0x0f));
			buf.append(HEXADEC.charAt(block[i] & 0x0f));
		}
		return buf.toString();
	}

}
