/*
 * Plugs the GDPR feature into the module lifecycle. init caches the shared GDPR instance, and the
 * app-start and activity-start callbacks pass the activity on to it. Both callbacks do nothing
 * until init has stored the instance.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGDPRModule extends MRGSLifecycleModule {

    /**
     * Set in init and null before it runs, which is why the lifecycle callbacks check for null.
     */
    GDPR gdpr;

    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> moduleConfigs) {
        gdpr = (GDPR)MRGSGDPR.getInstance();
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.GDPR.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.17.2";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11407);
    }

    @Override
    public String getVersionString() {
        // Produces "6.17.2:11407" from the fixed version and build.
        return getVersion() + ':' + getBuild();
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        // Reads the field once into a local, so the null check and the call use the same
        // reference.
        final GDPR gdpr = this.gdpr;
        if (gdpr != null) {
            gdpr.onAppStart(activity);
        }
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        final GDPR gdpr = this.gdpr;
        if (gdpr != null) {
            gdpr.onStart(activity);
        }
    }
}
