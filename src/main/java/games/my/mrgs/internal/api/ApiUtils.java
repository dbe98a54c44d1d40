package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * API hosts are the base hosts with "-api" after their first label ("mrgs.my.games" gives
 * "mrgs-api.my.games"); HostProvider's replace("-api", "") maps them back. A host without a dot
 * (such as "localhost:8443") has no API form and stays as it is.
 */
final class ApiUtils {

    private static final String API_SUFFIX = "-api";

    private ApiUtils() {
    }

    @NonNull
    static String toApiHost(@NonNull String host) {
        int dot = host.indexOf('.');
        if (dot <= 0) {
            return host;
        }
        return host.substring(0, dot) + API_SUFFIX + host.substring(dot);
    }

    static boolean isApiHost(@Nullable String host) {
        if (host == null) {
            return false;
        }
        int dot = host.indexOf('.');
        return dot > 0 && host.substring(0, dot).endsWith(API_SUFFIX);
    }
}
