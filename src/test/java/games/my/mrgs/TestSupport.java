package games.my.mrgs;

import games.my.mrgs.internal.MRGServiceImpl;

import java.lang.reflect.Field;
import java.util.List;

/** Test helper: the service is a process-wide singleton that Robolectric keeps between tests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the started service, so that a test can start it as a new app would. */
    public static void resetService() throws Exception {
        MRGServiceImpl service = MRGServiceImpl.getInstance();
        set(service, "initialized", false);
        set(service, "appStarted", false);
        set(service, "startedActivities", 0);
        set(service, "context", null);
        Field modules = MRGServiceImpl.class.getDeclaredField("modules");
        modules.setAccessible(true);
        ((List<?>) modules.get(service)).clear();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
