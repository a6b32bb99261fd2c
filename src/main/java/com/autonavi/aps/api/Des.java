/*
 * Triple DES helper. The constructor derives one key from the UTF-8 bytes of a string and prepares
 * an encrypting and a decrypting Cipher. encrypt returns lowercase hex of the ciphertext, and
 * decrypt parses hex back to bytes before decrypting into the given charset.
 */
package com.autonavi.aps.api;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class Des 
{
	//密钥算法
	private static String ALGORITHM = "DESede"; 
	private Cipher cipher_en = null;
	private Cipher cipher_de = null;
	/**
	 * 生成密钥
	 * @param secretKey 原始密钥字符串
	 */
	public Des(String secretKey)
	{
		try
		{
			SecureRandom sr = new SecureRandom();
			// DESedeKeySpec reads the first 24 bytes and throws on a shorter key; the catch below
			// only prints, leaving both ciphers null.
			DESedeKeySpec dks = new DESedeKeySpec(secretKey.getBytes("utf-8"));
			SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(dks);
			//加密
			cipher_en = Cipher.getInstance(ALGORITHM);
			cipher_en.init(Cipher.ENCRYPT_MODE, key,sr);
			//解密
			cipher_de = Cipher.getInstance(ALGORITHM);
			cipher_de.init(Cipher.DECRYPT_MODE, key,sr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 加密
	 * @param input 原始字符串
	 * @return 加密后的16进制字符串
	 * @throws UnsupportedEncodingException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 */
	public String encrypt(String input) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
	{
		byte[] inputBytes = input.getBytes("utf-8");
		return byte2hex(cipher_en.doFinal(inputBytes));
	}
	
	/**
	 * 解密
	 * @param input 加密的16进制字符串
	 * @return 解密后的字符串
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws UnsupportedEncodingException 
	 */
	public String decrypt(String input,String charset) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
	{
		// Null or empty input returns null without touching the cipher.
		if (input != null && input.length() > 0)
		{
			byte[] bytesOut = cipher_de.doFinal(hex2byte(input));  
			return new String(bytesOut, charset);
		}
		else
		{
			return null;
		}
	}
	
	public String byte2hex(byte[] inBuff)
	{
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < inBuff.length; i++) 
		{
			// Masking removes sign extension: byte -1 gives 255, written "ff"; byte 10 gives "a",
			// padded to "0a".
			String hex = Integer.toHexString(inBuff[i] & 0xFF);
			if (hex.length() == 1) 
			{
				stringBuilder.append("0").append(hex);
			} 
			else
			{
				stringBuilder.append(hex);
			}
		}
		return stringBuilder.toString();
	}
	
	public byte[] hex2byte(String input)
	{
		if (input == null)
		{
			return null;
		}

		input = input.trim();
		int len = input.length();

		if (len == 0 || len % 2 == 1)
		{
			return null;
		}

		byte[] b2 = new byte[len / 2];

		try
		{
			for (int i = 0; i < input.length(); i += 2)
			{
				// The "0X" prefix makes Integer.decode read the pair as base 16: "7f" gives 127,
				// "ff" gives 255, cast to byte -1. A non-hex pair throws, and the method returns
				// null.
				b2[i / 2] = (byte) Integer.decode("0X" + input.substring(i, i + 2)).intValue();
			}
			return b2;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
