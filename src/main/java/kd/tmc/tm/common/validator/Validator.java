package kd.tmc.tm.common.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description： 单据必录字段校验
 */
public class Validator {

    /**
     * 校验单据的字段均已填写，否则抛出异常，提示单据编号和未填写的字段
     */
    public static void validateAndThrowException(DynamicObject bill, String numberField, String... fields) {
        validateAndThrowException(new DynamicObject[]{bill}, numberField, fields);
    }

    /**
     * 校验每张单据的字段均已填写，否则抛出异常，逐单提示单据编号和未填写的字段
     */
    public static void validateAndThrowException(DynamicObject[] bills, String numberField, String... fields) {
        List<String> messages = new ArrayList<>();
        for (DynamicObject bill : bills) {
            List<String> names = new ArrayList<>();
            for (String field : fields) {
                if (EmptyUtil.isEmpty(bill.get(field))) {
                    IDataEntityProperty property = bill.getDataEntityType().getProperties().get(field);
                    names.add(property == null ? field : property.getDisplayName().getLocaleValue());
                }
            }
            if (!names.isEmpty()) {
                messages.add(ResManager.loadKDString("单据%1$s：请填写“%2$s”。", "Validator_0", "tmc-tm-common",
                        bill.get(numberField), String.join("、", names)));
            }
        }
        if (!messages.isEmpty()) {
            throw new KDBizException(String.join(" ", messages));
        }
    }
}
