/*
 * Decides whether the expiry delivery of a forex swap books profit and loss, using one
 * tm_parameter flag for each leg.
 */
package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description： 损益帮助类
 */
public class PlHelper {

    /**
     * 外汇掉期逾期交割是否计算损益：按设置，近端、远端各一个参数（tm_parameter 中编码 swapexpiredeypl_n / swapexpiredeypl_f），
     * 未设置或非外汇掉期交易为否
     */
    public static boolean isNeedPl_ForexSwapExpireDey(long tradeBillId, String operate) {
        // expiredey_f maps to f and expiredey_n to n, while a code without a suffix gives null and
        // so false.
        String leg = BusinessBillHelper.isSwapFar(operate) ? "f" : BusinessBillHelper.isSwapNear(operate) ? "n" : null;
        // exists confirms that the id belongs to a forex swaps trade before the parameter is
        // queried.
        if (leg == null || !QueryServiceHelper.exists("tm_forex_swaps", tradeBillId)) {
            return false;
        }
        DynamicObject param = QueryServiceHelper.queryOne("tm_parameter", "value",
                new QFilter[]{new QFilter("number", "=", "swapexpiredeypl_" + leg)});
        return param != null && param.getBoolean("value");
    }
}
