/*
 * Holds the image source, its local media path and layout and transition settings for a collapsed
 * custom notification view, and converts them to and from an Android Parcel. The Parcel
 * constructor and writeToParcel must handle the fields in the same order.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

data class SMTCustomCollapsedViewData(var img: String?, var imgLocalMediaURL: String?, var layoutType: Int = 0, var transitionEffect: Int = -1, var transitionRate: Int = 0) :
    Parcelable {

    /**
     * Reads the two strings and then the three ints in the order writeToParcel writes them.
     * Reordering either side would put values into the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()

    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(img)
        parcel.writeString(imgLocalMediaURL)
        parcel.writeInt(layoutType)
        parcel.writeInt(transitionEffect)
        parcel.writeInt(transitionRate)


    }

    /**
     * Zero declares no file descriptors among the parcelled contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTCustomCollapsedViewData> {
        override fun createFromParcel(parcel: Parcel): SMTCustomCollapsedViewData {
            return SMTCustomCollapsedViewData(parcel)
        }

        override fun newArray(size: Int): Array<SMTCustomCollapsedViewData?> {
            return arrayOfNulls(size)
        }
    }
}
