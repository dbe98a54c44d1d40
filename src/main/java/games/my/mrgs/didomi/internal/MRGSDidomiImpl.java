package games.my.mrgs.didomi.internal;

import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

/**
 * The Didomi module's state: each activity start is recorded in its diagnostic.
 */
public final class MRGSDidomiImpl extends MRGSDidomi {

    public MRGSDidomiImpl() {
    }

    void onStart() {
        MRGSIntegrationCheck.getDiagnosticInfo(DidomiDiagnostic.class).activityStarted();
    }
}
