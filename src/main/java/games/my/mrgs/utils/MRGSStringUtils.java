/*
 * Null-safe emptiness checks that test only the length, so null and "" count as empty while " "
 * does not.
 */
package games.my.mrgs.utils;

import androidx.annotation.Nullable;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(@Nullable CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable CharSequence value) {
        return !isEmpty(value);
    }
}
