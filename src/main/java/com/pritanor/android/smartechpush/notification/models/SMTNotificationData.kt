/*
 * Holds the parsed fields of one push and flattens them into a Parcel, with the Parcel constructor
 * reading them back in exactly the order writeToParcel writes them. Nested models travel as typed
 * lists or Parcelables, the attribute map as a Serializable and the sticky flag as an int.
 */
package com.pritanor.android.smartechpush.notification.models

import android.os.Parcel
import android.os.Parcelable
import com.pritanor.android.smartechpush.notification.carousel.SMTCarouselItemData

/** One Smartech push, as parsed from its payload by SMTNotificationParser. */
class SMTNotificationData(val mActionButtonList: ArrayList<SMTActionButtonData>? = null) : Parcelable {
    var mTrid: String = ""
    var mNotificationType: String? = null
    var mTitle: String? = null
    var mSubtitle: String? = null
    var mMessage: String? = null
    var mDeepLinkPath: String? = null
    var mMediaUrl: String? = null
    var mMediaLocalPath: String? = ""
    var mSmtUi: SMTUiData? = null
    var mStickyEnabled: Boolean = false
    var notificationId: Int = 0
    var mIsScheduledPN: Int = 0
    var mIsSnoozedNotification: Int = 0
    var mPNMeta: String = "{}"
    var mSource: Int = 1
    var mSmtAttributePayload: HashMap<String, String>? = null
    var mPayload: String? = null
    var mCustomPayload: String? = null
    var mChannelId: String? = null
    var smtReplyActionButton: SMTReplyButtonData? = null
    var mCarouselList: ArrayList<SMTCarouselItemData>? = null

    /**
     * The action button list is the primary constructor's argument, so it must be read before the
     * body runs; for that reason writeToParcel writes it first.
     */
    constructor(parcel: Parcel) : this(parcel.createTypedArrayList(SMTActionButtonData)) {
        // A null string falls back to the same empty default the field starts with, keeping mTrid
        // non-null.
        mTrid = parcel.readString() ?: ""
        mNotificationType = parcel.readString()
        mTitle = parcel.readString()
        mSubtitle = parcel.readString()
        mMessage = parcel.readString()
        mDeepLinkPath = parcel.readString()
        mMediaUrl = parcel.readString()
        mMediaLocalPath = parcel.readString()
        // Passing the model's own class loader lets the nested Parcelable be found. A null written
        // by writeParcelable reads back as null, and the as? cast keeps it null.
        mSmtUi = parcel.readParcelable<Parcelable>(SMTUiData::class.java.classLoader) as? SMTUiData
        // Booleans travel as 1 or 0; any value other than 1 reads back as false.
        mStickyEnabled = parcel.readInt() == 1
        notificationId = parcel.readInt()
        mIsScheduledPN = parcel.readInt()
        mIsSnoozedNotification = parcel.readInt()
        // Falls back to the empty JSON object text that is also the field's default.
        mPNMeta = parcel.readString() ?: "{}"
        mSource = parcel.readInt()
        // A value that is not a HashMap, or the null written for a missing map, becomes null
        // instead of throwing.
        @Suppress("UNCHECKED_CAST")
        mSmtAttributePayload = parcel.readSerializable() as? HashMap<String, String>
        mPayload = parcel.readString()
        mCustomPayload = parcel.readString()
        mChannelId = parcel.readString()
        smtReplyActionButton = parcel.readParcelable<Parcelable>(SMTReplyButtonData::class.java.classLoader) as? SMTReplyButtonData
        mCarouselList = parcel.createTypedArrayList(SMTCarouselItemData)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(mActionButtonList)
        parcel.writeString(mTrid)
        parcel.writeString(mNotificationType)
        parcel.writeString(mTitle)
        parcel.writeString(mSubtitle)
        parcel.writeString(mMessage)
        parcel.writeString(mDeepLinkPath)
        parcel.writeString(mMediaUrl)
        parcel.writeString(mMediaLocalPath)
        parcel.writeParcelable(mSmtUi, flags)
        parcel.writeInt(if (mStickyEnabled) 1 else 0)
        parcel.writeInt(notificationId)
        parcel.writeInt(mIsScheduledPN)
        parcel.writeInt(mIsSnoozedNotification)
        parcel.writeString(mPNMeta)
        parcel.writeInt(mSource)
        parcel.writeSerializable(mSmtAttributePayload)
        parcel.writeString(mPayload)
        parcel.writeString(mCustomPayload)
        parcel.writeString(mChannelId)
        parcel.writeParcelable(smtReplyActionButton, flags)
        // Written last, so the constructor must read the carousel list last; a null list reads
        // back as null.
        parcel.writeTypedList(mCarouselList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTNotificationData> {
        override fun createFromParcel(parcel: Parcel): SMTNotificationData {
            return SMTNotificationData(parcel)
        }

        override fun newArray(size: Int): Array<SMTNotificationData?> {
            return arrayOfNulls(size)
        }
    }
}
