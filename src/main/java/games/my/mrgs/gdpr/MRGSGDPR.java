package games.my.mrgs.gdpr;

import games.my.mrgs.gdpr.internal.GDPR;

/**
 * The GDPR module: shows the user agreement at app start until the user has answered it.
 */
public abstract class MRGSGDPR {

    private static volatile MRGSGDPR instance;

    public static MRGSGDPR getInstance() {
        if (instance == null) {
            synchronized (MRGSGDPR.class) {
                if (instance == null) {
                    instance = new GDPR();
                }
            }
        }
        return instance;
    }
}
