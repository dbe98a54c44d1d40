package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

/**
 * A module that adds its own params to the integration check before it is sent, and receives the
 * server's result.
 */
public interface OnIntegrationInterceptor {

    void onInterceptRequest(@NonNull CheckIntegrationRequest request);

    void onIntegrationResult(@NonNull CheckIntegrationResult result);
}
