/*
 * Gathers the device and app ids from the platform and the service core, each as a nullable string
 * paired with a has-check that counts null and empty alike. getAdvertisingId returns null
 * unconditionally, so hasAdvertisingId is always false.
 */
package games.my.mrgs.internal.utils;

import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The device's ids as the server requests carry them.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    @WorkerThread
    public static String getDeviceIdBlocking() {
        // Marked @WorkerThread, so callers run it off the main thread and take whatever openUDID
        // returns.
        return MRGSDevice.getInstance().openUDID();
    }

    /** The Google advertising id needs Google Play services, which this build doesn't include. */
    public static boolean hasAdvertisingId() {
        return MRGSStringUtils.isNotEmpty(getAdvertisingId());
    }

    @Nullable
    public static String getAdvertisingId() {
        return null;
    }

    public static boolean hasVendorId() {
        return MRGSStringUtils.isNotEmpty(getVendorId());
    }

    @Nullable
    public static String getVendorId() {
        // Reads ANDROID_ID through the app context's content resolver, so the service must already
        // hold an app context.
        return Settings.Secure.getString(MRGService.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean hasAppsFlyerId() {
        return MRGSStringUtils.isNotEmpty(getAppsFlyerId());
    }

    @Nullable
    public static String getAppsFlyerId() {
        return MRGServiceImpl.getInstance().getAppsFlyerId();
    }
}
