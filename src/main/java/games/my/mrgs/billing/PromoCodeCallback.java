/*
 * Turns the HTTP result of the promo-code request into a call to the BiConsumer given to
 * checkPromoCode. The consumer gets a Boolean validity and either null or an MRGSError.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;

final class PromoCodeCallback implements Callback {

    /**
     * A raw BiConsumer, so the Boolean and MRGSError argument types are not checked here.
     */
    final BiConsumer consumer;


    PromoCodeCallback(BiConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void onFailure(Call call, IOException ex) {
        MRGSLog.error("MRGSBilling#checkPromoCode onFailure", ex);
        // A transport failure reports FALSE with an InnerError built from the exception message.
        consumer.accept(Boolean.FALSE, MRGSBillingError.innerError(ex.getMessage()));
    }

    @Override
    public final void onResponse(Call call, HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                // On a successful HTTP status, BillingUtils decides validity from the body. Any
                // exception, including one thrown by the consumer, leads to a FALSE inner-error
                // callback.
                Boolean result = BillingUtils.isPromoCodeValid(response.body());
                consumer.accept(result, null);
            } catch (Exception ex) {
                MRGSLog.error("MRGSBilling#checkPromoCode failed onResponse", ex);
                consumer.accept(Boolean.FALSE, MRGSBillingError.innerError(ex.getMessage()));
            }
        } else {
            // A non-success HTTP status reports FALSE with an error built from the response.
            consumer.accept(Boolean.FALSE, BillingUtils.invalidPromoCode(response));
        }
    }
}
