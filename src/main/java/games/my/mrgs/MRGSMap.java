package games.my.mrgs;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of request and reply values; nested maps make paths such as GET.action.
 */
public class MRGSMap extends HashMap<Object, Object> {

    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    /** Puts the value and returns this map. */
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    /** The value at the end of the path through nested maps, or null where a step is missing. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getFromPath(Object... path) {
        Object current = this;
        for (Object key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<Object, Object>) current).get(key);
        }
        return (T) current;
    }
}
