/* Stand-in for the host platform's filter grid: the fields offered over an entity and the condition entered. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.host.HostView;

public class FilterGrid extends Control {
    private String entityNumber;
    private FilterCondition condition = new FilterCondition();
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Casts the view to HostView, so it throws ClassCastException on any other view, which the
     * platform's FilterGrid does not need.
     */
    public void setFilterFieldKeys(List<String> keys) {
        ((HostView) getView()).setState("offers", getKey(), entityNumber + " " + keys);
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
        ((HostView) getView()).setState("condition", getKey(), condition.toString());
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }

    /** What the grid holds. */
    public static class FilterGridState {
        private final FilterCondition condition;

        FilterGridState(FilterCondition condition) {
            this.condition = condition;
        }

        public Object getFilterCondition() {
            return condition;
        }
    }
}
