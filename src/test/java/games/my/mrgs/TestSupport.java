package games.my.mrgs;

import games.my.mrgs.internal.MRGServiceImpl;

import org.robolectric.RuntimeEnvironment;

import standin.CoreRoutes;
import standin.StandInServer;

import java.lang.reflect.Field;
import java.util.List;

/** Test helper: the service is a process-wide singleton that Robolectric keeps between tests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the started service, so that a test can start it as a new app would. */
    public static void resetService() throws Exception {
        pointAtStandIn();
        MRGServiceImpl service = MRGServiceImpl.getInstance();
        set(service, "initialized", false);
        set(service, "appStarted", false);
        set(service, "startedActivities", 0);
        set(service, "context", null);
        Field modules = MRGServiceImpl.class.getDeclaredField("modules");
        modules.setAccessible(true);
        ((List<?>) modules.get(service)).clear();
    }

    /**
     * Starts the stand-in server with the core routes and stores its host as the SDK's current host
     * (user default "hostProvider.currentHost"), where a previous launch would have left it.
     */
    public static StandInServer pointAtStandIn() {
        StandInServer server = StandInServer.start();
        CoreRoutes.install(server);
        RuntimeEnvironment.getApplication().getSharedPreferences("mrgs.user.defaults", 0).edit()
                .putString("hostProvider.currentHost", server.host()).commit();
        return server;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
