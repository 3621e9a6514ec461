/*
 * Wraps one line-count value, which defaults to 2, so it can travel between Android components
 * inside a Parcel.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

data class SMTLineNumbers(var body: Int = 2) : Parcelable {
    /**
     * Reads back the single int that writeToParcel writes, so the default of 2 applies only when
     * an instance is built directly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(body)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTLineNumbers> {
        override fun createFromParcel(parcel: Parcel): SMTLineNumbers {
            return SMTLineNumbers(parcel)
        }

        override fun newArray(size: Int): Array<SMTLineNumbers?> {
            return arrayOfNulls(size)
        }
    }
}
