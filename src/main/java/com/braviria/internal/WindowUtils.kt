package com.braviria.internal

import android.os.Build
import android.view.Window

/**
 * Window helpers.
 */
internal object WindowUtils {
    /**
     * Sets one of WindowManager.LayoutParams' LAYOUT_IN_DISPLAY_CUTOUT_MODE_* values; cutouts exist
     * from API 28 on, so older systems are left as they are.
     */
    fun applyCutoutMode(window: Window, cutoutMode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = cutoutMode }
        }
    }
}
