/* Part of the stand-in host: the kind of view a shown form gets. */
package kd.bos.host;

import kd.bos.form.FormShowParameter;

final class Forms {

    private Forms() {
    }

    static HostView view(FormShowParameter param, HostView parent) {
        return new HostView(param, parent);
    }
}
