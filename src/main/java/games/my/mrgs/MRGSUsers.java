package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user; a null or empty id means the user is unknown.
 */
public final class MRGSUsers {

    private static final MRGSUsers INSTANCE = new MRGSUsers();

    private volatile String currentUserId;

    private MRGSUsers() {
    }

    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    /** Set by the game once its user is known. */
    public void setUserId(@Nullable String userId) {
        currentUserId = userId;
    }

    @Nullable
    public String getCurrentUserId() {
        return currentUserId;
    }

    @NonNull
    public Optional<String> getCurrentUserIdOptional() {
        final String userId = currentUserId;
        return MRGSStringUtils.isEmpty(userId) ? Optional.<String>empty() : Optional.of(userId);
    }
}
