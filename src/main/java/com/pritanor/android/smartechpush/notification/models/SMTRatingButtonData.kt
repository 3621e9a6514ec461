/*
 * Carries one nullable text value for a rating button and can travel between components inside a
 * Parcel.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

data class SMTRatingButtonData(var t: String?) :
    Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()

    )

    /**
     * Builds a JSON-style string by template, so a null t prints as {"t":"null"}, with null shown
     * in quotes.
     */
    override fun toString(): String {
        return "{\"t\":\"$t\"}"
    }

    /**
     * Writes the only field, which the Parcel constructor reads back. A null string is written as
     * null and read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(t)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTRatingButtonData> {
        override fun createFromParcel(parcel: Parcel): SMTRatingButtonData {
            return SMTRatingButtonData(parcel)
        }

        override fun newArray(size: Int): Array<SMTRatingButtonData?> {
            return arrayOfNulls(size)
        }
    }
}
