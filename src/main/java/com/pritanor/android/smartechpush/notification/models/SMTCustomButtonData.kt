/*
 * Parcelable holder for the colours applied to a range of action buttons, written and read as
 * three strings in positions, background, text order.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

/** Style of the action buttons at [positions] ("0-1"). */
data class SMTCustomButtonData(var positions: String?, var bgColor: String?, var textColor: String?) : Parcelable {

    /**
     * All three fields are Strings, so reordering this constructor or writeToParcel would not
     * fail; it would silently mix up the range and the colours.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(positions)
        parcel.writeString(bgColor)
        parcel.writeString(textColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTCustomButtonData> {
        override fun createFromParcel(parcel: Parcel): SMTCustomButtonData {
            return SMTCustomButtonData(parcel)
        }

        override fun newArray(size: Int): Array<SMTCustomButtonData?> {
            return arrayOfNulls(size)
        }
    }
}
