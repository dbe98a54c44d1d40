package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Sees each request of a client on its way out and may change it or its response.
 */
public interface Interceptor {

    @NonNull
    HttpResponse intercept(@NonNull Chain chain) throws IOException;

    interface Chain {

        @NonNull
        HttpRequest request();

        /**
         * Hands the request to the next interceptor, or to the network after the last one.
         */
        @NonNull
        HttpResponse proceed(@NonNull HttpRequest request) throws IOException;
    }
}
