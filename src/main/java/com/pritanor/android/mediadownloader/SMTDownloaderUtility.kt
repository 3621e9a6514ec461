/*
 * Downloads a URL into a new file, named with a random UUID, under filesDir/smt_media and returns
 * its absolute path. getGifBytes reads such a file back.
 */
package com.pritanor.android.mediadownloader

import android.content.Context
import com.pritanor.android.logger.SMTLogger
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Media of pushes, fetched over HTTP into the app's files. */
object SMTDownloaderUtility {
    private const val MEDIA_DIR = "smt_media"
    private const val TIMEOUT_MS = 15000

    /* path of the downloaded file, null when there is no URL or the download fails */
    fun downloadFile(context: Context, url: String?): String? {
        // A null or blank URL returns before any directory or connection is made.
        if (url.isNullOrBlank()) return null
        val file = File(File(context.filesDir, MEDIA_DIR).apply { mkdirs() }, UUID.randomUUID().toString())
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            try {
                // Reading responseCode sends the request. Any code but 200, even another 2xx,
                // returns null before the file is written, and the finally block disconnects on
                // both returns.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    SMTLogger.internal("SMTDownloaderUtility", "Media download failed, HTTP ${connection.responseCode}: $url")
                    return null
                }
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                return file.absolutePath
            } finally {
                connection.disconnect()
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
            // A failure mid-copy leaves a partial file, so it is removed here.
            file.delete()
            return null
        }
    }

    /**
     * A null path, a missing file or a read error all give an empty array, not an exception.
     */
    fun getGifBytes(path: String?): ByteArray = try {
        File(path!!).readBytes()
    } catch (t: Throwable) {
        SMTLogger.printStackTrace(t)
        ByteArray(0)
    }
}
