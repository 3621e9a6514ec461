/*
 * Parcelable carousel entry: texts, remote image URL, deeplink and the local path the downloader
 * fills in, which is empty until a download succeeds and after one fails.
 */
package com.pritanor.android.smartechpush.notification.carousel

import android.os.Parcel
import android.os.Parcelable

data class SMTCarouselItemData(
    var imgTitle: String?,
    var imgMsg: String?,
    var imgUrl: String?,
    var imgDeeplink: String?,
    var mMediaLocalPath: String? = ""
) : Parcelable {

    /**
     * Reads the five strings in exactly the order writeToParcel writes them, so adding or
     * reordering a field must change both.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imgTitle)
        parcel.writeString(imgMsg)
        parcel.writeString(imgUrl)
        parcel.writeString(imgDeeplink)
        parcel.writeString(mMediaLocalPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTCarouselItemData> {
        override fun createFromParcel(parcel: Parcel): SMTCarouselItemData {
            return SMTCarouselItemData(parcel)
        }

        override fun newArray(size: Int): Array<SMTCarouselItemData?> {
            return arrayOfNulls(size)
        }
    }
}
