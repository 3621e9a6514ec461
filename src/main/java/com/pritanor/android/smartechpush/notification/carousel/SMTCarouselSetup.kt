/*
 * Parcelable state of one carousel notification. Only notifModel and currentStartIndex are
 * written, so every other field is copied afresh from notifModel when the parcel is read. Changes
 * made only to those fields do not survive a round trip. carouselItems is the same list object as
 * notifModel.mCarouselList, so the downloaded paths on its items do survive.
 */
package com.pritanor.android.smartechpush.notification.carousel

import android.os.Parcel
import android.os.Parcelable
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData
import com.pritanor.android.smartechpush.notification.models.SMTUiData

/** What a carousel notification is drawn from; travels in its PendingIntents. */
class SMTCarouselSetup(val notifModel: SMTNotificationData) : Parcelable {
    var trid: String? = notifModel.mTrid
    var notifType: String? = notifModel.mNotificationType
    var mSmtUi: SMTUiData? = notifModel.mSmtUi
    var bigContentTitle: String? = notifModel.mTitle
    var bigContentText: String? = notifModel.mMessage
    var contentSubtitle: String? = notifModel.mSubtitle
    var carouselItems: ArrayList<SMTCarouselItemData>? = notifModel.mCarouselList
    var carouselNotificationId: Int = notifModel.notificationId
    /**
     * Index of the item the edge-to-edge carousel shows, 0 at creation and changed by the arrows.
     */
    var currentStartIndex: Int = 0

    /**
     * Reads in the order writeToParcel writes: the notification data first, then the index.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<Parcelable>(SMTNotificationData::class.java.classLoader) as SMTNotificationData) {
        currentStartIndex = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(notifModel, flags)
        parcel.writeInt(currentStartIndex)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTCarouselSetup> {
        override fun createFromParcel(parcel: Parcel): SMTCarouselSetup {
            return SMTCarouselSetup(parcel)
        }

        override fun newArray(size: Int): Array<SMTCarouselSetup?> {
            return arrayOfNulls(size)
        }
    }
}
