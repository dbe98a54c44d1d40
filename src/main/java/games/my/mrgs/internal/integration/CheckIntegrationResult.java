/*
 * Holds whether the integration check's exchange succeeded, plus the response body, which is null
 * when the transfer itself failed. The values are read only through toString, which the sender
 * logs.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The server's answer to the integration check.
 */
public final class CheckIntegrationResult {

    private final boolean successful;
    @Nullable
    private final String body;

    CheckIntegrationResult(boolean successful, @Nullable String body) {
        this.successful = successful;
        this.body = body;
    }

    @NonNull
    @Override
    public String toString() {
        return "CheckIntegrationResult{successful=" + successful + ", body=" + body + "}";
    }
}
