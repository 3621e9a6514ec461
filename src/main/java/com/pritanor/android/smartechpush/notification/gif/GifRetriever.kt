package com.pritanor.android.smartechpush.notification.gif

import android.graphics.Bitmap
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.pritanor.android.logger.SMTLogger

/** Plays a GIF once without a view: decodes [bytes] on its own thread and hands each frame on at the GIF's pace. */
internal class GifRetriever {
    var bytes: ByteArray? = null

    @Volatile
    var isAnimating = false
        private set

    @Volatile
    var currentFrameIndex = -1
        private set

    @Volatile
    var frameCount = 0
        private set

    private var onFrameAvailable: ((Bitmap?) -> Unit)? = null

    @Volatile
    private var thread: Thread? = null

    fun setOnFrameAvailable(listener: (Bitmap?) -> Unit) {
        onFrameAvailable = listener
    }

    fun startAnimation() {
        val gif = bytes ?: return
        // A second start while frames are running does nothing.
        if (isAnimating) return
        isAnimating = true
        thread = Thread {
            try {
                val decoder = StandardGifDecoder(PlainBitmapProvider)
                decoder.read(gif)
                // The frame count is known only after read(). Before that, readers see 0.
                frameCount = decoder.frameCount
                for (index in 0 until frameCount) {
                    if (!isAnimating) break
                    decoder.advance()
                    currentFrameIndex = index
                    // The listener runs on the decoder thread. It gets its own copy of each frame.
                    onFrameAvailable?.invoke(decoder.nextFrame?.copy(Bitmap.Config.ARGB_8888, false))
                    // No wait follows the last frame, so the GIF plays once and the thread ends.
                    if (index < frameCount - 1 && isAnimating) Thread.sleep(decoder.nextDelay.toLong())
                }
            } catch (e: InterruptedException) {
                /* cleared while waiting for the next frame */
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
            // after a clear() the flag is no longer this thread's: a new start may have set it
            if (thread === Thread.currentThread()) isAnimating = false
        }
        thread?.start()
    }

    /* stops the animation; may be called from the frame callback itself */
    fun clear() {
        isAnimating = false
        // Called from the callback, the thread does not interrupt itself. The cleared flag stops
        // the loop at its next check instead.
        thread?.takeIf { it != Thread.currentThread() }?.interrupt()
        thread = null
    }
}

/** Glide's decoder asks for its buffers here: plain new ones, left to the garbage collector. */
private object PlainBitmapProvider : GifDecoder.BitmapProvider {
    override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap = Bitmap.createBitmap(width, height, config)

    /**
     * Released buffers are not pooled; they are left to the garbage collector.
     */
    override fun release(bitmap: Bitmap) = Unit

    override fun obtainByteArray(size: Int) = ByteArray(size)

    override fun release(bytes: ByteArray) = Unit

    override fun obtainIntArray(size: Int) = IntArray(size)

    override fun release(array: IntArray) = Unit
}
