/*
 * An immutable error whose domain, numeric code and text are set in the constructor; the
 * two-argument constructor uses MRGS_DOMAIN as the domain.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * An error with a domain, a code and a text.
 */
public class MRGSError {

    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    public MRGSError(int code, String text) {
        this(MRGS_DOMAIN, code, text);
    }

    public MRGSError(String domain, int code, String text) {
        this.domain = domain;
        this.errorCode = code;
        this.errorText = text;
    }

    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @NonNull
    @Override
    public String toString() {
        // Shows all three fields for logs; for example, code 5 with text "timeout" prints
        // MRGSError{domain=games.my.mrgs, code=5, text=timeout}.
        return "MRGSError{domain=" + domain + ", code=" + errorCode + ", text=" + errorText + '}';
    }
}
