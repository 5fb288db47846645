/* Part of the stand-in host: the kind of view a shown form gets. */
package kd.bos.host;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

final class Forms {

    private Forms() {
    }

    static HostView view(FormShowParameter param, HostView parent) {
        if (param instanceof ListShowParameter && !"bos_listf7".equals(param.getFormId())) {
            return new HostListView((ListShowParameter) param, parent);
        }
        return new HostView(param, parent);
    }
}
