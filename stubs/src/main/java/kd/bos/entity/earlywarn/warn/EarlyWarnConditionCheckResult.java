/* Stand-in for the host platform's result of checking an early-warning condition. */
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnConditionCheckResult {
    private final boolean success;
    private final String message;

    private EarlyWarnConditionCheckResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static EarlyWarnConditionCheckResult failure(String message) {
        return new EarlyWarnConditionCheckResult(false, message);
    }

    public static EarlyWarnConditionCheckResult success(String message) {
        return new EarlyWarnConditionCheckResult(true, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
