package com.fenrevo.fenrevo.objects

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelCompat

/**
 * A step of the live-trip notification: texts and the two bitmaps it shows. Subclasses write
 * their own fields after these (super.writeToParcel, then the Parcel constructor) and their own CREATOR.
 */
open class NotifStep(
    var title: String,
    var desc: String,
    var stepHeaderBitmap: Bitmap?,
    var stepBitmap: Bitmap?
) : Parcelable {

    protected constructor(parcel: Parcel) : this(
        parcel.readString() ?: "", parcel.readString() ?: "",
        ParcelCompat.readParcelable(parcel, Bitmap::class.java.classLoader, Bitmap::class.java),
        ParcelCompat.readParcelable(parcel, Bitmap::class.java.classLoader, Bitmap::class.java)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(desc)
        dest.writeParcelable(stepHeaderBitmap, flags)
        dest.writeParcelable(stepBitmap, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotifStep> {
            override fun createFromParcel(source: Parcel): NotifStep = NotifStep(source)
            override fun newArray(size: Int): Array<NotifStep?> = arrayOfNulls(size)
        }
    }
}
