/*
 * Passes the user's data-sharing choice to the MBridge SDK as a do-not-track flag, and logs each
 * call's outcome through the base class.
 */
package games.my.mrgs.ccpa.internal.privacy

import android.app.Activity
import android.content.Context
import com.mbridge.msdk.out.MBridgeSDKFactory

internal class MintegralPrivacyV2(activity: Activity) : BasePrivacy(activity) {

    override val libraryName: String
        get() = "com.mbridge.msdk.out.MBridgeSDKFactory"

    override fun allowShareData() {
        // Catching Throwable means even a missing SDK class gets logged here instead of escaping.
        try {
            // A do-not-track value of false allows sharing, the opposite of preventShareData.
            MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(activity as Context, false)
            // The boolean tells the log which choice was applied: true for allow, false for
            // prevent.
            logSuccessCall(true)
        } catch (throwable: Throwable) {
            logFailedCall(true, throwable)
        }
    }

    override fun preventShareData() {
        try {
            MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(activity as Context, true)
            logSuccessCall(false)
        } catch (throwable: Throwable) {
            logFailedCall(false, throwable)
        }
    }
}
