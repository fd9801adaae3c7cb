// Stand-in for the generated application's runtime: Encryption, with the members that MainFilter calls.
package com.genexus.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{
	private static final SecureRandom random = new SecureRandom();

	public static String getNewKey()
	{
		byte[] key = new byte[16];
		random.nextBytes(key);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < key.length; i++)
			sb.append(Integer.toHexString((key[i] & 0xff) | 0x100).substring(1));
		return sb.toString();
	}

	public static String encrypt64(String text, String key)
	{
		try
		{
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
			byte[] result = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(data, 0, result, iv.length, data.length);
			return Base64.getEncoder().encodeToString(result);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	// Returns "" for a value that was not made under this key.
	public static String decrypt64(String text, String key)
	{
		try
		{
			byte[] data = Base64.getDecoder().decode(text);
			Cipher c = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(data, 12));
			return new String(c.doFinal(data, 12, data.length - 12), "UTF-8");
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
