package games.my.mrgs.billing;

/**
 * A billing told of each activity start.
 */
public interface BillingLifecycle {
    void onStart();
}
