/*
 * Holds a widget's text, media, colours, buttons, raw JSON and custom key-value data so it can be
 * passed through an Android Parcel. writeToParcel writes the fields in one fixed order, and the
 * Parcel constructor (reached through CREATOR) reads them back in that same order, so the two must
 * be changed together.
 */
package com.pritanor.android.contentpz.model

import android.os.Parcel
import android.os.Parcelable
import com.pritanor.android.logger.SMTLogger
import org.json.JSONObject

data class SMTWidgetContent(
    val title: String = "",
    val message: String = "",
    val mediaUrl: String = "",
    val deeplinkUrl: String = "",
    val backgroundColor: String = "",
    val backgroundGradient: List<String>? = ArrayList(),
    val actionButtons: List<SMTWidgetActionButton>? = ArrayList(),
    val json: JSONObject? = JSONObject(),
    val customKeyValueParams: HashMap<String, Any>? = HashMap()
) : Parcelable {

    /**
     * A null string read back becomes an empty string, but either list comes back null if it was
     * written as null.
     */
    constructor(parcel : Parcel) : this(parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.createStringArrayList(),
        parcel.createTypedArrayList(SMTWidgetActionButton.CREATOR),
        try {
            parcel.readString().let { jsonString ->
                if (jsonString.isNullOrEmpty() || jsonString == "null") {
                    JSONObject()
                } else {
                    JSONObject(jsonString)
                }
            }
        } catch (exception: Throwable) {
            SMTLogger.printStackTrace(exception)
            JSONObject()
        },
        parcel.readSerializable() as? HashMap<String, Any> ?: HashMap())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(mediaUrl)
        parcel.writeString(deeplinkUrl)
        parcel.writeString(backgroundColor)
        parcel.writeStringList(backgroundGradient)
        parcel.writeTypedList(actionButtons)
        parcel.writeString(json.toString())
            parcel.writeSerializable(customKeyValueParams)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SMTWidgetContent> {
            override fun createFromParcel(parcel: Parcel): SMTWidgetContent {
                return SMTWidgetContent(parcel)
            }

            override fun newArray(size: Int): Array<SMTWidgetContent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
