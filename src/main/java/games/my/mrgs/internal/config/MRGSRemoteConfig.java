package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config the server keeps for this app, fetched when the service starts and kept across
 * launches, so the modules started at the next launch read it. Until a fetch succeeds there is no
 * latest config.
 */
public final class MRGSRemoteConfig {

    private static final MRGSRemoteConfig INSTANCE = new MRGSRemoteConfig();
    private static final String KEY_LATEST_CONFIG = "MRGSRemoteConfig.latestConfig";

    private MRGSRemoteConfig() {
    }

    @NonNull
    public static MRGSRemoteConfig getInstance() {
        return INSTANCE;
    }

    @Nullable
    public MRGSConfig getLatestConfig() {
        String json = MRGS.getUserDefaults(KEY_LATEST_CONFIG, "");
        try {
            return json.isEmpty() ? null : new MRGSConfig(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Asks the server for the app's config in the background; a good answer becomes the latest
     * config.
     */
    public void fetch() {
        MRGServiceImpl service = MRGServiceImpl.getInstance();
        String url = service.getHost().remoteConfig(MRGSApplication.getInstance().getAppId());
        HttpRequest request = new HttpRequest.Builder().url(url).build();
        TransferManager.requestAsync(request, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MRGSLog.error("MRGSRemoteConfig: couldn't fetch the config", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                String body = response.body();
                if (!response.isSuccessful() || body == null) {
                    MRGSLog.error("MRGSRemoteConfig: couldn't fetch the config: " + response.code() + " " + response.message());
                    return;
                }
                try {
                    new MRGSConfig(new JSONObject(body));
                    MRGS.setUserDefaults(KEY_LATEST_CONFIG, body);
                    MRGSLog.d("MRGSRemoteConfig: latest config " + body);
                } catch (Exception e) {
                    MRGSLog.error("MRGSRemoteConfig: couldn't read the config", e);
                }
            }
        });
    }
}
