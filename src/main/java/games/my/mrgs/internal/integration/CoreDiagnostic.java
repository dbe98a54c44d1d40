package games.my.mrgs.internal.integration;

/**
 * What the service core reports to the integration check.
 */
public final class CoreDiagnostic {

    private volatile boolean billingEnabled;

    public void billingEnabled() {
        billingEnabled = true;
    }

    public boolean isBillingEnabled() {
        return billingEnabled;
    }
}
