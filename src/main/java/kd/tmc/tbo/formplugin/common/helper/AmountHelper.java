/*
 * Rounds an amount on a row to the amount precision of the bill's currency. The row is left
 * unchanged when the currency or the amount is missing.
 */
package kd.tmc.tbo.formplugin.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description： 金额精度处理
 */
public class AmountHelper {

    /**
     * 按单据币种的金额精度对行上的金额四舍五入，没有币种或金额时不处理
     */
    public static void setScale(DynamicObject bill, String currencyField, DynamicObject row, String amountField) {
        DynamicObject currency = bill.getDynamicObject(currencyField);
        BigDecimal amount = row.getBigDecimal(amountField);
        if (currency == null || amount == null) {
            return;
        }
        // Rounding is HALF_UP at amtprecision, so 12.345 becomes 12.35 at precision 2 and 12 at
        // precision 0.
        row.set(amountField, amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP));
    }
}
