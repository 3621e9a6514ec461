/*
 * Holds one widget's layout, identifiers, content and two optional parameter maps, and carries
 * them through Android Parcels. The Parcel constructor reads fields in the same order
 * writeToParcel writes them, so adding or moving a field means changing both together. CREATOR is
 * what the framework calls to rebuild an instance.
 */
package com.pritanor.android.contentpz.model

import android.os.Parcel
import android.os.Parcelable

data class SMTWidget(
    var layoutType: String = "",
    var widgetName: String = "",
    var widgetId: Int = 0,
    var campaignId: Int = 0,
    var audienceId: Int = 0,
    var contentId: String = "",
    var content: SMTWidgetContent? = null,
    var gaParams: HashMap<String, String>? = null,
    var customKeyValueParams: HashMap<String, Any>? = null
) : Parcelable {

    /**
     * A null string read back becomes "", and a content or map that fails its cast becomes null
     * instead of throwing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readParcelable<Parcelable>(SMTWidgetContent::class.java.classLoader) as? SMTWidgetContent,
        parcel.readSerializable() as? HashMap<String, String>,
        parcel.readSerializable() as? HashMap<String, Any>
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(layoutType)
        parcel.writeString(widgetName)
        parcel.writeInt(widgetId)
        parcel.writeInt(campaignId)
        parcel.writeInt(audienceId)
        parcel.writeString(contentId)
        // Reading this back needs SMTWidgetContent's class loader, which the constructor passes.
        parcel.writeParcelable(content, flags)
        // Both maps go through Java serialization, so every value in customKeyValueParams must be
        // Serializable or writing fails.
        parcel.writeSerializable(gaParams)
        parcel.writeSerializable(customKeyValueParams)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SMTWidget> {
        override fun createFromParcel(parcel: Parcel): SMTWidget {
            return SMTWidget(parcel)
        }

        override fun newArray(size: Int): Array<SMTWidget?> {
            return arrayOfNulls(size)
        }
    }


}
