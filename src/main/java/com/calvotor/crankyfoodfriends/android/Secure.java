/*
 * Static helpers for hashing and encoding. They compute HMAC-SHA1 and MD5, hex-encode digests, and
 * URL-encode strings. Failures are printed and turned into null or "" rather than thrown.
 */
package com.calvotor.crankyfoodfriends.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Secure {
	/*ＨＭＡＣ＿ＳＨＡ１を計算する*/
    public static final byte[] hmacsha1(byte[] text,byte[] key){
        // Returns the raw 20-byte HMAC, or null if the key or algorithm is rejected.
        try{
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA1"); 
            Mac mac = Mac.getInstance("HMacSHA1");
            mac.init(secretKey);
            byte[] rawHmac = mac.doFinal(text);
            
            return rawHmac;
        }catch(Exception e){
            e.printStackTrace();
        }   

        return null;
    }

	private static final String ByteToHexString(final byte[] in){
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < in.length; i++){
			// Masking with 0xff keeps the byte unsigned: -1 becomes 255 and gives "ff". Padding
			// turns 10 ("a") into "0a", so each byte yields exactly two digits.
			String code = Integer.toHexString(in[i] & 0xff);
			while(code.length() < 2){
				code = "0" + code;
			}
			buf.append(code);
		}
		
		return buf.toString();
	}


	/*URLエンコード*/
	public static final String urlEncode(final String in) {
		String encoded = "";
		try {
			encoded = URLEncoder.encode(in, "UTF-8");
			// URLEncoder turns a space into + and a literal + into %2B, so each + left is a space.
			// For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
			if (encoded.indexOf("+") != -1) {
				encoded = encoded.replaceAll("\\+", "%20");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}

	/*ＭＤ５を計算*/
	public static final String md5(final String in){
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform's default charset. The result is a 32-character
			// lowercase hex string.
			md5.update(in.getBytes());
			byte[] digest = md5.digest();
			
			StringBuffer buf = new StringBuffer();
			
			for (int i = 0; i < digest.length; i++){
				String code = Integer.toHexString(digest[i] & 0xff);
				while(code.length() < 2){
					code = "0" + code;
				}
				buf.append(code);
			}
			
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}	
		return "";
	}
	
    /*ＭＤ５を計算*/
	 public static final byte[] md5FromBin(ByteBuffer in){
 		//バイナリからbyte配列に詰め替え
		 final byte[] byteArray = in.array();
		 // Hashes the whole backing array, regardless of the buffer's position or limit.
		 try {
 		  MessageDigest md5 = MessageDigest.getInstance("MD5");
 		  md5.update(byteArray);
 		  byte[] digest = md5.digest();
 		
		  return digest;
		} catch (NoSuchAlgorithmException e) {
		  e.printStackTrace();
 		}   
 		return null;
	}
	
	
	/*bite列からＭＤ５を計算*/
	public static final String md5FromByteBuffer(ByteBuffer in){
		try {
			// Reads capacity() bytes starting at the current position and advances the buffer past
			// them.
			final byte[] byteArray = new byte[in.capacity()];
			in.get(byteArray);

   		  MessageDigest md5 = MessageDigest.getInstance("MD5");
   		  md5.update(byteArray);
   		  byte[] digest = md5.digest();
			
          return ByteToHexString(digest);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 

		return "";
	}	
}
