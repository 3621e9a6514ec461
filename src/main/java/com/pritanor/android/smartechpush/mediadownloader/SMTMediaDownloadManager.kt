package com.pritanor.android.smartechpush.mediadownloader

import android.content.Context
import com.pritanor.android.mediadownloader.SMTDownloaderUtility
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData

/** Fetches the media of a push into app storage before it is drawn (synchronously, on the caller's thread). */
class SMTMediaDownloadManager {

    interface MediaDownloadListener {
        fun onDownloadSuccess(notification: SMTNotificationData)
        fun onDownloadFailed(notification: SMTNotificationData)
    }

    /* the push's media into mMediaLocalPath ("" when it fails), with the custom collapsed image */
    fun downloadMedia(context: Context, notification: SMTNotificationData, listener: MediaDownloadListener) {
        downloadCollapsedImage(context, notification)
        val path = SMTDownloaderUtility.downloadFile(context, notification.mMediaUrl)
        notification.mMediaLocalPath = path ?: ""
        if (path == null) listener.onDownloadFailed(notification) else listener.onDownloadSuccess(notification)
    }

    /* every carousel image into its item's mMediaLocalPath */
    fun downloadCarouselImages(context: Context, notification: SMTNotificationData) {
        downloadCollapsedImage(context, notification)
        notification.mCarouselList?.forEach { it.mMediaLocalPath = SMTDownloaderUtility.downloadFile(context, it.imgUrl) ?: "" }
    }

    private fun downloadCollapsedImage(context: Context, notification: SMTNotificationData) {
        notification.mSmtUi?.cs?.let { it.imgLocalMediaURL = SMTDownloaderUtility.downloadFile(context, it.img) }
    }
}
