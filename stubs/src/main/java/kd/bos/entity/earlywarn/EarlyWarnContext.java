/* Stand-in for the host platform's context of an early-warning run: the saved condition, the scheme and the data found. */
package kd.bos.entity.earlywarn;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;

public class EarlyWarnContext {
    private final Map<String, Object> customConditionDataMap;
    private final EarlyWarnElement earlyWarn;
    private DynamicObjectCollection data = new DynamicObjectCollection();

    public EarlyWarnContext(Map<String, Object> customConditionDataMap, EarlyWarnElement earlyWarn) {
        this.customConditionDataMap = customConditionDataMap;
        this.earlyWarn = earlyWarn;
    }

    public Map<String, Object> getCustomConditionDataMap() {
        return customConditionDataMap;
    }

    public EarlyWarnElement getEarlyWarn() {
        return earlyWarn;
    }

    /** The rows the data source found (set by the host). */
    public DynamicObjectCollection getData() {
        return data;
    }

    public void setData(DynamicObjectCollection data) {
        this.data = data;
    }
}
