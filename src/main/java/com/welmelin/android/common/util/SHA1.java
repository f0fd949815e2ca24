package com.welmelin.android.common.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hashing, used to derive identifiers that don't reveal the value they come from.
 */
public final class SHA1
{
	private SHA1()
	{
	}

	/**
	 * @return the SHA-1 of the text's UTF-8 bytes, as 40 lowercase hex digits
	 */
	public static String encrypt(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform provides SHA-1.
			throw new IllegalStateException(e);
		}
	}
}
