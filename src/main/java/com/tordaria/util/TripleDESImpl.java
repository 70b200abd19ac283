/*
 * Triple DES in CBC mode with PKCS5 padding: the constructor fits the key to 24 characters and the
 * IV to 8, encrypt returns MIME Base64 and decrypt reverses it. Both sides use the platform
 * default charset for string bytes, so the same key, IV and charset are needed to round-trip.
 */
package com.tordaria.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDESImpl
{
	private String strKey;
	private String ivStr;

	public TripleDESImpl()
	{
		strKey = "PLACEHOLDER_KEY_24_BYTES"; // 24 bytes
		ivStr = "PLACEHDR"; // 8 bytes
	}

	public TripleDESImpl(String key, String ivStr)
	{
		// A short key is repeated and then cut, e.g. "ab*cd" (5 chars) grows to 25 and keeps the
		// first 24.
		if (key.length() > 24)
		{
			strKey = key.substring(0, 24);
		}
		else if (key.length() == 24)
		{
			strKey = key;
		}
		else if (key.length() < 24) // need to add up to 24 characters
		{
			StringBuffer keyBuffer = new StringBuffer(key);
			while (keyBuffer.length() < 24)
			{
				keyBuffer.append(key);
			}
			strKey = keyBuffer.substring(0, 24);
		}

		// The IV follows the same rule with 8 characters.
		if (ivStr.length() == 8)
		{
			this.ivStr = ivStr;
		}
		else if (ivStr.length() > 8)
		{
			this.ivStr = ivStr.substring(0, 8);
		}
		else
		{
			StringBuffer ivBuffer = new StringBuffer(ivStr);
			while (ivBuffer.length() < 8)
			{
				ivBuffer.append(ivStr);
			}
			this.ivStr = ivBuffer.substring(0, 8);
		}
	}

	public String encrypt(String plainText) throws Exception
	{
		byte[] plainTextBytes = plainText.getBytes();
		byte[] keyData = strKey.getBytes();
		// The IV must come out as 8 bytes, or cipher init throws.
		byte[] iv = ivStr.getBytes();

		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		SecretKeySpec secretKey = new SecretKeySpec(keyData, "DESede");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		byte[] encryptedBytes = cipher.doFinal(plainTextBytes);

		// The MIME encoder breaks lines every 76 characters with CRLF; the MIME decoder skips
		// those separators.
		return Base64.getMimeEncoder().encodeToString(encryptedBytes);
	}

	public String decrypt(String encryptedText) throws Exception
	{
		byte[] encBytes = Base64.getMimeDecoder().decode(encryptedText);
		byte[] keyData = strKey.getBytes();

		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		SecretKeySpec secretKey = new SecretKeySpec(keyData, "DESede");
		IvParameterSpec ivSpec = new IvParameterSpec(ivStr.getBytes());

		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
		byte[] plainTextBytes = cipher.doFinal(encBytes);

		return new String(plainTextBytes);
	}
}
