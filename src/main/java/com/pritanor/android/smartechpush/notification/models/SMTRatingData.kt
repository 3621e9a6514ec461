/*
 * Parcelable holder for a rating push's buttons, icons, colours, scale and type, plus a selected
 * scale and two icon paths that default when omitted. The Parcel constructor reads the twelve
 * fields positionally, in the order writeToParcel writes them.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

data class SMTRatingData(
    var buttons: ArrayList<SMTRatingButtonData>?,
    var confirmButtonText: String?,
    var deeplink: String?,
    var unselectedIcon: String?,
    var unselectedTextColor: String?,
    var scale: Int,
    var selectedIcon: String?,
    var selectedTextColor: String?,
    var type: Int,
    var selectedScale: Int = 0,
    var sIconPath: String? = null,
    var uIconPath: String? = null
) : Parcelable {

    /**
     * The arguments are positional and must line up with the primary constructor's parameter list.
     * A new field therefore goes in at the same place in this call and in writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(SMTRatingButtonData),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(buttons)
        parcel.writeString(confirmButtonText)
        parcel.writeString(deeplink)
        parcel.writeString(unselectedIcon)
        parcel.writeString(unselectedTextColor)
        parcel.writeInt(scale)
        parcel.writeString(selectedIcon)
        parcel.writeString(selectedTextColor)
        parcel.writeInt(type)
        // The defaulted fields are parceled too, so a selected scale of, say, 3 survives the round
        // trip instead of resetting to 0.
        parcel.writeInt(selectedScale)
        parcel.writeString(sIconPath)
        parcel.writeString(uIconPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTRatingData> {
        override fun createFromParcel(parcel: Parcel): SMTRatingData {
            return SMTRatingData(parcel)
        }

        override fun newArray(size: Int): Array<SMTRatingData?> {
            return arrayOfNulls(size)
        }
    }
}
