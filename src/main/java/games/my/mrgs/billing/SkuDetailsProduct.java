/*
 * Wraps a Play Billing SkuDetails as a BillingProduct by copying its fields once, at construction.
 * It also keeps the original object, which getSkuDetails returns. Micro prices and the
 * introductory cycle count are stored as strings. The raw JSON is parsed into dictionary, and from
 * it purchaseToken and a nested developerPayload are read when present.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

final class SkuDetailsProduct extends BillingProduct {

    /**
     * Held unchanged; both getSkuDetails and getOriginalJson read from this same instance.
     */
    private final SkuDetails skuDetails;

    private SkuDetailsProduct(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;

        this.dictionary = MRGSJson.mapWithString(skuDetails.getOriginalJson());
        this.rawPurchaseInfo = skuDetails.getOriginalJson();
        this.sku = skuDetails.getSku();
        this.originalPrice = skuDetails.getOriginalPrice();
        // Micros are millionths of the price unit, so a price of 0.99 gives "990000".
        this.originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());

        this.introductoryPrice = skuDetails.getIntroductoryPrice();
        this.introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        // The count is turned into decimal text, so 2 cycles become "2".
        this.introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        this.introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());

        this.price = skuDetails.getPrice();
        this.type = skuDetails.getType();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();

        // When the key is absent, or parsing gave no map, purchaseToken is left unset.
        if (dictionary != null && dictionary.containsKey("purchaseToken")) {
            this.purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }
        // developerPayload is stored as a nested JSON string
        if (dictionary != null && dictionary.containsKey("developerPayload")) {
            // The payload value is itself JSON and is parsed a second time. If that parse gives
            // null, developerPayload is left unset.
            final MRGSMap payload = MRGSJson.mapWithString((String) dictionary.valueForKey("developerPayload"));
            if (payload != null) {
                this.developerPayload = (String) payload.objectForKey("developerPayload");
            }
        }
    }

    final SkuDetails getSkuDetails() {
        return skuDetails;
    }

    final String getOriginalJson() {
        return skuDetails.getOriginalJson();
    }

    /**
     * The only way to build an instance, since the constructor is private.
     */
    static SkuDetailsProduct fromSkuDetails(SkuDetails skuDetails) {
        return new SkuDetailsProduct(skuDetails);
    }
}
