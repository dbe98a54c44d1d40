package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What the host app starts the service with.
 */
public final class MRGServiceParams {

    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;
    private boolean debuggable;
    private String billingSubstitution;
    private int billingVersionAtFirstRun = 1;

    private MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    @NonNull
    public static MRGServiceParams init(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        return new MRGServiceParams(appId, appSecret, platform);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    /** A billing that replaces the platform's store, such as "my-games"; null for the platform's own. */
    @Nullable
    public String getBillingSubstitution() {
        return billingSubstitution;
    }

    public void setBillingSubstitution(@Nullable String billingSubstitution) {
        this.billingSubstitution = billingSubstitution;
    }

    /** The billing version picked at the app's first run (2 = the new Google billing). */
    public int getBillingVersionAtFirstRun() {
        return billingVersionAtFirstRun;
    }

    public void setBillingVersionAtFirstRun(int billingVersionAtFirstRun) {
        this.billingVersionAtFirstRun = billingVersionAtFirstRun;
    }
}
