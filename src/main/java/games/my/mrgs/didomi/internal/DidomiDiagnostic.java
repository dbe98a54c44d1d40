package games.my.mrgs.didomi.internal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the Didomi module reports to the integration check: the activity starts it was told of.
 */
public final class DidomiDiagnostic {

    private final AtomicInteger activityStarts = new AtomicInteger();

    void activityStarted() {
        activityStarts.incrementAndGet();
    }

    public int getActivityStarts() {
        return activityStarts.get();
    }
}
