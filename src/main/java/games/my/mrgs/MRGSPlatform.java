package games.my.mrgs;

/**
 * The store platform the app is built for.
 */
public enum MRGSPlatform {
    ANDROID,
    AMAZON,
    FACEBOOK_CLOUD,
    HUAWEI,
    SAMSUNG,
    ONESTORE
}
