/*
 * Encrypts or decrypts bytes with AES in CBC mode with PKCS5 padding, and both directions share
 * process. The key and IV strings are converted with the default charset, so they must give a 16,
 * 24 or 32 byte key and a 16 byte IV. Any failure, including bad padding on decrypt, returns null.
 */
package com.calvotor.crankyfoodfriends.android;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptAES128 {

	final static String cipher_type = "AES/CBC/PKCS5Padding";

	static public byte[] Encrypt(String key, String iv, byte[] data) {
		return process(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	static public byte[] Decrypt(String key, String iv, byte[] data) {
		return process(Cipher.DECRYPT_MODE, key, iv, data);
	}

	// 暗号化・復号化共通
	static private byte[] process(int mode, String key, String iv, byte[] data) {
		SecretKeySpec cKey = new SecretKeySpec(key.getBytes(), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
		Cipher cipher;
		byte[] result;
		
		result = null;
		try {
			cipher = Cipher.getInstance(cipher_type );
			cipher.init(mode, cKey, ivSpec);
			result = cipher.doFinal(data);
		} catch (Exception e) {
		}
		return result;
	}
}
