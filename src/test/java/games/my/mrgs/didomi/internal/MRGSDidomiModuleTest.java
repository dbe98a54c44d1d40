/*
 * Checks that starting the service registers an MRGSDidomiModule among the lifecycle modules. It
 * also checks that each activity started afterwards is counted in the DidomiDiagnostic that
 * MRGSIntegrationCheck hands out.
 */
package games.my.mrgs.didomi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MRGSDidomiModuleTest {

    /** The service loads the module by class name and hands it each activity start. */
    @Test
    public void serviceStartsModuleAndItRecordsActivityStarts() throws Exception {
        TestSupport.resetService();
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("1", "s", MRGSPlatform.ANDROID));
        boolean loaded = false;
        for (MRGSLifecycleModule module : MRGServiceImpl.getInstance().getModules()) {
            // The |= keeps the flag true once any module matches, so the module's place in the
            // list does not matter.
            loaded |= module instanceof MRGSDidomiModule;
        }
        assertTrue(loaded);

        DidomiDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(DidomiDiagnostic.class);
        // The count is checked relative to its value here, because starts recorded earlier are not
        // known to be zero: two set-up activities must give before + 2.
        int before = diagnostic.getActivityStarts();
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(before + 2, diagnostic.getActivityStarts());
    }
}
