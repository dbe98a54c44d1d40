package games.my.mrgs.didomi;

import games.my.mrgs.didomi.internal.MRGSDidomiImpl;

/**
 * The Didomi module, started by the service when it is on the class path.
 */
public abstract class MRGSDidomi {

    private static volatile MRGSDidomi instance;

    public static MRGSDidomi getInstance() {
        if (instance == null) {
            synchronized (MRGSDidomi.class) {
                if (instance == null) {
                    instance = new MRGSDidomiImpl();
                }
            }
        }
        return instance;
    }
}
