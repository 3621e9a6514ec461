package com.pritanor.android.smartechpush.notification.gif

import android.graphics.Bitmap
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
    private var thread: Thread? = null

    fun setOnFrameAvailable(listener: (Bitmap?) -> Unit) {
        onFrameAvailable = listener
    }

    fun startAnimation() {
        val gif = bytes ?: return
        if (isAnimating) return
        isAnimating = true
        thread = Thread {
            try {
                val decoder = GifDecoder(gif)
                val frames = decoder.decode()
                frameCount = frames.size
                for ((index, frame) in frames.withIndex()) {
                    if (!isAnimating) break
                    currentFrameIndex = index
                    onFrameAvailable?.invoke(Bitmap.createBitmap(frame.pixels, decoder.width, decoder.height, Bitmap.Config.ARGB_8888))
                    if (index < frames.size - 1 && isAnimating) Thread.sleep(frame.delayMs.toLong())
                }
            } catch (e: InterruptedException) {
                /* cleared while waiting for the next frame */
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
            isAnimating = false
        }.apply { start() }
    }

    /* stops the animation; may be called from the frame callback itself */
    fun clear() {
        isAnimating = false
        thread?.takeIf { it != Thread.currentThread() }?.interrupt()
        thread = null
    }
}
