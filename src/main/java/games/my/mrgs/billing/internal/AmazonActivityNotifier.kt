/*
 * Notifies the Amazon SDK that an activity is visible by trying two class names through
 * MRGSReflection in turn. The first class that exists is called, and the method then returns. If
 * that call throws, the error is logged and the next name is tried. The closing warning is logged
 * only when no call completed.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import android.util.Log
import games.my.mrgs.internal.MRGSReflection

/**
 * Amazon helper class
 */
internal object AmazonActivityNotifier {

    /**
     * Tells whichever Amazon SDK class is present that the activity is visible, via reflection.
     */
    @JvmStatic
    fun notifyActivityVisible(activity: Activity) {

        try {
            if (MRGSReflection.isClassExists("com.amazon.android.CrossPlatformPluginUtils")) {
                MRGSReflection.invokeStaticMethodWithResult(
                    "com.amazon.android.CrossPlatformPluginUtils",
                    "notifyActivityVisible", arrayOf<Class<*>>(
                        Activity::class.java
                    ), activity
                )

                // Returning here keeps the second class from also being called.
                return
            }
        } catch (t: Throwable) {
            Log.e(
                "MRGSAmazonBilling", "Couldn't call  com.amazon.android.CrossPlatformPluginUtils",
                t
            )
        }

        try {
            if (MRGSReflection.isClassExists("com.amazon.a.d")) {
                MRGSReflection.invokeStaticMethodWithResult(
                    "com.amazon.a.d",
                    "a", arrayOf<Class<*>>(Activity::class.java), activity
                )
                return
            }
        } catch (t: Throwable) {
            Log.e(
                "MRGSAmazonBilling",
                "Couldn't call  com.amazon.a.d", t
            )
        }

        // Reached when neither class exists or every attempted call threw.
        Log.w(
            "MRGSAmazonBilling", "NotifyActivityVisible was skipped."
        )
    }
}
