/*
 * Hosts a single fragment in a content frame. The fragment's class name and arguments come from
 * the "extras" bundle of the launching intent. onCreate closes the screen if the SDK is not
 * initialized, builds the fragment only when none exists yet, and finishes on any loading failure.
 * Each time the window regains focus, the cutout mode from the same bundle is applied again.
 */
package com.braviria.internal.ads.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.braviria.Braviria
import com.braviria.R
import com.braviria.internal.ActivitySettings
import com.braviria.internal.ErrorReporter
import com.braviria.internal.LogMessages
import com.braviria.internal.WindowUtils

internal class BraviriaActivity : AppCompatActivity(R.layout.braviria_activity_layout) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an initialized SDK nothing is shown, and the activity closes before it reads the
        // intent.
        if (!Braviria.instance.isInitialized) {
            finish()
            return
        }
        // On API 28 and above, content may draw into short-edge cutouts by default, and
        // onWindowFocusChanged can still change this from the activity settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes?.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // After the activity is recreated, the fragment manager restores the earlier fragment, so
        // a new one is added only when none exist, which keeps fragments from stacking.
        if (supportFragmentManager.fragments.isEmpty()) {
            try {
                val extras = intent.getBundleExtra("extras")
                    ?: error("Extras cannot be null")
                @Suppress("UNCHECKED_CAST")
                val fragmentClass = extras.getString("fragment")?.let { Class.forName(it) } as Class<out Fragment>?
                    ?: error("Fragment cannot be null")
                // When there is no "data" bundle, the fragment is added without arguments.
                val data = extras.getBundle("data")
                supportFragmentManager.beginTransaction()
                    .add(R.id.content_frame, fragmentClass, data)
                    .commit()
            } catch (exception: Exception) {
                // Any failure, from missing extras to a bad class name, is reported, and the
                // activity closes instead of showing an empty frame.
                ErrorReporter.ADS.report(exception, LogMessages.FRAGMENT_LOAD_FAILED)
                finish()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // If the extras are missing, or the settings are absent or of another type, the window
            // is left as it is.
            val extras = intent.getBundleExtra("extras") ?: return
            val activitySettings = extras.getParcelable<Parcelable>(
                "activity_settings"
            ) as? ActivitySettings ?: return
            WindowUtils.applyCutoutMode(window, activitySettings.cutoutMode)
        }
    }
}
