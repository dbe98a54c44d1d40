package games.my.mrgs.advertising;

/**
 * A full-screen advert: loaded from the server, then shown once over the current activity.
 */
public interface MRGSAdvert {

    /** Each load ends in exactly one of these. */
    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        /** The user closed the advert. */
        void onAdvertisingClosed(boolean hasReward);
    }
}
