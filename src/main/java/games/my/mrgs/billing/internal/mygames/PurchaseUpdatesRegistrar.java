/*
 * Receives purchase-update broadcasts sent within the app and turns each into a BillingResult plus
 * an optional one-item purchase list for the listener. Nothing arrives until register() is called;
 * it first unregisters the receiver of whichever registrar registered last, tracked in the shared
 * static field, so one receiver listens at a time. The inner receiver reads the response code,
 * message and purchase JSON from the intent extras, falling back to defaults and logging when a
 * value is missing or of the wrong type.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.OnPurchasesUpdatedListener;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Listens for purchase update broadcasts and passes each one to the listener as a BillingResult
 * plus at most one purchase item.
 */
final class PurchaseUpdatesRegistrar {
    /**
     * Broadcasts are delivered only when their action equals this string.
     */
    private static final String PURCHASE_UPDATES_ACTION = "games.my.mrgs.mygames.billing.PURCHASES_UPDATED";

    private final Context context;
    private final PurchasesUpdatedReceiver receiver;
    private final OnPurchasesUpdatedListener listener;

    /**
     * Makes repeated register() calls on the same instance no-ops; nothing here resets it, so an
     * instance registers at most once.
     */
    private boolean registered;

    /**
     * The registrar whose receiver listens. Each SDK init builds a new one, and only the latest
     * receives the updates.
     */
    private static PurchaseUpdatesRegistrar current;

    PurchaseUpdatesRegistrar(@NonNull Context context,
                             @NonNull OnPurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        // One receiver per registrar, kept so a later registrar can unregister this exact object.
        this.receiver = new PurchasesUpdatedReceiver();
    }

    synchronized final void register() {
        if (registered) return;
        // The instance lock guards registered while the class lock guards the static current, so
        // two registrars registering at once cannot both unregister the same predecessor and leave
        // each other listening.
        synchronized (PurchaseUpdatesRegistrar.class) {
            if (current != null) {
                try {
                    current.context.unregisterReceiver(current.receiver);
                } catch (IllegalArgumentException e) {
                    MRGSLog.d("PurchaseUpdatesRegistrar: the earlier receiver went with its context.");
                }
            }
            current = this;
        }

        final IntentFilter filter = new IntentFilter(PURCHASE_UPDATES_ACTION);
        // From API 33 a context-registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        registered = true;
    }

    private final class PurchasesUpdatedReceiver extends BroadcastReceiver {

        PurchasesUpdatedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            final BillingResult billingResult;
            if (intent == null) {
                final BillingResult.BillingResultBuilder builder = new BillingResult.BillingResultBuilder()
                        .setResponseCode(6)
                        .setMessage("An internal error occurred.");
                billingResult = new BillingResult(builder);
            } else {
                final BillingResult.BillingResultBuilder builder = new BillingResult.BillingResultBuilder();

                // Falls back to the error code when the extras hold no usable response code.
                int responseCode = 6;
                final Bundle codeExtras = intent.getExtras();
                if (codeExtras == null) {
                    MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
                } else {
                    final Object code = codeExtras.get("response_code");
                    // An absent response_code key counts as 0 (success), while a value of another
                    // type, such as a Long, keeps the fallback 6 and is logged.
                    if (code == null) {
                        responseCode = 0;
                    } else if (code instanceof Integer) {
                        responseCode = (Integer) code;
                    } else {
                        MRGSLog.d("BillingHelper#retrieveResultCode: "
                                + "Unexpected type for bundle response code: ".concat(code.getClass().getName()));
                    }
                }
                builder.setResponseCode(responseCode);

                // response_message is used only when it is a String; a missing key or any other
                // type leaves the empty default.
                String message = "";
                final Bundle messageExtras = intent.getExtras();
                if (messageExtras == null) {
                    MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
                } else {
                    final Object rawMessage = messageExtras.get("response_message");
                    if (rawMessage != null) {
                        if (rawMessage instanceof String) {
                            message = (String) rawMessage;
                        } else {
                            MRGSLog.d("BillingHelper#retrieveResultMessage: "
                                    + "Unexpected type for message: ".concat(rawMessage.getClass().getName()));
                        }
                    }
                }
                builder.setMessage(message);
                billingResult = new BillingResult(builder);
            }

            final Bundle purchaseExtras = intent.getExtras();
            // Stays null when the intent has no extras or the purchase data is missing, empty or
            // not valid JSON; otherwise it becomes a one-item list.
            List<MyGamesPurchaseItem> purchaseItems = null;
            if (purchaseExtras != null) {
                final String purchaseData = purchaseExtras.getString("inapp_purchase_data");
                MyGamesPurchaseItem item;
                if (purchaseData != null && purchaseData.length() != 0) {
                    try {
                        item = new MyGamesPurchaseItem(purchaseData);
                    } catch (JSONException e) {
                        MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: ".concat(purchaseData));
                        item = null;
                    }
                } else {
                    MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
                    item = null;
                }
                if (item == null) {
                    MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
                } else {
                    purchaseItems = Collections.singletonList(item);
                }
            }

            // Called for every broadcast, with or without a parsed purchase, so the listener must
            // accept a null list.
            listener.onPurchasesUpdated(billingResult, purchaseItems);
        }
    }
}
