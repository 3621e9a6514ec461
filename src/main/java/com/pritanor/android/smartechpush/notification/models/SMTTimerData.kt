/*
 * Parcelable holder for a push timer's end and start times, colours, texts and type. writeToParcel
 * writes them in field order and the Parcel constructor reads them back the same way.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

/** Timer of a push: ends at [endTime] (epoch ms); [startTime] is when the push arrived. */
data class SMTTimerData(
    var endTime: Long,
    var textColor: String?,
    var bgColor: String?,
    var feedbackText: String?,
    var type: Int,
    var timerText: String?,
    var startTime: Long
) : Parcelable {

    /**
     * The two times are read with readLong to match writeLong; reading either as an int would
     * shift every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(endTime)
        parcel.writeString(textColor)
        parcel.writeString(bgColor)
        parcel.writeString(feedbackText)
        // type is the only Int field, placed between the feedback text and the timer text.
        parcel.writeInt(type)
        parcel.writeString(timerText)
        parcel.writeLong(startTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTTimerData> {
        override fun createFromParcel(parcel: Parcel): SMTTimerData {
            return SMTTimerData(parcel)
        }

        override fun newArray(size: Int): Array<SMTTimerData?> {
            return arrayOfNulls(size)
        }
    }
}
