/*
 * Records billing events as counters through MRGSMetrics.addMetric, and every call here passes the
 * fixed group BANK, a count of 1, a category and a sub-code. Most public methods send two metrics.
 * The first pairs two of the integer constants or a constant with a raw number. The second always
 * uses category BANK_STATE_PURCHASING, with an id taken from one of the private enums. The enums
 * group those ids by range: product loading 100s, purchasing 200s, validation 300s, consuming
 * 400s. No state is kept, so the methods can be called in any order.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

public final class BillingMetrics {
    /**
     * First argument of every addMetric call in this class.
     */
    private static final int BANK = -2;

    /**
     * These constants serve both as the category (third argument) and, in some calls, as the
     * sub-code (fourth argument).
     */
    private static final int BANK_STATE_PURCHASING = 0;
    private static final int BANK_STATE_PURCHASED = 1;
    private static final int BANK_STATE_FAILED = 2;
    private static final int BANK_STATE_RESTORED = 3;
    private static final int BANK_STATE_USER_CANCELED = 12;
    private static final int BANK_STATE_PENDING = 4;

    private BillingMetrics() {
    }

    public static void logCanceledEvent() {
        // Category BANK_STATE_FAILED with sub-code 12, followed by purchasing id 203.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_FAILED, BANK_STATE_USER_CANCELED);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.CANCELED.objectId);
    }

    public static void logConsumingFailedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ConsumingState.FAILED.objectId);
    }

    public static void logFailedEvent() {
        // BANK_STATE_PENDING is passed here only as a sub-code under the failed category, giving
        // the pair (2, 4).
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_FAILED, BANK_STATE_PENDING);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.FAILED.objectId);
    }

    public static void logFailedValidationEvent() {
        // The raw sub-code 9 and the enum id 302 go into the same purchasing category.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 9);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.INVALID.objectId);
    }

    public static void logPendingEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PENDING, 6);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.PENDING.objectId);
    }

    public static void logProductsLoadingFailedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ProductLoadingState.LOADING_FAILED.objectId);
    }

    public static void logPurchasedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASED, BANK_STATE_RESTORED);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.PURCHASED.objectId);
    }

    public static void logPurchasingEvent() {
        // BANK_STATE_PURCHASED is used as both category and sub-code, giving (1, 1). This is the
        // only method that emits three metrics.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASED, BANK_STATE_PURCHASED);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 2);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.START.objectId);
    }

    public static void logRefundEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.REFUNDED.objectId);
    }

    public static void logRestoredEvent() {
        // BANK_STATE_RESTORED is the category here, while in logPurchasedEvent it is the sub-code.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_RESTORED, 5);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.RESTORED.objectId);
    }

    public static void logServerErrorEvent() {
        // Both this method and logUnreachableServerEvent end in ValidationState.FAILED (303). Only
        // the raw sub-code of the first metric tells them apart: 10 here, 11 there.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 10);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.FAILED.objectId);
    }

    public static void logStartValidationEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 6);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.START.objectId);
    }

    public static void logSuccessfulValidationEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 8);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.VALID.objectId);
    }

    public static void logUnreachableServerEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 11);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.FAILED.objectId);
    }

    /**
     * Purchasing ids 200–206, always sent under category BANK_STATE_PURCHASING.
     */
    private enum PurchasingState {
        START(200),
        PURCHASED(201),
        PENDING(202),
        CANCELED(203),
        RESTORED(204),
        FAILED(205),
        REFUNDED(206);

        /**
         * Passed as the last argument of addMetric.
         */
        final int objectId;

        PurchasingState(int objectId) {
            this.objectId = objectId;
        }
    }

    /**
     * Validation ids 300–303. FAILED is shared by the server-error and unreachable-server events.
     */
    private enum ValidationState {
        START(300),
        VALID(301),
        INVALID(302),
        FAILED(303);

        final int objectId;

        ValidationState(int objectId) {
            this.objectId = objectId;
        }
    }

    /**
     * Has a single constant, used only by logConsumingFailedEvent.
     */
    private enum ConsumingState {
        FAILED(400);

        final int objectId;

        ConsumingState(int objectId) {
            this.objectId = objectId;
        }
    }

    /**
     * Has a single constant, used only by logProductsLoadingFailedEvent.
     */
    private enum ProductLoadingState {
        LOADING_FAILED(100);

        final int objectId;

        ProductLoadingState(int objectId) {
            this.objectId = objectId;
        }
    }
}
