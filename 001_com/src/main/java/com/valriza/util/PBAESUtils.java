package com.valriza.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 128-bit key derived from the seed (the first half of its SHA-256). The output is
 * upper-case hex, and the same seed and text always give the same ciphertext, so stored values
 * can be matched by encrypting the value looked for.
 */
public class PBAESUtils {
	private static final String HEX = "0123456789ABCDEF";

	private static Cipher cipher(int mode, String seed) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		byte[] key = new byte[16];
		System.arraycopy(hash, 0, key, 0, key.length);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	/**
	 * Returns null when text or seed is null.
	 */
	public static String encrypt(String seed, String text) {
		if (seed == null || text == null) {
			return null;
		}
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(text.getBytes("UTF-8"));
			StringBuilder out = new StringBuilder(data.length * 2);
			for (byte b : data) {
				out.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
			}
			return out.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null, never throws, when the text is not something encrypt made with this seed.
	 */
	public static String decrypt(String seed, String text) {
		if (seed == null || text == null) {
			return null;
		}
		String hex = text.trim();
		if (hex.length() == 0 || hex.length() % 2 != 0) {
			return null;
		}
		try {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				int hi = Character.digit(hex.charAt(2 * i), 16);
				int lo = Character.digit(hex.charAt(2 * i + 1), 16);
				if (hi < 0 || lo < 0) {
					return null;
				}
				data[i] = (byte) ((hi << 4) | lo);
			}
			return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(data), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
