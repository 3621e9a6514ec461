/*
 * Derives hex key strings from an EncryptionConfig by hashing its clientId concatenated with a
 * thinned copy of one of its two keys. setConfig must run first: it stores the config and fills
 * ncDigitsArray with four selector values computed from clientId, and every generate method reads
 * both lateinit fields, so calling one earlier throws UninitializedPropertyAccessException. Each
 * generate method takes one selector n, drops every n-th character of the primary or secondary key
 * with selectDigits, hashes the result with SHA-256, and keeps the first 16 or 32 of the 64
 * lowercase hex characters. A single shared instance comes from getInstance.
 */
package com.pritanor.android.digest

import com.pritanor.android.identity.EncryptionConfig
import com.pritanor.android.logger.SMTLogger
import java.security.MessageDigest

class DigestKeyGenerator private constructor() {
    private val TAG = DigestKeyGenerator::class.java.simpleName
    /**
     * Both fields are replaced together by setConfig, so the selectors always match the stored
     * config.
     */
    private lateinit var config: EncryptionConfig
    private lateinit var ncDigitsArray: IntArray

    fun setConfig(encryptionConfig: EncryptionConfig) {
        this.config = encryptionConfig
        this.ncDigitsArray = computeDigitArray(encryptionConfig)
    }

    fun generatePsk32(): String {
        // Index 2 is the ("A","F") selector; the key used here is secondaryKey and the output is
        // 32 hex characters.
        val n = ncDigitsArray[2]
        val selectedKey = selectDigits(config.secondaryKey, n)
        val input = "${config.clientId}$selectedKey"
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .substring(0, 32)
    }

    fun generatePsk16(): String {
        // Index 1 is the ("P","S") selector, applied to primaryKey, truncated to 16 hex
        // characters.
        val n = ncDigitsArray[1]
        val selectedKey = selectDigits(config.primaryKey, n)
        val input = "${config.clientId}$selectedKey"
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .substring(0, 16)
    }

    fun generatePskFromFirst(): String {
        // Index 0 is the ("P","F") selector on primaryKey; index 3, used below, is ("A","S") on
        // secondaryKey.
        val n = ncDigitsArray[0]
        val selectedKey = selectDigits(config.primaryKey, n)
        val input = "${config.clientId}$selectedKey"
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .substring(0, 32)
    }

    fun generatePskFromLast(): String {
        val n = ncDigitsArray[3]
        val selectedKey = selectDigits(config.secondaryKey, n)
        val input = "${config.clientId}$selectedKey"
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .substring(0, 16)
    }

    // Weighted digit sum of the input, reduced to a single selector value.
    private fun computeCheckDigit(input: Int, modOption: String, weightOption: String): Int {
        // Example with input 123, "P", "F": 123 % 7 = 4, multipliers 4,5,6 give 1*4+2*5+3*6 = 32,
        // and 32 % 9 + 1 = 6; with "S" every multiplier is 4, giving 24 % 8 + 2 = 2.
        var weightedSum = 0
        val strInput = input.toString()
        val modValue = when (modOption) {
            "A" -> 9
            "P" -> 7
            else -> 5
        }
        val useWeight = weightOption == "F"

        for (i in strInput.indices) {
            val digit = Character.getNumericValue(strInput[i])
            val multiplier = if (useWeight) (i % 3 + (input % modValue)) else (input % modValue)
            weightedSum += digit * multiplier
        }

        // The "F" branch yields 1..9 and the other yields 2..9, so the selector is never zero.
        return if (useWeight) (weightedSum % 9) + 1 else (weightedSum % 8) + 2
    }

    // Drops every n-th character of the key; for n == 1 keeps only the characters at odd indices.
    private fun selectDigits(key: String, n: Int): String {
        // Since selectors are at least 1, this fallback mainly fires when the key is shorter than
        // n, including an empty key.
        if (n <= 0 || n > key.length) {
            SMTLogger.internal(TAG, "Invalid n value, returning full psk")
            return key
        }
        val result = StringBuilder()
        var count = 0
        // Example: key "abcdef" with n = 3 drops positions 3 and 6 and returns "abde".
        for (char in key) {
            count++
            if ((n == 1 && (count - 1) % 2 == 1) || count % n != 0) {
                result.append(char)
            }
        }
        return result.toString()
    }

    private fun computeDigitArray(config: EncryptionConfig): IntArray {
        return intArrayOf(
            computeCheckDigit(config.clientId, "P", "F"),
            computeCheckDigit(config.clientId, "P", "S"),
            computeCheckDigit(config.clientId, "A", "F"),
            computeCheckDigit(config.clientId, "A", "S")
        )
    }

    companion object {
        @Volatile
        private var instance: DigestKeyGenerator? = null

        private fun newInstance() = DigestKeyGenerator()

        fun getInstance(): DigestKeyGenerator {
            // Double-checked locking: the @Volatile read skips the lock once set, and the second
            // check inside the lock stops two threads creating separate instances.
            return instance ?: synchronized(DigestKeyGenerator::class.java) {
                instance ?: newInstance().also { instance = it }
            }
        }
    }
}
