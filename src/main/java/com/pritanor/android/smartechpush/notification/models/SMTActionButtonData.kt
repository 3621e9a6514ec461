/*
 * Carries one action button's label and deeplink as a Parcelable, so it can travel inside an
 * Intent or a parent Parcelable and be rebuilt through CREATOR.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

data class SMTActionButtonData(var actionName: String?, var actionDeeplink: String?) : Parcelable {

    /**
     * Reads the two strings in the order writeToParcel writes them; swapping either side would
     * swap name and deeplink.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(actionName)
        parcel.writeString(actionDeeplink)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTActionButtonData> {
        override fun createFromParcel(parcel: Parcel): SMTActionButtonData {
            return SMTActionButtonData(parcel)
        }

        override fun newArray(size: Int): Array<SMTActionButtonData?> {
            return arrayOfNulls(size)
        }
    }
}
