package games.my.mrgs.gdpr.internal.statistics.events;

import games.my.mrgs.MRGSMap;

/**
 * A statistics event for the GDPR server: its query, form and header parameters, all strings.
 */
public final class Event {

    private final MRGSMap getParams;
    private final MRGSMap postParams;
    private final MRGSMap headerParams;

    public Event(MRGSMap getParams, MRGSMap postParams, MRGSMap headerParams) {
        this.getParams = getParams;
        this.postParams = postParams;
        this.headerParams = headerParams;
    }

    public MRGSMap getGetParams() {
        return getParams;
    }

    public MRGSMap getPostParams() {
        return postParams;
    }

    public MRGSMap getHeaderParams() {
        return headerParams;
    }
}
