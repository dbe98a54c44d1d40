package games.my.mrgs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;
import java.util.UUID;

import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

/**
 * The device: its install-wide id, locale and network state.
 */
public final class MRGSDevice {

    private static final MRGSDevice INSTANCE = new MRGSDevice();
    private static final String KEY_OPEN_UDID = "MRGSDevice.openUDID";

    private MRGSDevice() {
    }

    public static MRGSDevice getInstance() {
        return INSTANCE;
    }

    /** Hands the device's id, kept across launches, to the callback on the UI thread. */
    public void getOpenUDID(final Consumer<String> callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            final String id = openUDID();
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(id));
        });
    }

    /** The device's id, made on first use; blocks for storage. */
    public synchronized String openUDID() {
        String id = MRGS.getUserDefaults(KEY_OPEN_UDID, "");
        if (MRGSStringUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            MRGS.setUserDefaults(KEY_OPEN_UDID, id);
        }
        return id;
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** 1 when a network is connected, 0 when none is. */
    public int getReachability() {
        final Context context = MRGService.getAppContext();
        if (context == null) {
            return 0;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? 1 : 0;
    }
}
