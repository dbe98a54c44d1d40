package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * One request ready to run through a client's interceptors and the network.
 */
public interface Call {

    /**
     * Runs the request on the calling thread.
     */
    @NonNull
    HttpResponse execute() throws IOException;
}
