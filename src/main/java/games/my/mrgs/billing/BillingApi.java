package games.my.mrgs.billing;

/**
 * A billing that connects to its store when the module starts.
 */
public interface BillingApi {
    void startConnection();
}
