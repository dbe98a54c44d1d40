package games.my.mrgs.billing;

import games.my.mrgs.MRGSModuleParams;

/**
 * Settings of the Samsung store: the IAP operation mode. Passed in the service's module params,
 * or taken from the "SamsungBilling" config ({"enable": true, "mode": modeName}).
 */
public final class MRGSSamsungBillingParams extends MRGSModuleParams {

    public enum OperationMode {
        PRODUCTION("production"),
        TEST("test"),
        TEST_FAILURE("test_failure");

        public final String modeName;

        OperationMode(String modeName) {
            this.modeName = modeName;
        }
    }

    private final OperationMode operationMode;

    private MRGSSamsungBillingParams(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public static MRGSSamsungBillingParams init(OperationMode operationMode) {
        return new MRGSSamsungBillingParams(operationMode);
    }

    public OperationMode getOperationMode() {
        return operationMode;
    }

    @Override
    public String toString() {
        return "MRGSSamsungBillingParams[operationMode=" + operationMode.modeName + "]";
    }
}
