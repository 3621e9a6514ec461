package com.pritanor.android.digest

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The SDK's ciphers and digests. `encryptWithIv` writes Base64(iv + AES/CBC/PKCS5Padding(plain)), so `decrypt`
 * needs only the keys (the derived one is used where no pre-shared key is given); `encryptLegacy` writes
 * Base64(AES/CBC(plain)) with a key and IV both given as text.
 */
object CryptoUtils {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_LENGTH = 16

    /** SHA-256 of the text, as hex. */
    fun hash(value: String): String = hex(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()))

    /** MD5 of the text, as hex: 32 characters, the length of an AES-256 key. */
    fun digest(value: String): String = hex(MessageDigest.getInstance("MD5").digest(value.toByteArray()))

    /** The key used where no pre-shared key is given: SHA-256 of the client id. */
    fun deriveKey(clientId: Int): ByteArray = MessageDigest.getInstance("SHA-256").digest(clientId.toString().toByteArray())

    /**
     * A fresh random IV is used per message, so equal plain texts under one key don't give equal
     * cipher texts.
     */
    fun generateIv(): ByteArray = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }

    fun encryptWithIv(plain: String, key: String?, iv: ByteArray, derivedKey: ByteArray): String {
        // The key text's bytes are the AES key, so they must be 16, 24 or 32 bytes long or init
        // throws. The derived key is 32 bytes, which gives AES-256.
        val secret = if (key.isNullOrEmpty()) derivedKey else key.toByteArray()
        val encrypted = cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(plain.toByteArray())
        // The IV goes first. For example, 20 bytes of plain text pad to 32, plus the 16-byte IV
        // makes 48 bytes, or 64 Base64 characters.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    fun decrypt(cipherText: String, key: String?, derivedKey: ByteArray): String {
        if (cipherText.isEmpty()) return ""
        val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
        // The first 16 bytes are the IV. Decoded input shorter than that throws.
        val iv = bytes.copyOfRange(0, IV_LENGTH)
        val secret = if (key.isNullOrEmpty()) derivedKey else key.toByteArray()
        val plain = cipher(Cipher.DECRYPT_MODE, secret, iv)
            .doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH)
        return String(plain)
    }

    fun encryptLegacy(plain: String, key: String?, iv: String?): String {
        // The IV text must encode to exactly 16 bytes. A null key or IV becomes empty, and init
        // then throws.
        val encrypted = cipher(Cipher.ENCRYPT_MODE, key.orEmpty().toByteArray(), iv.orEmpty().toByteArray())
            .doFinal(plain.toByteArray())
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    fun decryptLegacy(cipherText: String, key: String?, iv: String?): String {
        if (cipherText.isEmpty()) return ""
        val plain = cipher(Cipher.DECRYPT_MODE, key.orEmpty().toByteArray(), iv.orEmpty().toByteArray())
            .doFinal(Base64.decode(cipherText, Base64.NO_WRAP))
        return String(plain)
    }

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes written as ff and so on.
     * SHA-256 gives 64 characters and MD5 gives 32.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
