/*
 * Wraps a possibly null value, and presence means nothing more than value != null. Every empty
 * optional is the one shared EMPTY, whatever T is; the unchecked cast holds because EMPTY carries
 * null, which fits any type. ofNullable(null) therefore returns EMPTY, while of(null) throws.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A value that may be absent. Unlike java.util.Optional, {@link #get()} on an empty one returns null.
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        return new Optional<>(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    @NonNull
    public T get() {
        return value;
    }

    public T orElse(T other) {
        // Returns other only when the value is null, so empty().orElse("x") gives "x".
        return value != null ? value : other;
    }
}
