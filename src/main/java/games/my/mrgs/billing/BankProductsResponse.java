/*
 * Holds the result of a product request for the billing delegate. It is either the loaded products
 * together with the ids the store didn't return, or an error with both lists empty. The
 * constructor is private, and each of the two factories builds exactly one of those cases.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The loaded products and the requested ids the store doesn't know, or the error that stopped the
 * load.
 */
public class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {

    public final List<MRGSBillingProduct> products;
    public final List<String> invalidProductIdentifiers;
    public final MRGSError error;

    private BankProductsResponse(List<MRGSBillingProduct> products, List<String> invalidIds, MRGSError error) {
        this.products = products;
        this.invalidProductIdentifiers = invalidIds;
        this.error = error;
    }

    /**
     * Both lists are immutable empties, so readers can iterate them without null checks.
     */
    public static BankProductsResponse newInstance(MRGSError error) {
        return new BankProductsResponse(Collections.<MRGSBillingProduct>emptyList(), Collections.<String>emptyList(), error);
    }

    /**
     * Both inputs are copied into new lists, so later changes to the caller's collections don't
     * reach the response. The error stays null.
     */
    public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> products, Collection<String> invalidIds) {
        return new BankProductsResponse(new ArrayList<MRGSBillingProduct>(products), new ArrayList<>(invalidIds), null);
    }

    @Override
    public String toString() {
        return "BankProductsResponse[products=" + products + ", invalidProductIdentifiers=" + invalidProductIdentifiers
                + ", error=" + error + "]";
    }
}
