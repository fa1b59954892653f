/*
 * Encrypts and decrypts strings with a password-based cipher and hashes strings with SHA-256. Text
 * becomes bytes as UTF-8, and bytes become text as Base64. encrypt and decrypt build key and
 * parameters from the same fixed salt and iteration count, and both take the cipher algorithm from
 * the generated key, so text encrypted by one is read back by the other with the same password.
 * Null text gives null, and a null password passes the text through unchanged. Each caught crypto
 * exception is logged and turns into a null result.
 */
package com.allefen.lib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EncryptionUtil {

    public static String decrypt(String text,String password) {

        if (text != null){
            if (password != null){
                try{
                    // The salt and iteration count here must match those used by encrypt for the
                    // same password to reproduce the key.
                    PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(),SALT,ITERATIONS);
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
                    SecretKey key = keyFactory.generateSecret(keySpec);
                    String algorithm = key.getAlgorithm();
                    PBEParameterSpec paramSpec = new PBEParameterSpec(SALT,ITERATIONS);
                    // Taking the algorithm name from the key keeps the cipher in step with the key
                    // factory without a second literal.
                    Cipher cipher = Cipher.getInstance(algorithm);
                    cipher.init(Cipher.DECRYPT_MODE,key,paramSpec);
                    // Flag 0 is Base64.DEFAULT, the same flag encrypt uses, and its line breaks
                    // are accepted. Malformed input makes decode throw IllegalArgumentException,
                    // which none of the catches below handle.
                    byte[] bytes = Base64.decode(text,0);
                    return new String(cipher.doFinal(bytes),StandardCharsets.UTF_8);
                }catch(NoSuchAlgorithmException e){
                    logException(e);
                }catch(NoSuchPaddingException e){
                    logException(e);
                }catch(InvalidKeyException e){
                    logException(e);
                }catch(IllegalBlockSizeException e){
                    logException(e);
                }catch(BadPaddingException e){
                    logException(e);
                }catch(InvalidKeySpecException e){
                    logException(e);
                }catch(InvalidAlgorithmParameterException e){
                    logException(e);
                }
            }else{
                return text;
            }
            // Reached only after one of the caught exceptions was logged.
            return null;
        }
        return null;
    }

    public static String encrypt(String text,String password) {

        if (text != null){
            if (password != null){
                try{
                    PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(),SALT,ITERATIONS);
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
                    SecretKey key = keyFactory.generateSecret(keySpec);
                    String algorithm = key.getAlgorithm();
                    PBEParameterSpec paramSpec = new PBEParameterSpec(SALT,ITERATIONS);
                    Cipher cipher = Cipher.getInstance(algorithm);
                    cipher.init(Cipher.ENCRYPT_MODE,key,paramSpec);
                    byte[] bytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
                    // With flag 0 the output is wrapped into lines and ends with a newline.
                    return Base64.encodeToString(bytes,0);
                }catch(NoSuchAlgorithmException e){
                    logException(e);
                }catch(NoSuchPaddingException e){
                    logException(e);
                }catch(InvalidKeyException e){
                    logException(e);
                }catch(IllegalBlockSizeException e){
                    logException(e);
                }catch(BadPaddingException e){
                    logException(e);
                }catch(InvalidKeySpecException e){
                    logException(e);
                }catch(InvalidAlgorithmParameterException e){
                    logException(e);
                }
            }else{
                return text;
            }
            return null;
        }
        return null;
    }

    public static String getDigest(String text) {

        if (text != null){
            try{
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
                // A SHA-256 digest is 32 bytes, so the result is 44 Base64 characters plus the
                // trailing newline, whatever the input length.
                return Base64.encodeToString(bytes,0);
            }catch(NoSuchAlgorithmException e){
                logException(e);
                return null;
            }
        }
        return null;
    }

    /**
     * getBytes() without a charset uses the platform default charset. This array is the salt for
     * both encrypt and decrypt.
     */
    private static final byte[] SALT = "hjuytfswcvklpofwghng".getBytes();

    private static final int ITERATIONS = 10;
    
    private static void logException(Exception e) {

        com.allefen.lib.util.Log.logException(EncryptionUtil.class,e);
    }
}
