/*
 * Encrypts and decrypts strings with AES under a key derived from a password, carrying the
 * ciphertext as Base64 text, and computes a repeated salted SHA-256 digest of a string. encrypt
 * and decrypt both get their key from getSecretKey, so a round trip relies on it returning the
 * same bytes for the same password. Each caught failure is logged and becomes a null result; the
 * class keeps no state.
 */
package com.allefen.portodb.util;

import android.util.Base64;

import com.allefen.lib.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LegacyEncryptionUtil {
	
	public static String decrypt(String data, String password){
		if( data == null ) return null;
		// without a password the data is passed through unchanged
		if( password == null ) return data;
		try {
			// The plain "AES" name takes the provider's default mode and padding, so decrypt works
			// only with text made by encrypt using this same transformation.
			Cipher cipher = Cipher.getInstance("AES");
			SecretKeySpec key = new SecretKeySpec(getSecretKey(password), "AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// The input is expected to be the Base64 text that encrypt returns.
			byte[] decrypted = Base64.decode(data, Base64.DEFAULT);
			return new String(cipher.doFinal(decrypted), "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			logException(e);
		} catch (NoSuchPaddingException e) {
			logException(e);
		} catch (InvalidKeyException e) {
			logException(e);
		} catch (UnsupportedEncodingException e) {
			logException(e);
		} catch (IllegalBlockSizeException e) {
			logException(e);
		} catch (BadPaddingException e) {
			logException(e);
		}
		// Reached only after one of the caught exceptions has been logged.
		return null;
	}
	
	public static String encrypt(String data, String password){
		if( data == null ) return null;
		// without a password the data is passed through unchanged
		if( password == null ) return data;
		try {
			Cipher cipher = Cipher.getInstance("AES");
			SecretKeySpec key = new SecretKeySpec(getSecretKey(password), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// DEFAULT encoding wraps long output and ends it with a newline, a form that decrypt's
			// Base64.decode accepts.
			return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			logException(e);
		} catch (NoSuchPaddingException e) {
			logException(e);
		} catch (InvalidKeyException e) {
			logException(e);
		} catch (UnsupportedEncodingException e) {
			logException(e);
		} catch (IllegalBlockSizeException e) {
			logException(e);
		} catch (BadPaddingException e) {
			logException(e);
		}
		return null;
	}
	
	public static String getDigest(String data){
		if( data == null ) return null;
		SecureRandom random;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
			// fixed seed so the salt sequence, and thus the digest, is reproducible
			long seed = 1056498L;
			random.setSeed(seed);
			
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] salt = new byte[5];
			// Each round appends the Base64 of five fresh salt bytes and replaces the value with
			// the Base64 of its SHA-256 hash, so the result encodes 32 bytes: 44 characters plus a
			// newline.
			for( int i = 0; i < 327; i++ ){
				random.nextBytes(salt);
				data += Base64.encodeToString(salt, Base64.DEFAULT);
				data = Base64.encodeToString(digest.digest(data.getBytes("UTF-8")), Base64.DEFAULT);
			}
			return data;
		} catch (NoSuchAlgorithmException e) {
			logException(e);
		} catch (UnsupportedEncodingException e) {
			logException(e);
		}
		return null;
	}
	
	/**
	 * Builds 32 key bytes from a 256-bit AES KeyGenerator whose randomness is seeded with the
	 * password's UTF-8 bytes.
	 */
	private static byte[] getSecretKey(String password) {
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(password.getBytes("UTF-8"));
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, random);
			return generator.generateKey().getEncoded();
		} catch (NoSuchAlgorithmException e) {
			logException(e);
		} catch (UnsupportedEncodingException e) {
			logException(e);
		}
		return null;
	}
	
	/**
	 * All caught exceptions go to the shared Log, tagged with this class.
	 */
	private static void logException(Exception e){
		Log.logException(LegacyEncryptionUtil.class, e);
	}

}
