/*
 * Holds a separate, lazily created singleton for MyGames billing, always a DelegatingBilling built
 * with double-checked locking. Its BILLING_MY_GAMES value is the billing substitution that makes
 * MRGSBillingModule use this instance as the main wrapper's base.
 */
package games.my.mrgs.billing;

public abstract class MRGSMyGamesBilling extends MRGSBilling {

    public static final String BILLING_MY_GAMES = "my-games";

    private static volatile MRGSMyGamesBilling instance;

    public static MRGSMyGamesBilling getInstance() {
        if (instance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                if (instance == null)
                    instance = new DelegatingBilling();

            }

        }
        return instance;

    }
}
