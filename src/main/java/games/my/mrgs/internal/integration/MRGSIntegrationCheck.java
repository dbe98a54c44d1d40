package games.my.mrgs.internal.integration;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one diagnostic object per class, made on first request; the integration check reports them.
 */
public final class MRGSIntegrationCheck {

    private static final Map<Class<?>, Object> DIAGNOSTICS = new ConcurrentHashMap<>();

    private MRGSIntegrationCheck() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getDiagnosticInfo(Class<T> type) {
        return (T) DIAGNOSTICS.computeIfAbsent(type, MRGSIntegrationCheck::create);
    }

    /** The diagnostics made so far, by class; the integration check sends them. */
    static Map<Class<?>, Object> diagnostics() {
        return DIAGNOSTICS;
    }

    private static Object create(Class<?> type) {
        try {
            final Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't create diagnostic " + type.getName(), e);
        }
    }
}
