/*
 * Holds the display settings for a notification layout, including colours, image settings, buttons
 * and carousel settings, and flattens them into an Android Parcel so they can pass between
 * components. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable

data class SMTLayoutUI(val overLayColor: String?,
                       var overLayGradient: ArrayList<String>?,
                       var imageProperties: SMTImageData?,
                       var buttonUi: ArrayList<SMTCustomButtonData>?,
                       var autoCarouselSpeed: Int?,
                       var carouselOverlay: ArrayList<SMTCarouselOverlayData>?,
                       var layoutType: Int, var imagesPos: Int = 2) : Parcelable {


    /**
     * Reads the eight values in the same order writeToParcel wrote them; moving a read or write on
     * either side shifts every later field. Each typed list is rebuilt with the Creator of its
     * element class.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readParcelable(SMTImageData::class.java.classLoader),
        parcel.createTypedArrayList(SMTCustomButtonData),
        parcel.readInt(),
        parcel.createTypedArrayList(SMTCarouselOverlayData),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(overLayColor)
        parcel.writeStringList(overLayGradient)
        parcel.writeParcelable(imageProperties, flags)
        parcel.writeTypedList(buttonUi)
        // The Parcel stores a plain int here, so a null speed is written as 0 and comes back as 0,
        // not null, after a round trip.
        parcel.writeInt(autoCarouselSpeed ?: 0)
        parcel.writeTypedList(carouselOverlay)
        parcel.writeInt(layoutType)
        parcel.writeInt(imagesPos)


    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The platform looks up this Creator to rebuild instances, and it hands the work to the Parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<SMTLayoutUI> {
        override fun createFromParcel(parcel: Parcel): SMTLayoutUI {
            return SMTLayoutUI(parcel)
        }

        override fun newArray(size: Int): Array<SMTLayoutUI?> {
            return arrayOfNulls(size)
        }
    }
}
