/*
 * Robolectric tests of BraviriaActivity, launched with an Intent whose "extras" bundle names a
 * fragment class, carries that fragment's arguments under "data" and its ActivitySettings under
 * "activity_settings". Each test starts from a reset SDK, which is then initialized with a fixed
 * key. launch runs the activity through setup before the test looks at it.
 */
package com.braviria.internal.ads.ui

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager.LayoutParams

import androidx.fragment.app.Fragment

import com.braviria.Braviria
import com.braviria.R
import com.braviria.internal.ActivitySettings
import com.braviria.resetBraviria

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BraviriaActivityTest {
    class ShownFragment : Fragment()

    @Before
    fun start() {
        /**
         * Reset first, so initialize always runs against an uninitialized singleton.
         */
        resetBraviria()
        Braviria.instance.initialize(RuntimeEnvironment.getApplication(), "v01p01game12")
    }

    private fun launch(extras: Bundle?) = Robolectric.buildActivity(
        BraviriaActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BraviriaActivity::class.java).apply {
            if (extras != null) putExtra("extras", extras)
        }
    ).setup().get()

    private fun extras(fragment: String) = Bundle().apply {
        putString("fragment", fragment)
        putBundle("data", Bundle().apply { putString("ad", "42") })
        putParcelable("activity_settings", ActivitySettings(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER))
    }

    @Test
    fun addsTheNamedFragmentAndAppliesItsCutoutMode() {
        val activity = launch(extras(ShownFragment::class.java.name))
        activity.onWindowFocusChanged(true)

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_frame)
        assertTrue(fragment is ShownFragment)
        // The "data" bundle becomes the fragment's arguments, so "ad" reads back as "42".
        assertEquals("42", fragment!!.requireArguments().getString("ad"))
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, activity.window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun finishesWithoutSdkOrOnBadExtras() {
        // Three ways the activity finishes at once: no extras at all, a fragment class name that
        // doesn't exist, and valid extras after the SDK has been reset to uninitialized.
        assertTrue(launch(null).isFinishing)
        assertTrue(launch(extras("no.such.Fragment")).isFinishing)
        resetBraviria()
        assertTrue(launch(extras(ShownFragment::class.java.name)).isFinishing)
    }
}
