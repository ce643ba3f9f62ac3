/*
 * Encrypts a string with DES in CBC mode with PKCS5 padding and returns the result as Base64
 * without line breaks; the bytes of the key string serve as both the key and the IV.
 */
package com.sun.ymb;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DES {

	public static String encryptDES(String encryptString, String encryptKey) throws Exception {
		byte[] key = encryptKey.getBytes();
		// CBC with DES needs an 8-byte IV, so the key string must encode to exactly 8 bytes or
		// init throws.
		IvParameterSpec iv = new IvParameterSpec(key);
		SecretKeySpec keySpec = new SecretKeySpec(key, "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
		byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
		return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
	}
}
