/*
 * Stand-in for the host platform's standard message compiler of early warnings: each {field} of the
 * expression that is a field of the data source's entity (EarlyWarnElement.getDataSourceId) gets the
 * data's value: a reference by its name, an amount with 2 decimals. A merged message joins the
 * values of all rows with "、". Other placeholders stay as they are.
 */
package kd.bos.service.earlywarn.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.host.Values;

public class DefaultBillMessageCompiler {

    public String getSingleMessage(String expression, List<String> fields, DynamicObject data, EarlyWarnContext context) {
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(data);
        return compile(expression, fields, rows, context);
    }

    public String getMergeMessage(String expression, List<String> fields, EarlyWarnContext context) {
        return compile(expression, fields, context.getData(), context);
    }

    private static String compile(String expression, List<String> fields, List<DynamicObject> rows, EarlyWarnContext context) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(context.getEarlyWarn().getDataSourceId());
        String text = expression;
        for (String field : fields) {
            if (type.getProperty(field.split("\\.")[0]) == null) {
                continue;
            }
            List<String> values = new ArrayList<>();
            for (DynamicObject row : rows) {
                values.add(shown(row.get(field)));
            }
            text = text.replace("{" + field + "}", String.join("、", values));
        }
        return text;
    }

    private static String shown(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        return value == null ? "" : Values.text(value);
    }
}
