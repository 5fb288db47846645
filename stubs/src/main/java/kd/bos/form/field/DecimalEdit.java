/* Stand-in for the host platform's decimal field control. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Transcript;

public class DecimalEdit extends FieldEdit {

    public void setCaption(LocaleString caption) {
        Transcript.line(getKey() + " caption \"" + caption.getLocaleValue() + "\"");
    }
}
