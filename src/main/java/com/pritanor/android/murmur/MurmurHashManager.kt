package com.pritanor.android.murmur

import org.apache.commons.codec.digest.MurmurHash3

/**
 * Buckets an identifier with MurmurHash3 (x86, 32 bit, seed 0) into [0, range)
 * and tells whether the bucket lies in [min, max).
 */
internal class MurmurHashManager {
    private var min = 0L
    private var max = 0L
    private var range = 1L

    fun configure(min: Long, max: Long, range: Long) {
        this.min = min
        this.max = max
        this.range = if (range > 0) range else 1L
    }

    fun hash(value: String): Long {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return (MurmurHash3.hash32x86(bytes, 0, bytes.size, 0).toLong() and 0xffffffffL) % range
    }

    fun isInRange(hash: Long): Boolean = hash >= min && hash < max
}
