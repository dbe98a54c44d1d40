/*
 * Holds the outcome of a billing call as an immutable response code and message, built only
 * through the package-private constructor that copies the values set on a BillingResultBuilder.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

public final class BillingResult {

    private final int responseCode;

    private final String message;

    BillingResult(BillingResultBuilder builder) {
        responseCode = builder.responseCode;
        message = builder.message;
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public final String getMessage() {
        return message;
    }

    public static final class BillingResultBuilder {
        private int responseCode;
        /**
         * The message starts empty rather than null and the code starts at 0, so a builder with
         * nothing set yields code 0 and an empty message.
         */
        private String message = "";

        BillingResultBuilder() {
        }

        @NonNull
        public final BillingResultBuilder setResponseCode(final int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        @NonNull
        public final BillingResultBuilder setMessage(final String message) {
            this.message = message;
            return this;
        }
    }
}
