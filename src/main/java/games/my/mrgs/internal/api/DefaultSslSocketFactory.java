package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory for the HTTP clients: the platform's default, which verifies the server's
 * certificate chain on every device.
 */
public final class DefaultSslSocketFactory {

    private DefaultSslSocketFactory() {
    }

    @NonNull
    public static SSLSocketFactory provide() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
