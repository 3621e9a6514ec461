/*
 * Declares a symmetric contract for encrypting and decrypting byte arrays, plus an argument-free
 * init step, with the standard JCE checked exceptions for bad keys, parameters, algorithms,
 * padding and block sizes left for callers to handle.
 */
package com.pritanor.android.digest;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface SensitiveDataCipher {
    /**
     * Takes ciphertext and returns the plaintext bytes.
     */
    byte[] decrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * Takes plaintext and returns the ciphertext bytes.
     */
    byte[] encrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    void init();
}
