/* Stand-in for the host platform's operation on the entity's data (save, submit, audit, ...). */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class EntityOperate extends FormOperate {

    public EntityOperate(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
    }
}
