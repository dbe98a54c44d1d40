/*
 * Runs every part of the example in one Robolectric test. GdprExample goes first because it starts
 * the service from a fresh host activity, and the agreement screen appears only at the first
 * activity's start. The shared state is then printed, and the other parts run on the already
 * initialized service.
 */
package example;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a host app's part under Robolectric. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        GdprExample.run();
        MRGService service = MRGService.getInstance();
        System.out.println("initialized: " + service.isInitialized());
        System.out.println("current activity: " + service.getCurrentActivity());
        System.out.println("app active: " + service.isAppActive());
        // Lists each module the service implementation holds, with its name and version string.
        for (MRGSLifecycleModule module : MRGServiceImpl.getInstance().getModules()) {
            System.out.println("module loaded: " + module.getName() + " " + module.getVersionString());
        }
        NetworkExample.run();
        BillingExample.run();
        MyGamesExample.run();
        BraviriaExample.run();
        AdvertExample.run();
    }
}
