/*
 * Immutable request value built through Builder. newBuilder copies a request back into a builder,
 * so an interceptor can change one part, such as the URL, and build a new request. The method
 * stays GET unless post was called.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: url, method, headers and an optional body. A request with a body is a POST,
 * one without is a GET.
 */
public final class HttpRequest {

    private final URL url;
    private final String method;
    private final Map<String, String> headers;
    @Nullable
    private final Body body;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // The headers are copied and wrapped, so later changes to the builder never reach the
        // built request.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.body = builder.body;
    }

    /**
     * getUrl and url return the same field.
     */
    @NonNull
    public URL getUrl() {
        return url;
    }

    @NonNull
    public URL url() {
        return url;
    }

    @NonNull
    public String method() {
        return method;
    }

    @NonNull
    public Map<String, String> headers() {
        return headers;
    }

    @Nullable
    public Body body() {
        return body;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public String toString() {
        return method + " " + url;
    }

    public static final class Builder {

        private URL url;
        /**
         * GET is the default, and only post changes it; nothing switches it back.
         */
        private String method = "GET";
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Body body;

        public Builder() {
        }

        /**
         * The body is shared, not copied; Body has only final fields.
         */
        private Builder(HttpRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.headers.putAll(request.headers);
            this.body = request.body;
        }

        @NonNull
        public Builder url(@NonNull String url) {
            try {
                // Parsing at set time makes a bad URL fail here with IllegalArgumentException
                // instead of at send time.
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Invalid url: " + url, e);
            }
            return this;
        }

        @NonNull
        public Builder header(@NonNull String name, @NonNull String value) {
            // A repeated name replaces the earlier value. Matching is case-sensitive, so "Accept"
            // and "accept" are both kept.
            headers.put(name, value);
            return this;
        }

        @NonNull
        public Builder post(@NonNull Body body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // The URL is the only required part.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }

    public static final class Body {

        private final MediaType contentType;
        private final String content;

        private Body(MediaType contentType, String content) {
            this.contentType = contentType;
            this.content = content;
        }

        @NonNull
        public static Body create(@NonNull MediaType contentType, @NonNull String content) {
            // The content is kept as a String, and RestClient encodes it as UTF-8 when sending.
            return new Body(contentType, content);
        }

        @NonNull
        public MediaType contentType() {
            return contentType;
        }

        @NonNull
        public String content() {
            return content;
        }
    }
}
