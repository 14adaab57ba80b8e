/*
 * Computes a keyed HMAC of a message with SHA-1, SHA-256 or MD5 and returns it as Base64 text. The
 * public methods only choose the JCA algorithm name passed to hash_hmac.
 */
package com.meldelix.sdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
	public static String hash_hmac_sha1(String message, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
	{
		return hash_hmac("HmacSHA1", message, key);
	}
	
	public static String hash_hmac_sha256(String message, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
	{
		return hash_hmac("HmacSHA256", message, key);
	}
	
	public static String hash_hmac_shaMD5(String message, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
	{
		return hash_hmac("HmacMD5", message, key);
	}
	
	private static String hash_hmac(String algorithm, String message, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
	{
	    // Key and message are both encoded as UTF-8, so the result does not depend on the
	    // platform's default charset. A null key or message throws.
	    SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);
	    Mac mac = Mac.getInstance(algorithm);
	    mac.init(signingKey);
	    byte[] data = mac.doFinal(message.getBytes("UTF-8"));
	    // NO_WRAP adds no line breaks. A 20-byte SHA-1 MAC becomes 28 characters, and a 32-byte
	    // SHA-256 MAC becomes 44.
	    return Base64.encodeToString(data, Base64.NO_WRAP);
	}
	
}
