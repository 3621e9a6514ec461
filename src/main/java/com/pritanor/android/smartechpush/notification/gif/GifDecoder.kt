package com.pritanor.android.smartechpush.notification.gif

/** Minimal GIF (87a/89a) decoder: colour tables, LZW, interlace, transparency, disposal and frame delays. */
internal class GifDecoder(private val data: ByteArray) {

    class Frame(val pixels: IntArray, val delayMs: Int)

    var width = 0
        private set
    var height = 0
        private set
    private var pos = 0

    fun decode(): List<Frame> {
        val frames = ArrayList<Frame>()
        if (data.size < 13 || String(data, 0, 3, Charsets.US_ASCII) != "GIF") return frames
        pos = 6
        width = u16()
        height = u16()
        val packed = u8()
        pos += 2
        val globalTable = if (packed and 0x80 != 0) colorTable(2 shl (packed and 7)) else null
        val canvas = IntArray(width * height)
        var delay = 100
        var transparent = -1
        var disposal = 0
        while (pos < data.size) {
            when (u8()) {
                0x21 -> if (u8() == 0xF9) {
                    pos++
                    val flags = u8()
                    delay = u16() * 10
                    transparent = if (flags and 1 != 0) u8() else { pos++; -1 }
                    disposal = (flags shr 2) and 7
                    skipBlocks()
                } else {
                    skipBlocks()
                }
                0x2C -> {
                    val x = u16(); val y = u16(); val w = u16(); val h = u16()
                    val flags = u8()
                    val table = (if (flags and 0x80 != 0) colorTable(2 shl (flags and 7)) else globalTable) ?: return frames
                    val indices = lzw(u8(), blocks(), w * h)
                    val previous = if (disposal == 3) canvas.copyOf() else null
                    for (row in 0 until h) {
                        val line = y + (if (flags and 0x40 != 0) interlacedRow(row, h) else row)
                        if (line >= height) continue
                        for (col in 0 until w) {
                            val index = indices[row * w + col].toInt() and 0xff
                            if (index != transparent && x + col < width && index < table.size) canvas[line * width + x + col] = table[index]
                        }
                    }
                    frames.add(Frame(canvas.copyOf(), if (delay > 0) delay else 100))
                    when (disposal) {
                        2 -> for (line in y until minOf(y + h, height)) canvas.fill(0, line * width + x, line * width + minOf(x + w, width))
                        3 -> previous?.copyInto(canvas)
                    }
                    delay = 100; transparent = -1; disposal = 0
                }
                else -> return frames
            }
        }
        return frames
    }

    private fun u8(): Int = if (pos < data.size) data[pos++].toInt() and 0xff else 0

    private fun u16(): Int = u8() or (u8() shl 8)

    private fun colorTable(size: Int) = IntArray(size) { (0xff shl 24) or (u8() shl 16) or (u8() shl 8) or u8() }

    private fun skipBlocks() {
        var size = u8()
        while (size > 0 && pos < data.size) {
            pos += size
            size = u8()
        }
    }

    private fun blocks(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var size = u8()
        while (size > 0 && pos < data.size) {
            out.write(data, pos, minOf(size, data.size - pos))
            pos += size
            size = u8()
        }
        return out.toByteArray()
    }

    /* row `row` of an interlaced image is drawn at the returned line (passes of 8, 8, 4 and 2) */
    private fun interlacedRow(row: Int, h: Int): Int {
        var r = row
        for ((start, step) in arrayOf(0 to 8, 4 to 8, 2 to 4, 1 to 2)) {
            val count = if (h > start) (h - start + step - 1) / step else 0
            if (r < count) return start + r * step
            r -= count
        }
        return row
    }

    private fun lzw(minCodeSize: Int, input: ByteArray, pixelCount: Int): ByteArray {
        val out = ByteArray(pixelCount)
        val clear = 1 shl minCodeSize
        val prefix = IntArray(4096)
        val suffix = ByteArray(4096)
        val stack = ByteArray(4097)
        for (code in 0 until clear) suffix[code] = code.toByte()
        var codeSize = minCodeSize + 1
        var codeMask = (1 shl codeSize) - 1
        var available = clear + 2
        var old = -1
        var first = 0
        var bits = 0
        var datum = 0
        var inPos = 0
        var outPos = 0
        while (outPos < pixelCount) {
            while (bits < codeSize) {
                if (inPos >= input.size) return out
                datum = datum or ((input[inPos++].toInt() and 0xff) shl bits)
                bits += 8
            }
            var code = datum and codeMask
            datum = datum ushr codeSize
            bits -= codeSize
            if (code == clear) {
                codeSize = minCodeSize + 1
                codeMask = (1 shl codeSize) - 1
                available = clear + 2
                old = -1
                continue
            }
            if (code == clear + 1) break
            if (old == -1) {
                if (code >= clear) return out
                out[outPos++] = suffix[code]
                old = code
                first = code
                continue
            }
            val inCode = code
            var top = 0
            if (code >= available) {
                stack[top++] = first.toByte()
                code = old
            }
            while (code >= clear) {
                stack[top++] = suffix[code]
                code = prefix[code]
            }
            first = suffix[code].toInt() and 0xff
            stack[top++] = first.toByte()
            if (available < 4096) {
                prefix[available] = old
                suffix[available] = first.toByte()
                available++
                if (available and codeMask == 0 && available < 4096) {
                    codeSize++
                    codeMask += available
                }
            }
            old = inCode
            while (top > 0 && outPos < pixelCount) out[outPos++] = stack[--top]
        }
        return out
    }
}
