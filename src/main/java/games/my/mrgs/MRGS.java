package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSHost;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Small shared helpers: hashing, time, query strings, payload encoding and user defaults.
 */
public final class MRGS {

    private static final String USER_DEFAULTS = "mrgs.user.defaults";

    private MRGS() {
    }

    /** Hex MD5 of the string's UTF-8 bytes. */
    @NonNull
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seconds since the epoch. */
    public static long timeUnix() {
        return System.currentTimeMillis() / 1000L;
    }

    /** The params as a URL-encoded "k=v" query, keys in order, joined by the separator ("&" when null). */
    @NonNull
    public static String formatForHTTP(Map<?, ?> params, @Nullable String separator) {
        final StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Object> entry : toStrings(params).entrySet()) {
            if (out.length() > 0) {
                out.append(separator == null ? "&" : separator);
            }
            out.append(MRGSHost.encode(entry.getKey())).append('=').append(MRGSHost.encode(String.valueOf(entry.getValue())));
        }
        return out.toString();
    }

    private static Map<String, Object> toStrings(Map<?, ?> params) {
        final Map<String, Object> out = new TreeMap<>();
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                out.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return out;
    }

    /** The data XOR-ed with the key, as Base64 text bytes. */
    public static byte[] encode(byte[] data, byte[] key) {
        return Base64.encode(xor(data, key), Base64.NO_WRAP);
    }

    /** Undoes {@link #encode}; null when the data isn't such an encoding. */
    @Nullable
    public static byte[] decode(byte[] data, byte[] key) {
        try {
            return xor(Base64.decode(data, Base64.NO_WRAP), key);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] xor(byte[] data, byte[] key) {
        final byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /** A value kept across launches, or the default when none is stored. */
    @NonNull
    public static String getUserDefaults(String key, @NonNull String defaultValue) {
        final SharedPreferences preferences = userDefaults();
        final String value = preferences == null ? null : preferences.getString(key, defaultValue);
        return value == null ? defaultValue : value;
    }

    public static void setUserDefaults(String key, String value) {
        final SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    @Nullable
    private static SharedPreferences userDefaults() {
        final Context context = MRGService.getAppContext();
        return context == null ? null : context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }
}
