package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An HTTP response, read in full: status code, reason phrase and body. The body can be read any
 * number of times.
 */
public final class HttpResponse {

    private final int code;
    private final String message;
    @Nullable
    private final String body;

    public HttpResponse(int code, @Nullable String message, @Nullable String body) {
        this.code = code;
        this.message = message == null ? "" : message;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    /**
     * The HTTP reason phrase.
     */
    @NonNull
    public String message() {
        return message;
    }

    @Nullable
    public String body() {
        return body;
    }

    @NonNull
    @Override
    public String toString() {
        return "HttpResponse{code=" + code + ", message=" + message + "}";
    }
}
