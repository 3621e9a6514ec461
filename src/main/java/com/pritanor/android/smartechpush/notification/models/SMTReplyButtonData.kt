/*
 * Parcelable wrapper for a reply button's single name string, rebuilt through CREATOR on the
 * reading side.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

data class SMTReplyButtonData(var name: String?) : Parcelable {

    /**
     * Reads back the one string writeToParcel writes; a null name comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTReplyButtonData> {
        override fun createFromParcel(parcel: Parcel): SMTReplyButtonData {
            return SMTReplyButtonData(parcel)
        }

        override fun newArray(size: Int): Array<SMTReplyButtonData?> {
            return arrayOfNulls(size)
        }
    }
}
