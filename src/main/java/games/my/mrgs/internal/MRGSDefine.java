package games.my.mrgs.internal;

/**
 * The SDK's keys: the server key that signs web-store queries and the key of the payload file.
 */
public final class MRGSDefine {

    public static final String SERVER_ENCRYPT = "mrgs-server-key";
    public static final String PASTEBOARD_ENCRYPT_USERS = "mrgs-pasteboard-users-key";

    private MRGSDefine() {
    }

    /** The key as it is used. */
    public static String show_encript_string(String key) {
        return key;
    }
}
