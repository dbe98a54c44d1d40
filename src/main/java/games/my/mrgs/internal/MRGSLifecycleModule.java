package games.my.mrgs.internal;

import android.app.Activity;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module the service finds by class name at start, then tells of the app's activity starts.
 */
public abstract class MRGSLifecycleModule {

    /** Returns whether the module started. */
    public abstract boolean init(MRGService service, MRGServiceParams serviceParams,
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            Map<String, JSONObject> moduleConfigs);

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getBuild();

    public abstract String getVersionString();

    /** The first activity start after the service started. */
    public void onAppStart(Activity activity) {
    }

    /** Each activity start. */
    public abstract void onStart(Activity activity);
}
