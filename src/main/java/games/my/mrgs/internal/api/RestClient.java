/*
 * Executes HttpRequests synchronously. newCall returns a Call that starts a chain at index 0. Each
 * RealChain.proceed passes the request to the interceptor at its index along with a chain for the
 * next index. After the last interceptor, send opens an HttpURLConnection, writes any body and
 * reads the whole response into a string. Calls share only settings fixed at construction.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Runs requests through its interceptors, in order, and then over HttpURLConnection.
 */
public final class RestClient {

    private final List<Interceptor> interceptors;
    @Nullable
    private final SSLSocketFactory sslSocketFactory;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    public RestClient(@Nullable SSLSocketFactory sslSocketFactory, int connectTimeoutMillis, int readTimeoutMillis,
                      @NonNull List<Interceptor> interceptors) {
        this.sslSocketFactory = sslSocketFactory;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        // Copied so that later changes to the caller's list do not alter the chain.
        this.interceptors = new ArrayList<>(interceptors);
    }

    @NonNull
    public Call newCall(@NonNull final HttpRequest request) {
        // Nothing runs until execute. Each execute builds a fresh chain, so the same Call can be
        // executed again.
        return () -> new RealChain(0, request).proceed(request);
    }

    private final class RealChain implements Interceptor.Chain {

        private final int index;
        private final HttpRequest request;

        RealChain(int index, HttpRequest request) {
            this.index = index;
            this.request = request;
        }

        @NonNull
        @Override
        public HttpRequest request() {
            return request;
        }

        @NonNull
        @Override
        public HttpResponse proceed(@NonNull HttpRequest request) throws IOException {
            // With one interceptor, index 0 calls it with a chain at index 1, whose proceed finds
            // 1 == size and sends.
            if (index < interceptors.size()) {
                // The request passed in here, possibly changed, is the one every later chain and
                // the network see.
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return send(request);
        }
    }

    private HttpResponse send(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url().openConnection();
        try {
            // The factory is applied only to HTTPS connections; if it is null, the connection
            // keeps its default.
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            // Caches are off so each call reaches the server.
            connection.setUseCaches(false);
            connection.setRequestMethod(request.method());
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            HttpRequest.Body body = request.body();
            if (body != null) {
                byte[] bytes = body.content().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // The body's Content-Type replaces any header of the same name set just above.
                connection.setRequestProperty("Content-Type", body.contentType().toString());
                // The length is the UTF-8 byte count, not the character count: "é" counts as 2.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // For a code of 400 or more, getInputStream throws, so the error stream is read
            // instead. That stream may be null, and then the body is null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(code, connection.getResponseMessage(), in == null ? null : read(in));
        } finally {
            // Disconnecting in finally frees the connection even when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }
}
