/*
 * Registers the Didomi integration as a lifecycle module. init only requests diagnostic info and
 * reports success, the version getters return fixed values, and each activity start is forwarded
 * to the shared Didomi implementation.
 */
package games.my.mrgs.didomi.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSDidomiModule extends MRGSLifecycleModule {

    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> moduleConfigs) {
        // The returned diagnostic info is not kept; init goes on to report success.
        MRGSIntegrationCheck.getDiagnosticInfo(DidomiDiagnostic.class);
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.DIDOMI.moduleName;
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
        // Joins the version and the build with a colon, giving "6.17.2:11407".
        return getVersion() + ':' + getBuild();
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        // Assumes the shared MRGSDidomi instance is an MRGSDidomiImpl; any other type would fail
        // this cast with ClassCastException.
        final MRGSDidomiImpl impl = (MRGSDidomiImpl)MRGSDidomi.getInstance();
        impl.onStart();
    }
}
