/* Stand-in for the host platform's rule of which field edits remove a field tip. */
package kd.bos.form.fieldtip;

import java.util.List;

public class DeleteRule {
    private List<String> fields;

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
