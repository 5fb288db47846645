/* Stand-in for the host platform's date range control over a start and an end date field. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.HostView;

public class DateRangeEdit extends DateEdit {
    private String startKey;
    private String endKey;

    /** Called by the host with the two date fields of the range. */
    public void setFieldKeys(String startKey, String endKey) {
        this.startKey = startKey;
        this.endKey = endKey;
    }

    public String getStartDateFieldKey() {
        return startKey;
    }

    public String getEndDateFieldKey() {
        return endKey;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(((HostView) getView()).displayName(getKey()));
    }
}
