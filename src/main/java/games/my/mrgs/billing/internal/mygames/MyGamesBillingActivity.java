/*
 * Shows a MyGames web checkout in a WebView and reports its outcome to the rest of the app by
 * broadcast. onCreate builds a signed checkout URL from the "product.data" bundle. The page
 * reports back through the JavaScript object "MRGSBilling", whose callback records a response code
 * and purchase data. When the activity finishes, onDestroy sends one PURCHASES_UPDATED broadcast
 * limited to this app's package, carrying the recorded result or code 1 if none arrived;
 * finishWithInvalidParams sends code 6 instead. The codes used are 0 success, 5 failed purchase, 6
 * error and 1 closed.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.R;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyGamesBillingActivity extends AppCompatActivity implements MyGamesBillingWebViewClient.MyGamesBillingHost {
    public static final int RESERVED;

    private static final int DEFAULT_CODE = -1;

    /**
     * The launch bundle; it supplies the title and the purchase data and is saved across
     * recreation.
     */
    private Bundle productData;
    /**
     * Ensures a single broadcast; set by onDestroy and by finishWithInvalidParams.
     */
    private boolean broadcastSent;
    /**
     * True once a success or failure has been recorded; after recreation it is rebuilt from
     * lastResponseCode (anything but -1).
     */
    private boolean hasResult;
    private String purchaseData;
    /**
     * -1 means no result yet; otherwise it holds 0 or 5 from the JavaScript callback.
     */
    private int lastResponseCode = DEFAULT_CODE;

    private WebView webView;

    static {
        RESERVED = 0;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mrgs_activty_my_games_billing);

        webView = findViewById(R.id.web_view);

        // Cookie acceptance is switched on before any page loads, so cookies set by the checkout
        // pages are stored; third-party cookie acceptance is per WebView and exists only from
        // Lollipop.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new MyGamesBillingWebViewClient(this));
        webView.setWebChromeClient(new MyGamesBillingWebChromeClient());
        // Exposes BillingResultListener to page scripts as the global MRGSBilling; page scripts
        // can call it only because JavaScript is enabled below.
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Only a fresh launch builds and loads the checkout URL; a recreated activity just
        // restores its result fields.
        if (null == savedInstanceState) {
            final Intent intent = getIntent();
            if (null == intent) {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }

            productData = intent.getBundleExtra("product.data");
            // Missing or empty extras end the activity at once; onDestroy then broadcasts code 1
            // because no result was recorded.
            if (null == productData || productData.isEmpty()) {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }

            final String marketUrl = productData.getString("market_url");
            final String appId = productData.getString("app_id");
            final String userId = productData.getString("user_id");
            final String developerPayload = productData.getString("developer_payload");
            final String mygamesAuthToken = productData.getString("mygames_auth_token");
            final String deviceId = productData.getString("device_id");
            final String country = productData.getString("country");
            final String language = productData.getString("language");
            final String appVersionName = productData.getString("app_version_name");
            final String appVersionCode = productData.getString("app_version_code");
            final String appsflyerId = productData.getString("app_appsflyer_id");
            final String promoCode = productData.getString("promo_code");

            // Query parameters already present in market_url are copied first, then the launch
            // values are added, the optional ones only when non-empty.
            final Uri uri = Uri.parse(marketUrl);
            final MRGSMap params = new MRGSMap();
            for (final String paramName : uri.getQueryParameterNames()) {
                params.put(paramName, uri.getQueryParameter(paramName));
            }
            params.put("appId", appId);
            params.put("userId", userId);
            params.put("platform", "Android");
            if (MRGSStringUtils.isNotEmpty(developerPayload)) {
                params.put("developerPayload", developerPayload);
            }
            if (MRGSStringUtils.isNotEmpty(mygamesAuthToken)) {
                params.put("mygamesAccessToken", mygamesAuthToken);
            }
            if (MRGSStringUtils.isNotEmpty(deviceId)) {
                params.put("deviceId", deviceId);
            }
            if (MRGSStringUtils.isNotEmpty(country)) {
                params.put("country", country);
            }
            if (MRGSStringUtils.isNotEmpty(language)) {
                params.put("language", language);
            }
            if (MRGSStringUtils.isNotEmpty(appVersionName)) {
                params.put("appVersion", appVersionName);
            }
            if (MRGSStringUtils.isNotEmpty(appVersionCode)) {
                params.put("appBuild", appVersionCode);
            }
            if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
                params.put("appsflyerId", appsflyerId);
            }
            if (MRGSStringUtils.isNotEmpty(promoCode)) {
                params.put("promocode", promoCode);
            }
            // A timestamp from MRGS.timeUnix becomes part of the signed query.
            params.put("t", MRGS.timeUnix());

            final String paramsForHTTP = MRGS.formatForHTTP(params, null);
            final String accountSecret = MRGSApplication.getInstance().getAppSecret();
            // The query is signed with the server key and the application secret
            final String hash = MRGS.md5(paramsForHTTP + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&" + accountSecret);
            final String host = marketUrl.split("\\?")[0];

            final String newUrl = host + "?" + paramsForHTTP + "&" + "hash=" + hash;
            webView.loadUrl(newUrl);
        } else {
            productData = savedInstanceState.getBundle("product.data");
            lastResponseCode = savedInstanceState.getInt("last_response_code");
            purchaseData = savedInstanceState.getString("purchase_data");
            // Only lastResponseCode is saved, so hasResult is derived from it.
            hasResult = lastResponseCode != DEFAULT_CODE;
        }

        // Null-checked because a restored bundle may lack product data; an empty or missing title
        // falls back to "Market | MyGames".
        final String appStoreTitle = productData == null ? null : productData.getString("app_store_title_key");
        setTitle(MRGSStringUtils.isEmpty(appStoreTitle) ? "Market | MyGames" : appStoreTitle);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar supportActionBar = getSupportActionBar();
        if (null != supportActionBar) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // Broadcasts only when the activity is really finishing, not when it is destroyed for a
        // configuration change, and at most once.
        if (isFinishing()) {
            final Intent intent = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            intent.setPackage(getApplicationContext().getPackageName());
            if (!broadcastSent) {
                broadcastSent = true;
                if (hasResult) {
                    intent.putExtra("response_code", lastResponseCode);
                    intent.putExtra("inapp_purchase_data", purchaseData);
                } else {
                    // No recorded result means the user left without a reported purchase, so code
                    // 1 is sent with no purchase data.
                    intent.putExtra("response_code", 1);
                    intent.putExtra("response_message", "Billing dialog closed.");
                }

                sendBroadcast(intent);
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Stores the three values that onCreate reads back in its restore branch.
        outState.putBundle("product.data", productData);
        outState.putInt("last_response_code", lastResponseCode);
        outState.putString("purchase_data", purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Finishing from the toolbar leads onDestroy to broadcast the recorded result, or code 1
        // if there is none.
        finish();
        return true;
    }

    @Override
    public final void finishWithInvalidParams() {
        // Sends code 6 first and marks the broadcast as sent, so the onDestroy that follows finish
        // adds nothing.
        if (!broadcastSent) {
            broadcastSent = true;

            final Intent intent = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            intent.setPackage(getApplicationContext().getPackageName());
            intent.putExtra("response_code", 6);
            intent.putExtra("response_message", "Invalid web params.");

            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    public final void openBrowser(String url) {
        // Any failure to start an external viewer, such as no app handling the URL, is logged and
        // shown as a dialog instead of propagating.
        try {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception e) {
            MRGSLog.error("MRGSMyGamesBillingActivity, couldn't open browser: " + e.getMessage(), e);
            new AlertDialog.Builder(MyGamesBillingActivity.this)
                    .setTitle(R.string.mrg_billing_browser_not_found_title)
                    .setMessage(R.string.mrg_billing_browser_not_found_message)
                    .setPositiveButton(R.string.mrg_billing_browser_not_found_ok, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }
    }

    /**
     * JavaScript bridge called by the checkout page; WebView invokes it off the main thread. It
     * maps the page's JSON status to a response code and updates the activity's result fields.
     */
    private class BillingResultListener {

        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String result) {
            MRGSLog.d(BillingResultListener.class.getSimpleName() + "#callback: " + result);

            BillingResult billingResult;
            if (null == result || result.length() == 0) {
                billingResult = new BillingResult(
                        new BillingResult.BillingResultBuilder().setResponseCode(6)
                                .setMessage("Purchase result is empty.")
                );
            } else {
                try {
                    final JSONObject object = new JSONObject(result);
                    if ("successfulPurchase".equals(object.optString("status"))) {
                        billingResult = new BillingResult(
                                new BillingResult.BillingResultBuilder().setResponseCode(0)
                                        .setMessage("OK")
                        );
                    } else {
                        if ("failedPurchase".equals(object.optString("status"))) {
                            String message = object.optString("detail");
                            // optString returns an empty string for a missing key, so an absent
                            // detail also gets the generic message.
                            if (null == message || message.length() == 0) {
                                message = "An internal error occurred.";
                            }
                            billingResult = new BillingResult(
                                    new BillingResult.BillingResultBuilder().setResponseCode(5)
                                            .setMessage(message)
                            );
                        } else {
                            billingResult = new BillingResult(
                                    new BillingResult.BillingResultBuilder().setResponseCode(6)
                                            .setMessage("An internal error occurred.")
                            );
                        }
                    }
                } catch (JSONException e) {
                    MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + result);
                    billingResult = new BillingResult(
                            new BillingResult.BillingResultBuilder().setResponseCode(6)
                                    .setMessage("Received an invalid purchase data.")
                    );
                }
            }

            //При покупке OK
            if (billingResult.getResponseCode() == 0) {
                // Success is final: it is recorded and the activity finishes, so onDestroy
                // broadcasts code 0 with purchaseData built from the launch bundle and the raw
                // JSON.
                hasResult = true;
                lastResponseCode = 0;
                purchaseData = PurchaseDataParser.createPurchaseData(productData, result);
                if (!isFinishing()) {
                    finish();
                }
                return;
            }

            // A failure is recorded but the page stays open for another attempt, and it never
            // overwrites an earlier success; closing the activity then broadcasts code 5. Code 6
            // results change no state.
            if (billingResult.getResponseCode() == 5
                    && lastResponseCode != 0) {
                hasResult = true;
                lastResponseCode = 5;
                purchaseData = PurchaseDataParser.createPurchaseData(productData, result);
            }
        }
    }

}
