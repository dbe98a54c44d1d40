package games.my.mrgs.internal;

/**
 * The modules the service loads when their class is on the class path.
 */
public enum MRGSModules {
    BILLING("MRGSBilling", "games.my.mrgs.billing.MRGSBillingModule"),
    GDPR("MRGSGDPR", "games.my.mrgs.gdpr.internal.MRGSGDPRModule"),
    DIDOMI("MRGSDidomi", "games.my.mrgs.didomi.internal.MRGSDidomiModule");

    public final String moduleName;
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
