/*
 * Carries one action button's name, deep link, type, caption and colours through Android Parcels,
 * using the same read and write order in both directions.
 */
package com.pritanor.android.contentpz.model

import android.os.Parcel
import android.os.Parcelable

data class SMTWidgetActionButton(
    val actionName: String = "",
    val actionDeeplink: String = "",
    val actionType: Int = 0,
    val cpText: String = "",
    val backgroundColor: String = "",
    val textColor: String = ""
) : Parcelable {
    /**
     * Reads String, String, Int, then three Strings, as writeToParcel writes them; a null string
     * comes back as "", so every property is non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * This order is the parcel layout; changing it here alone shifts every later field on read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(actionName)
        parcel.writeString(actionDeeplink)
        parcel.writeInt(actionType)
        parcel.writeString(cpText)
        parcel.writeString(backgroundColor)
        parcel.writeString(textColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTWidgetActionButton> {
        override fun createFromParcel(parcel: Parcel): SMTWidgetActionButton {
            return SMTWidgetActionButton(parcel)
        }

        /**
         * Gives the null-filled array that Parcelable.Creator needs for arrays of buttons.
         */
        override fun newArray(size: Int): Array<SMTWidgetActionButton?> {
            return arrayOfNulls(size)
        }

    }
}
