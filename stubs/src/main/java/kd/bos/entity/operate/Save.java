/* Stand-in for the host platform's save operation. */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Save extends EntityOperate {

    public Save(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
    }
}
