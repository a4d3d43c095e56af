/*
 * Encrypts strings with AES/CBC/PKCS5Padding under one key read from a string resource. The result
 * is Base64 of a fresh random 16-byte IV followed by the cipher text. getInstance builds the
 * single shared instance on its first call, and encryptData needs no other setup.
 */
package com.renbera.helpers;

import android.content.Context;
import android.util.Base64;

import com.renbera.cwc_877.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request payloads for the backend: AES/CBC with a random IV sent in front of the
 * cipher text, Base64 encoded, under the key of the encryption_key setting.
 */
public class EncryptionUtility {

	private static EncryptionUtility instance;

	private SecretKeySpec key;
	private SecureRandom random = new SecureRandom();

	private EncryptionUtility(Context context) {
		key = new SecretKeySpec(Base64.decode(context.getString(R.string.encryption_key), Base64.DEFAULT), "AES");
	}

	public static synchronized EncryptionUtility getInstance(Context context) {
		if(instance == null) {
			// The application context is used, so the kept instance does not hold on to the
			// activity that first asked for it.
			instance = new EncryptionUtility(context.getApplicationContext());
		}
		return instance;
	}

	public String encryptData(String data) {
		try {
			// A new IV on each call means the same input gives a different output every time.
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
			byte[] payload = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, payload, 0, iv.length);
			System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
			// For example, 5 UTF-8 bytes pad to one 16-byte block, giving a 32-byte payload and 44
			// Base64 characters with no line breaks.
			return Base64.encodeToString(payload, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Checked crypto failures become unchecked, so callers never get back a partial or
			// null string.
			throw new IllegalStateException(e);
		}
	}
}
