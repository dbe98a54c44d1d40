/*
 * Keeps the host app's id, secret, version name and version code in one process-wide instance.
 * init fills them from the service params and the package manager, and the volatile fields let
 * getters on any thread see them.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The host application: its MRGS id and secret, version and build.
 */
public final class MRGSApplication {

    private static final MRGSApplication INSTANCE = new MRGSApplication();

    private volatile String appId;
    private volatile String appSecret;
    /**
     * These start empty rather than null, so a read before init, or after a failed package lookup,
     * gives a blank string.
     */
    private volatile String applicationVersion = "";
    private volatile String applicationBuild = "";

    private MRGSApplication() {
    }

    public static MRGSApplication getInstance() {
        return INSTANCE;
    }

    /** Filled once when the service starts. */
    public void init(Context context, MRGServiceParams params) {
        appId = params.getAppId();
        appSecret = params.getAppSecret();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = info.versionName == null ? "" : info.versionName;
            // The long version code as decimal text; for example, version code 42 gives "42".
            applicationBuild = String.valueOf(info.getLongVersionCode());
        } catch (Exception e) {
            MRGSLog.error("MRGSApplication: couldn't read the package info", e);
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getApplicationBuild() {
        return applicationBuild;
    }
}
