// Stand-in for the ImagePicker library (com.nguyenhoanglam.imagepicker), which no registry serves.
package com.nguyenhoanglam.imagepicker.model

import android.os.Parcel
import android.os.Parcelable

/** A picked image file. */
class Image(var path: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(path)

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Image> {
            override fun createFromParcel(source: Parcel) = Image(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<Image>(size)
        }
    }
}
