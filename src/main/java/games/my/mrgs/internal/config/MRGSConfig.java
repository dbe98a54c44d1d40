/*
 * Reads one remote config JSON object once, in the constructor, into final fields that the getters
 * return as they are. Module configs are kept as the JSONObjects found under "modules", keyed by
 * entry name. The billing flag and the adapter section each come from their own top-level object.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One remote config as the server sent it. A missing section or flag reads as absent or false.
 */
public final class MRGSConfig {

    private final boolean newBillingAvailable;
    @Nullable
    private final IronSourceAdapterConfig ironSourceAdapterConfig;
    private final Map<String, JSONObject> moduleConfigs = new HashMap<>();

    MRGSConfig(@NonNull JSONObject json) {
        JSONObject billing = json.optJSONObject("billing");
        // optBoolean also accepts the strings "true" and "false", so
        // {"billing":{"newBillingAvailable":"true"}} gives true, while a number or any other value
        // gives false.
        newBillingAvailable = billing != null && billing.optBoolean("newBillingAvailable", false);
        JSONObject ironSource = json.optJSONObject("ironSourceAdapter");
        ironSourceAdapterConfig = ironSource == null ? null : new IronSourceAdapterConfig(ironSource);
        JSONObject modules = json.optJSONObject("modules");
        if (modules != null) {
            for (Iterator<String> names = modules.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject config = modules.optJSONObject(name);
                // Entries whose value isn't an object, such as "X": 1, are skipped, so every value
                // in the map is a JSONObject.
                if (config != null) {
                    moduleConfigs.put(name, config);
                }
            }
        }
    }

    /** The modules' configs, keyed by config name, such as "SamsungBilling". */
    @NonNull
    public Map<String, JSONObject> getModuleConfigs() {
        return moduleConfigs;
    }

    public boolean isNewBillingAvailable() {
        return newBillingAvailable;
    }

    @Nullable
    public IronSourceAdapterConfig getIronSourceAdapterConfig() {
        return ironSourceAdapterConfig;
    }

    public static final class IronSourceAdapterConfig {

        private final boolean loadWhileShow;

        IronSourceAdapterConfig(@NonNull JSONObject json) {
            // False when the key is missing or holds anything other than a boolean or the string
            // "true" or "false".
            loadWhileShow = json.optBoolean("loadWhileShow", false);
        }

        public boolean isLoadWhileShow() {
            return loadWhileShow;
        }
    }
}
