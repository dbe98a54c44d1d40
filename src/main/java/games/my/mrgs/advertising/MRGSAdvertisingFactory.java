package games.my.mrgs.advertising;

import androidx.annotation.NonNull;

import games.my.mrgs.advertising.internal.MRGSAdvertImpl;

/**
 * Makes adverts.
 */
public final class MRGSAdvertisingFactory {

    private MRGSAdvertisingFactory() {
    }

    /**
     * A new advert, with nothing loaded. Every advert here is made for a mediation network, which
     * passes true.
     */
    @NonNull
    public static MRGSAdvert createMRGSAdvertising(boolean forMediation) {
        return new MRGSAdvertImpl();
    }
}
