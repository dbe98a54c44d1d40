/*
 * Lets the window's cutout mode travel through a Parcel: writeToParcel stores it as one int and
 * CREATOR reads that int back into a new instance.
 */
package com.braviria.internal

import android.os.Parcel
import android.os.Parcelable

/**
 * How BraviriaActivity lays out its window; cutoutMode is a
 * WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_* value.
 */
internal class ActivitySettings(val cutoutMode: Int) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(cutoutMode)
    }

    companion object CREATOR : Parcelable.Creator<ActivitySettings> {
        /**
         * Reads the int that writeToParcel wrote; a field added later must be written and read in
         * the same order.
         */
        override fun createFromParcel(source: Parcel) = ActivitySettings(source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<ActivitySettings>(size)
    }
}
