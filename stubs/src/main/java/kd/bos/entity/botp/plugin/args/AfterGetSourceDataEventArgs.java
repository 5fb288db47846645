/* Stand-in for the host platform's conversion event after the source rows are read. */
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs {
    private final Map<String, DynamicProperty> fldProperties;
    private final List<DynamicObject> sourceRows;

    public AfterGetSourceDataEventArgs(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        this.fldProperties = fldProperties;
        this.sourceRows = sourceRows;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }
}
