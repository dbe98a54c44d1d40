package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory for the legacy client: the platform's default, which verifies the server's
 * certificate chain on every device.
 */
public final class NoSslTrustingFactory {

    private NoSslTrustingFactory() {
    }

    @NonNull
    public static SSLSocketFactory provide() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
