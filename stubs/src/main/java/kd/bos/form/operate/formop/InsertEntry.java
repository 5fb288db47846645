/* Stand-in for the host platform's insert-entry-row operation. */
package kd.bos.form.operate.formop;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class InsertEntry extends FormOperate {

    public InsertEntry(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
    }
}
