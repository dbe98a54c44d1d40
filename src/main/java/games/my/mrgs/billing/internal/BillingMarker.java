package games.my.mrgs.billing.internal;

/**
 * Marks the object that a store client answers once its request is done.
 */
public interface BillingMarker {
}
