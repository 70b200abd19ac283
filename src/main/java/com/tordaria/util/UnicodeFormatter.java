package com.tordaria.util;

class UnicodeFormatter
{
	// two hex digits of a byte
	static String byteToHex(byte b)
	{
		return String.format("%02x", b & 0xff);
	}

	// the bytes of a string of hex digit pairs
	static byte[] hexStringToBytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
