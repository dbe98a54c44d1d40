/*
 * Shows an HTML creative in a web view and, once the screen is finishing, reports through the
 * ResultReceiver carried in its intent. The intent() helper packs both extras under the keys that
 * onCreate and onDestroy read back, so callers must build the intent with it.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import games.my.mrgs.R;

/**
 * The advert screen: the campaign's creative and a close control. Closing it tells the receiver
 * that came with the intent.
 */
public final class MRGSAdvertActivity extends Activity {

    private static final String EXTRA_CREATIVE = "games.my.mrgs.advertising.CREATIVE";
    private static final String EXTRA_ON_CLOSE = "games.my.mrgs.advertising.ON_CLOSE";

    /**
     * The receiver travels as a parcelable extra, and its callback runs on the handler the sender
     * gave it.
     */
    @NonNull
    static Intent intent(@NonNull Context context, @NonNull String creative, @NonNull ResultReceiver onClose) {
        return new Intent(context, MRGSAdvertActivity.class)
                .putExtra(EXTRA_CREATIVE, creative)
                .putExtra(EXTRA_ON_CLOSE, onClose);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_advert_activity);
        final WebView creative = findViewById(R.id.mrgs_advert_creative);
        // The creative is loaded as inline UTF-8 HTML with no base URL, so it is not fetched from
        // anywhere.
        creative.loadDataWithBaseURL(null, getIntent().getStringExtra(EXTRA_CREATIVE), "text/html", "utf-8", null);
        findViewById(R.id.mrgs_advert_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish notifies. A destroy while not finishing, such as for a configuration
        // change, sends nothing, so the receiver hears of each close and not of each recreation.
        if (isFinishing()) {
            final ResultReceiver onClose = getIntent().getParcelableExtra(EXTRA_ON_CLOSE);
            if (onClose != null) {
                onClose.send(RESULT_OK, null);
            }
        }
    }
}
