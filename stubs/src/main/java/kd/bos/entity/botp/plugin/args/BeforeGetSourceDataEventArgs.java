/* Stand-in for the host platform's conversion event before the source rows are read: their filters. */
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeGetSourceDataEventArgs {
    private final List<QFilter> qFilters;

    public BeforeGetSourceDataEventArgs(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
