package billing.iab.helper;

/**
 * Stand-in for the in-app billing helper's setup result (see DeviceCheck).
 */
public class DeviceCheckResult {

    private final boolean success;

    public DeviceCheckResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
