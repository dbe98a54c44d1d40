package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.api.HostProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the server URLs from HostProvider's current host, at each call, so that they follow a
 * host swap. Calls to the API go to the host's API form; GDPR goes to the host itself.
 */
public final class MRGSHost {

    @NonNull
    public String getGDPR() {
        return base() + "/gdpr/event";
    }

    @NonNull
    public String checkPromoCode(String appId) {
        return api("/promo/check", appId);
    }

    @NonNull
    public String mygamesProducts(String appId) {
        return api("/mygames/products", appId);
    }

    @NonNull
    public String paymentsGoogle(String appId) {
        return api("/payments/google", appId);
    }

    /**
     * The transfer manager's endpoint; the request's GET params follow the app id.
     */
    @NonNull
    public String transferManager(String appId) {
        return api("/transfer", appId);
    }

    @NonNull
    public String remoteConfig(String appId) {
        return api("/config", appId);
    }

    @NonNull
    public String checkIntegration(String appId) {
        return api("/integration/check", appId);
    }

    @NonNull
    public String metrics(String appId) {
        return api("/metrics", appId);
    }

    @NonNull
    public String advertisingCampaign(String appId) {
        return api("/advertising/campaign", appId);
    }

    private static String base() {
        return "https://" + HostProvider.getInstance().getCurrentHost();
    }

    private static String api(String path, String appId) {
        return "https://" + HostProvider.getInstance().getCurrentApiHost() + path + "?appId=" + encode(appId);
    }

    /** The value URL-encoded as UTF-8; null is empty. */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
