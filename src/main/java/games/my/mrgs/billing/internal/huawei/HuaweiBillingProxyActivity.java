/*
 * Hosts the Huawei in-app purchase screen for the billing module and forwards its outcome.
 * onCreate takes a parcelled StatusFix from the "resolution" extra and launches its resolution for
 * a result under REQUEST_CODE. onActivityResult then decodes the response code and purchase data,
 * hands both to the HuaweiBilling instance behind MRGSBilling's wrapper, and finishes. The
 * StatusFix is kept in the saved state, so a recreated activity waits for the same result instead
 * of launching a second purchase.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.HuaweiBilling;

public class HuaweiBillingProxyActivity extends Activity {

    public static final int RESERVED;

    /**
     * StatusFix.startResolution launches with this code; results carrying any other code are only
     * logged.
     */
    static final int REQUEST_CODE = 100;
    /**
     * Passed to handlePurchaseResult when the purchase screen could not be started at all.
     */
    private static final int DEFAULT_CODE = -1;

    private StatusFix resolution;

    static {
        RESERVED = 0;
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            // Decoded even when resultCode is not RESULT_OK, so the billing layer receives the
            // store's own code in this branch; only 0 together with RESULT_OK goes unlogged.
            int subResponse = IapClientHelper.parseRespCodeFromIntent(data);
            if (resultCode != Activity.RESULT_OK || subResponse != 0) {
                MRGSLog.vp("HuaweiBillingProxyActivity Activity finished with resultCode " + resultCode + " and billing's responseCode: " +
                        subResponse);
            }

            final PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            // Assumes MRGSBilling's instance is a BillingWrapper whose base is HuaweiBilling;
            // otherwise these casts throw ClassCastException.
            final HuaweiBilling impl = (HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase();
            impl.handlePurchaseResult(subResponse, purchaseResultInfo);
        } else {
            MRGSLog.vp("HuaweiBillingProxyActivity Got onActivityResult with wrong requestCode: " + requestCode + "; skipping...");
        }

        // Runs for both matching and unmatched request codes, so the proxy closes after its first
        // result.
        finish();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity was recreated while the purchase screen was already
        // open, and launching again would start a second purchase.
        if (null == savedInstanceState) {
            MRGSLog.vp("HuaweiBillingProxyActivity Launching Huawei Store billing flow");
            resolution = getIntent().getParcelableExtra("resolution");
            try {
                resolution.startResolution(this);
            } catch (IntentSender.SendIntentException e) {
                MRGSLog.vp("HuaweiBillingProxyActivity Got exception while trying to start a purchase flow: " + e);
                final HuaweiBilling impl = (HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase();
                // With no purchase screen there is no result to wait for, so -1 and null data are
                // reported and the activity closes at once.
                impl.handlePurchaseResult(DEFAULT_CODE, null);
                finish();
            }
        } else {
            MRGSLog.vp("HuaweiBillingProxyActivity Launching Play Store billing flow from savedInstanceState");
            resolution = savedInstanceState.getParcelable("resolution");
        }
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        outState.putParcelable("resolution", resolution);
    }
}
