/*
 * A Parcelable model holding nine nullable notification UI fields. writeToParcel writes them in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

data class SMTUiData(
    var lid: Int?,
    var flid: Int?,
    var bgc: String?,
    var bggc: ArrayList<String>?,
    var timer: SMTTimerData?,
    var rating: SMTRatingData?,
    var smtLayoutUI: SMTLayoutUI?,
    var smtLineNumbers: SMTLineNumbers?,
    var cs: SMTCustomCollapsedViewData?
) : Parcelable {
    /**
     * The reads must mirror writeToParcel field by field, since swapping any two corrupts every
     * later field. The as? casts yield null when the stored object is of another type.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readParcelable<Parcelable>(SMTTimerData::class.java.classLoader) as? SMTTimerData,
        parcel.readParcelable<Parcelable>(SMTRatingData::class.java.classLoader) as? SMTRatingData,
        parcel.readParcelable<Parcelable>(SMTLayoutUI::class.java.classLoader) as? SMTLayoutUI,
        parcel.readParcelable<Parcelable>(SMTLineNumbers::class.java.classLoader) as? SMTLineNumbers,
        parcel.readParcelable<Parcelable>(SMTCustomCollapsedViewData::class.java.classLoader) as? SMTCustomCollapsedViewData
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A Parcel int cannot be null, so null is written as 0; a lid of null comes back as 0
        // after the round trip.
        parcel.writeInt(lid ?: 0)
        parcel.writeInt(flid ?: 0)
        parcel.writeString(bgc)
        // A null list is written as a marker that createStringArrayList reads back as null.
        parcel.writeStringList(bggc)
        parcel.writeParcelable(timer, flags)
        parcel.writeParcelable(rating, flags)
        parcel.writeParcelable(smtLayoutUI, flags)
        parcel.writeParcelable(smtLineNumbers, flags)
        parcel.writeParcelable(cs, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTUiData> {
        override fun createFromParcel(parcel: Parcel): SMTUiData {
            return SMTUiData(parcel)
        }

        override fun newArray(size: Int): Array<SMTUiData?> {
            // Parcel uses this array when it reads a typed array of SMTUiData.
            return arrayOfNulls(size)
        }
    }
}
