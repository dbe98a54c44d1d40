package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * One remote config as the server sent it. A missing section or flag reads as absent or false.
 */
public final class MRGSConfig {

    private final boolean newBillingAvailable;
    @Nullable
    private final IronSourceAdapterConfig ironSourceAdapterConfig;

    MRGSConfig(@NonNull JSONObject json) {
        JSONObject billing = json.optJSONObject("billing");
        newBillingAvailable = billing != null && billing.optBoolean("newBillingAvailable", false);
        JSONObject ironSource = json.optJSONObject("ironSourceAdapter");
        ironSourceAdapterConfig = ironSource == null ? null : new IronSourceAdapterConfig(ironSource);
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
            loadWhileShow = json.optBoolean("loadWhileShow", false);
        }

        public boolean isLoadWhileShow() {
            return loadWhileShow;
        }
    }
}
