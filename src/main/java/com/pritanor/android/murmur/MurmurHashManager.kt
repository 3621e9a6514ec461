package com.pritanor.android.murmur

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

    fun hash(value: String): Long = (murmur3(value.toByteArray(Charsets.UTF_8)).toLong() and 0xffffffffL) % range

    fun isInRange(hash: Long): Boolean = hash >= min && hash < max

    private fun murmur3(data: ByteArray): Int {
        val c1 = -0x3361d2af
        val c2 = 0x1b873593
        var h = 0
        val blocks = data.size / 4
        for (i in 0 until blocks) {
            var k = (data[4 * i].toInt() and 0xff) or ((data[4 * i + 1].toInt() and 0xff) shl 8) or
                    ((data[4 * i + 2].toInt() and 0xff) shl 16) or ((data[4 * i + 3].toInt() and 0xff) shl 24)
            k = Integer.rotateLeft(k * c1, 15) * c2
            h = Integer.rotateLeft(h xor k, 13) * 5 - 0x19ab949c
        }
        var k = 0
        val tail = blocks * 4
        val rest = data.size and 3
        if (rest >= 3) k = k xor ((data[tail + 2].toInt() and 0xff) shl 16)
        if (rest >= 2) k = k xor ((data[tail + 1].toInt() and 0xff) shl 8)
        if (rest >= 1) {
            k = k xor (data[tail].toInt() and 0xff)
            h = h xor (Integer.rotateLeft(k * c1, 15) * c2)
        }
        h = h xor data.size
        h = h xor (h ushr 16)
        h *= -0x7a143595
        h = h xor (h ushr 13)
        h *= -0x3d4d51cb
        return h xor (h ushr 16)
    }
}
