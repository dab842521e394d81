/*
 * Encrypts the locally saved password with AES under a built-in key, turning it into Base64 text
 * and back, and hashes text to lower-case hex with a named MessageDigest algorithm. Security
 * exceptions are rethrown unchecked.
 */
package com.talbeno.daniujia.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具
 */
public class EncryptUtil {

	/**
	 * Key of the locally stored password (AES-128).
	 */
	private static final byte[] LOCAL_KEY = "dnj.local.pwd.k1".getBytes();

	/**
	 * 本地保存密码加密: AES, Base64 text.
	 */
	public static String encryptLocalPwd(String pwd) {
		return Base64.encodeToString(localCipher(Cipher.ENCRYPT_MODE, pwd.getBytes()), Base64.NO_WRAP);
	}

	/**
	 * 本地保存密码解密, the reverse of encryptLocalPwd.
	 */
	public static String decryptLocalPwd(String encrypted) {
		return new String(localCipher(Cipher.DECRYPT_MODE, Base64.decode(encrypted, Base64.NO_WRAP)));
	}

	private static byte[] localCipher(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(LOCAL_KEY, "AES"));
			// With PKCS5 padding the output is the input rounded up to a whole 16-byte block, e.g.
			// 6 bytes give 16 and 16 bytes give 32.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 摘要, e.g. encode("MD5", text) gives 32 lower-case hex digits.
	 */
	public static String encode(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0-255, so each byte gives exactly two hex
				// digits, e.g. -1 gives ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
