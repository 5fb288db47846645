/*
 * Checks that required fields on bills are filled. The first empty field throws a KDBizException
 * naming the bill by the value of its number field and the field by its display name.
 */
package kd.tmc.tm.common.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description： 单据必录字段校验，缺少时抛出异常
 */
public class Validator {

    public static void validateAndThrowException(DynamicObject[] bills, String numberField, String... fields) {
        for (DynamicObject bill : bills) {
            validateAndThrowException(bill, numberField, fields);
        }
    }

    public static void validateAndThrowException(DynamicObject bill, String numberField, String... fields) {
        for (String field : fields) {
            // Fields are checked in argument order and the first empty one throws. For an array,
            // only the first failing bill and field are reported, and later bills are not checked.
            if (EmptyUtil.isEmpty(bill.get(field))) {
                IDataEntityProperty prop = bill.getDataEntityType().getProperty(field);
                // When the entity type has no property of that name, the raw field key is shown
                // instead of a display name.
                String name = prop == null ? field : prop.getDisplayName().getLocaleValue();
                throw new KDBizException(ResManager.loadKDString("单据%1$s：“%2$s”不能为空。", "Validator_0", "tmc-tm-common",
                        bill.get(numberField), name));
            }
        }
    }
}
