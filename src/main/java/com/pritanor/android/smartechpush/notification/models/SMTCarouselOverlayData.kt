/*
 * Parcelable holder for a carousel overlay's colour, gradient colours and position range. The
 * Parcel constructor and writeToParcel must keep the same field order, and CREATOR rebuilds the
 * object on the reading side.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

/** Overlay of the carousel images at [positions] ("0-2"). */
data class SMTCarouselOverlayData(var bgColor: String?, var bgGradient: ArrayList<String>?, var positions: String?) : Parcelable {

    /**
     * createStringArrayList returns null when writeStringList was given null, so a missing
     * gradient stays null after the round trip instead of becoming empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bgColor)
        parcel.writeStringList(bgGradient)
        parcel.writeString(positions)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTCarouselOverlayData> {
        override fun createFromParcel(parcel: Parcel): SMTCarouselOverlayData {
            return SMTCarouselOverlayData(parcel)
        }

        override fun newArray(size: Int): Array<SMTCarouselOverlayData?> {
            return arrayOfNulls(size)
        }
    }
}
