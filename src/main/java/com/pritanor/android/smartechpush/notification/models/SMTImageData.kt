/*
 * Carries one image position, which defaults to 1, and parcels it as a single int.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

data class SMTImageData(var imagePosition: Int = 1) : Parcelable {
    /**
     * Takes the position from the parcel, so the default of 1 applies only when the class is built
     * directly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(imagePosition)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTImageData> {
        override fun createFromParcel(parcel: Parcel): SMTImageData {
            return SMTImageData(parcel)
        }

        override fun newArray(size: Int): Array<SMTImageData?> {
            return arrayOfNulls(size)
        }
    }
}
