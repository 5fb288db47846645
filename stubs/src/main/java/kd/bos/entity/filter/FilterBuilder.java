/* Stand-in for the host platform's builder of a query filter from a filter condition. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean variableEnabled) {
        this.condition = condition;
    }

    /** All rows ANDed; an "in" row or one of several values takes the list. */
    public void buildFilter(boolean ignoreInvalid) {
        filter = null;
        for (FilterCondition.Row row : condition.getFilterRow()) {
            String cp = row.getCompareType();
            Object value = "in".equalsIgnoreCase(cp) || row.getValue().size() != 1 ? row.getValue() : row.getValue().get(0);
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            filter = filter == null ? f : filter.and(f);
        }
    }

    /** The filter, or null for an empty condition. */
    public QFilter getQFilter() {
        return filter;
    }
}
