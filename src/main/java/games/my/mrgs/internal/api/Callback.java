package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Receives the outcome of an asynchronous call: a response (of any status code) or the failure
 * that kept one from arriving.
 */
public interface Callback {

    void onFailure(@NonNull Call call, @NonNull IOException e);

    void onResponse(@NonNull Call call, @NonNull HttpResponse response);
}
