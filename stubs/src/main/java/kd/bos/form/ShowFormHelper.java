/* Stand-in for the host platform's helper that prepares a lookup list of an entity. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        return param;
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(formId, multiSelect);
    }
}
