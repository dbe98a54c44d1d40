/*
 * Loads one advertising campaign by posting the caller's settings as JSON to the server, keeps its
 * HTML creative, and shows it in MRGSAdvertActivity. loadContent runs the request asynchronously,
 * and every outcome, including an early failure, ends in onLoaded, which stores the creative and
 * tells the load delegate on the UI thread. showContent takes the stored creative, clears it, and
 * passes a ResultReceiver whose callback tells the show delegate of the close. The creative field
 * is the only state that loading and showing share, and canShowContent just tests it.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An advert that asks the server for a campaign and shows its creative full screen. It can load
 * again after a show or a release.
 */
public final class MRGSAdvertImpl implements MRGSAdvert {

    @Nullable
    private volatile LoadDelegate loadDelegate;
    @Nullable
    private volatile ShowDelegate showDelegate;
    /** The creative of the loaded campaign while it is unshown. */
    @Nullable
    private volatile String creative;

    public void setLoadDelegate(@Nullable LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    public void setShowDelegate(@Nullable ShowDelegate delegate) {
        showDelegate = delegate;
    }

    /**
     * Asks the server for a campaign for these settings; the load delegate hears the outcome once,
     * on the UI thread.
     */
    public void loadContent(@NonNull Map<String, String> settings) {
        final MRGServiceImpl service = MRGServiceImpl.getInstance();
        // Without an initialized service there is no host to ask. The delegate still gets its
        // error, through the same UI-thread path as a real failure.
        if (!service.isInitialized()) {
            MRGSLog.error("MRGSAdvert: the service isn't started");
            onLoaded(null);
            return;
        }
        // The settings map becomes the JSON body, so a map holding placement=main is posted as
        // {"placement":"main"}.
        final String url = service.getHost().advertisingCampaign(MRGSApplication.getInstance().getAppId());
        final HttpRequest request = new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, new JSONObject(settings).toString()))
                .build();
        // Both outcomes end in onLoaded; a network failure passes null.
        TransferManager.requestAsync(request, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MRGSLog.error("MRGSAdvert: couldn't load a campaign", e);
                onLoaded(null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                onLoaded(readCreative(response));
            }
        });
    }

    public boolean canShowContent() {
        return creative != null;
    }

    /**
     * Shows the loaded creative over the current activity; the show delegate hears when the user
     * closes it.
     */
    public void showContent() {
        // The field is read once into a local, so the check and the use see the same value even if
        // a load or release writes it meanwhile.
        final String creative = this.creative;
        if (creative == null) {
            MRGSLog.error("MRGSAdvert: nothing to show");
            return;
        }
        // It is cleared before launching, so canShowContent turns false and a second call logs
        // "nothing to show" instead of showing the same creative twice.
        this.creative = null;
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        // Without a current activity the application context starts the screen, and Android needs
        // a new task for that, hence the flag below.
        final Context context = activity != null ? activity : MRGService.getAppContext();
        // The receiver is bound to the main looper, so the show delegate runs on the UI thread. It
        // ignores the result code the activity sends.
        final Intent intent = MRGSAdvertActivity.intent(context, creative, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                final ShowDelegate delegate = showDelegate;
                if (delegate != null) {
                    // a plain creative carries no reward
                    delegate.onAdvertisingClosed(false);
                }
            }
        });
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Drops the loaded content; the advert can load again. */
    public void releaseMemory() {
        // Only the creative is dropped. The delegates stay, and a load still in flight can set a
        // new creative afterwards.
        creative = null;
    }

    private void onLoaded(@Nullable final String creative) {
        MRGSThreadUtil.runOnUiThread(() -> {
            // A failed load leaves any creative already held in place, so after a good load and a
            // failed reload canShowContent is still true.
            if (creative != null) {
                this.creative = creative;
            }
            // The delegate is read once, so a concurrent set to null can't land between the check
            // and the call.
            final LoadDelegate delegate = loadDelegate;
            if (delegate == null) {
                return;
            }
            if (creative != null) {
                delegate.onAdvertisingLoaded();
            } else {
                delegate.onAdvertisingLoadingError();
            }
        });
    }

    /** The campaign's creative, or null for no fill or a bad answer. */
    @Nullable
    private static String readCreative(@NonNull HttpResponse response) {
        // 204 is the no-fill answer, logged at debug level instead of as an error. The delegate
        // still hears a loading error.
        if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
            MRGSLog.d("MRGSAdvert: no fill");
            return null;
        }
        final String body = response.body();
        // Any unsuccessful code, or a successful one without a body, is an error.
        if (!response.isSuccessful() || body == null) {
            MRGSLog.error("MRGSAdvert: couldn't load a campaign: " + response.code() + " " + response.message());
            return null;
        }
        try {
            // The expected shape is {"campaign":{"id":…,"creative":"<html>"}}. A missing campaign
            // or creative throws JSONException and lands in the catch, while a missing id only
            // logs as empty.
            final JSONObject campaign = new JSONObject(body).getJSONObject("campaign");
            final String creative = campaign.getString("creative");
            MRGSLog.d("MRGSAdvert: campaign " + campaign.optString("id") + " loaded");
            // An empty creative becomes null, because canShowContent and the delegate outcome
            // depend on null alone.
            return creative.isEmpty() ? null : creative;
        } catch (JSONException e) {
            MRGSLog.error("MRGSAdvert: couldn't read the campaign", e);
            return null;
        }
    }
}
