package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;

public final class MRGSCollections {

    /** Tells whether an item matches the key. */
    public interface Matcher<T, K> {
        boolean matches(T item, K key);
    }

    private MRGSCollections() {
    }

    /** The first item that matches the key. */
    public static <T, K> Optional<T> find(Collection<T> items, K key, Matcher<T, K> matcher) {
        if (items != null) {
            for (T item : items) {
                if (matcher.matches(item, key)) {
                    return Optional.ofNullable(item);
                }
            }
        }
        return Optional.empty();
    }
}
