/* Stand-in for the host platform's condition form of an early-warning scheme. */
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.Map;

import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;

public interface IEarlyWarnConditionForm {
    Map<String, Object> getCustomParams();

    EarlyWarnConditionCheckResult checkCustomParams();
}
