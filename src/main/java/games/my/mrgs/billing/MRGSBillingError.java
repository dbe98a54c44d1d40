/*
 * Represents billing errors as MRGSError values carrying a domain, which names the store or
 * backend, an integer code and a detail text. The constructor is private, so every instance comes
 * from a static factory. The store factories take the store's own code. The MRGS-domain helpers
 * use the constants 0–6 defined here. Each deprecated alias builds exactly the same error as its
 * lower-case replacement.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MRGSBillingError extends MRGSError {

	/**
	 * These codes belong to MRGS_DOMAIN. Store factories may pass equal numbers, so the domain is
	 * what tells two errors apart.
	 */
	public static final int UnknownError = 0;
	public static final int InnerError = 1;
	public static final int PurchasesAreUnavailableForUser = 2;
	public static final int InvalidProductIdentifier = 3;
	public static final int DiscountSignatureRequestFailed = 4;
	public static final int ValidationFailed_PurchaseIsInvalid = 5;
	public static final int ValidationIsPending_ServerUnreachable = 6;
	public static final String GOOGLE_DOMAIN = "com.google";
	public static final String AMAZON_DOMAIN = "com.amazon";
	public static final String FACEBOOK_CLOUD_DOMAIN = "com.facebook.cloud";
	public static final String SAMSUNG_DOMAIN = "com.samsung";
	public static final String HUAWEI_DOMAIN = "com.huawei";
	public static final String ONE_STORE_DOMAIN = "com.gaa";
	public static final String MY_GAMES_DOMAIN = "my.games";

	/**
	 * The argument order differs from the superclass: (domain, detail, code) is passed on as
	 * (domain, code, detail).
	 */
	private MRGSBillingError(String domain, String detail, int code) {
		super(domain, code, detail);
	}


	/**
	 * Builds the same error as facebook(code, detail).
	 */
	@Deprecated
	public static MRGSError facebookError(int code, String detail) {
		return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, detail, code);
	}

	public static MRGSError facebook(int code, String detail) {
		return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, detail, code);
	}

	@Deprecated
	public static MRGSError SamsungError(int code, String detail) {
		return new MRGSBillingError(SAMSUNG_DOMAIN, detail, code);
	}

	public static MRGSError samsung(int code, String detail) {
		return new MRGSBillingError(SAMSUNG_DOMAIN, detail, code);
	}

	@Deprecated
	public static MRGSError HuaweiError(int code, String detail) {
		return new MRGSBillingError(HUAWEI_DOMAIN, detail, code);
	}

	public static MRGSError huawei(int code, String detail) {
		return new MRGSBillingError(HUAWEI_DOMAIN, detail, code);
	}

	public static MRGSError OneStoreError(int code, String detail) {
		return new MRGSBillingError(ONE_STORE_DOMAIN, detail, code);
	}

	@Deprecated
	public static MRGSError GoogleBillingError(int code, String detail) {
		return new MRGSBillingError(GOOGLE_DOMAIN, detail, code);
	}

	public static MRGSError google(int code, String detail) {
		return new MRGSBillingError(GOOGLE_DOMAIN, detail, code);
	}

	public static MRGSError amazon(int code, String detail) {
		return new MRGSBillingError(AMAZON_DOMAIN, detail, code);
	}

	public static MRGSError MyGamesBillingError(int code, String detail) {
		return new MRGSBillingError(MY_GAMES_DOMAIN, detail, code);
	}

	/**
	 * A static method with the same name as the class. Calls written without new, such as in
	 * innerError, resolve to this method and use MRGS_DOMAIN.
	 */
	public static MRGSError MRGSBillingError(int code, String detail) {
		return new MRGSBillingError(MRGSError.MRGS_DOMAIN, detail, code);
	}

	public static MRGSError innerError(String detail) {
		return MRGSBillingError(InnerError, detail);
	}

	/**
	 * The sku is put into the message as is, so a null sku appears as "null".
	 */
	public static MRGSError unknownProduct(String inSku) {
		return MRGSBillingError(
			InvalidProductIdentifier,
			"Couldn't find product ('" + inSku + "') in cache. Did you forget to request this product before to interact with it?"
		);
	}

	public static MRGSError unreachableServer(String message) {
		// A null message becomes "Unknown", so the detail is never null.
		return MRGSBillingError(ValidationIsPending_ServerUnreachable, message != null ? message : "Unknown");
	}

	public static MRGSError validationFailed(String detail) {
		return MRGSBillingError(ValidationFailed_PurchaseIsInvalid, detail);
	}

    /**
     * Always code 2 (PurchasesAreUnavailableForUser) with a fixed message.
     */
    public static MRGSError unknownUser() {
        return MRGSBillingError(PurchasesAreUnavailableForUser,
			"[MRGS] BuyItem: current user is unknown! Payment is not available! " +
				"See more https://docs.example/Doc/en/payments/integration/base/#bank-user");
    }

    /**
     * Source-retention marker with no members, so it is discarded at compile time and nothing can
     * read it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
	public @interface ErrorCode {
	}
}
