package com.torvilia.vybecall.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC as the mobile API's PHP mcrypt expects it: the text is padded with zero bytes to
 * the block size.
 */
public class MCrypt {

	private final SecretKeySpec keyspec;
	private final IvParameterSpec ivspec;

	public MCrypt(String key, String iv) {
		keyspec = new SecretKeySpec(key.getBytes(), "AES");
		ivspec = new IvParameterSpec(iv.getBytes());
	}

	public byte[] encrypt(String text) throws Exception {
		byte[] bytes = text.getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
