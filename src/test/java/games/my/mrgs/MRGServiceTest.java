/*
 * Checks what starting MRGService does under Robolectric. A start marks the service initialised
 * with the app context and app id, and activity lifecycle moves change the current activity and
 * the active flag. A second start keeps the first params, null params throw, and the module list
 * is checked by name and order. Each test first resets the singleton, because it stays alive
 * across tests.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    /**
     * resetService also writes a new StandInServer host into the user defaults, so each test
     * starts unstarted and pointed at a new server.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetService();
    }

    @Test
    public void hostStartsServiceAndActivitiesAreTracked() {
        // This guards the reset: a service left initialised by an earlier test would let the later
        // checks pass without testing the start.
        assertFalse(MRGService.getInstance().isInitialized());
        Application app = RuntimeEnvironment.getApplication();
        MRGService.service(app, MRGServiceParams.init("123", "secret", MRGSPlatform.ANDROID));

        assertTrue(MRGService.getInstance().isInitialized());
        assertSame(app, MRGService.getAppContext());
        assertEquals("123", MRGSApplication.getInstance().getAppId());

        // setup() runs create, start and resume, so the activity becomes current and the app
        // active; pause then stop makes it inactive.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), MRGService.getInstance().getCurrentActivity());
        assertTrue(MRGService.getInstance().isAppActive());
        controller.pause().stop();
        assertFalse(MRGService.getInstance().isAppActive());
    }

    @Test
    public void secondStartKeepsTheFirstService() {
        Application app = RuntimeEnvironment.getApplication();
        MRGService.service(app, MRGServiceParams.init("first", "s", MRGSPlatform.ANDROID));
        // The app id and platform differ from the first call, and the assertion shows that the
        // first app id survives.
        MRGService.service(app, MRGServiceParams.init("second", "s", MRGSPlatform.AMAZON));
        assertEquals("first", MRGSApplication.getInstance().getAppId());
    }

    @Test(expected = NullPointerException.class)
    public void startWithoutParamsFails() {
        // The test passes only if the start throws NullPointerException when params are null.
        MRGService.service(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void modulesOnTheClassPathAreLoadedByName() {
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("1", "s", MRGSPlatform.ANDROID));
        List<String> names = new ArrayList<>();
        for (MRGSLifecycleModule module : MRGServiceImpl.getInstance().getModules()) {
            names.add(module.getName());
        }
        // assertEquals on lists compares element by element, so a change in the loading order
        // fails this test just as a missing module does.
        assertEquals(Arrays.asList("MRGSBilling", "MRGSGDPR", "MRGSDidomi"), names);
    }
}
