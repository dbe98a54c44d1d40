package games.my.mrgs;

/**
 * Counters the SDK reports to the server.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    // issue 3: addMetric(int group, int value, int state, int objectId) queues a metric for the server.
}
