package games.my.mrgs.internal.api;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The socket factory for the legacy client. Devices that trust the ISRG root get the default
 * factory; older ones, which can't verify the server's certificate chain, get one that checks no
 * certificates.
 */
public final class NoSslTrustingFactory {

    private NoSslTrustingFactory() {
    }

    @NonNull
    public static SSLSocketFactory provide() {
        if (MRGS.isISRGSupported()) {
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new TrustingManager()}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            MRGSLog.error("NoSslTrustingFactory couldn't create a trusting factory", e);
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
    }

    @SuppressLint("CustomX509TrustManager")
    private static final class TrustingManager implements X509TrustManager {

        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
