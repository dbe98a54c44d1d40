package games.my.mrgs.internal;

import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;

/**
 * Hands purchases on to the mobile tracking SDKs the app includes; none is in this build, so they are logged.
 */
public final class MRGSMobTrackingDispatcher {

    private MRGSMobTrackingDispatcher() {
    }

    public static void dispatchPurchaseUpdated(int responseCode, ArrayList<Purchase> purchases) {
        MRGSLog.d("MRGSMobTrackingDispatcher: purchases updated, code " + responseCode + ", count " + (purchases == null ? 0 : purchases.size()));
    }

    public static void dispatchPurchase(String productJson, String purchaseJson, String signature) {
        MRGSLog.d("MRGSMobTrackingDispatcher: purchase " + purchaseJson);
    }
}
