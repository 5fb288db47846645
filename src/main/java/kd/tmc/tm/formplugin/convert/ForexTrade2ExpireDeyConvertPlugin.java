/*
 * For each target bill of a push from a forex trade to an expiry-delivery bill, reloads the source
 * trade and finds its business record due today. It validates the records, then fills fields
 * through the inherited set. Afterwards it sets the base currency and the default P&L currency,
 * the base-currency P&L and, when allowed, the voucher P&L. Buy/sell currencies and amounts are
 * written onto the loaded tradeBill object as working values for the later helpers to read.
 */
package kd.tmc.tm.formplugin.convert;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.ForexHelper;

/**
 * 外汇交易（即期、远期、掉期）下推到期交割业务单：按当日取交易的业务记录，校验、取本位币、赋值、损益本位币、凭证损益
 */
public class ForexTrade2ExpireDeyConvertPlugin extends AbsForexTrade2ExpireDeyConvertPlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String srcEntity = getSrcMainType().getName();
        for (ExtendedDataEntity data : e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName())) {
            DynamicObject bizBill = data.getDataEntity();
            // Only the first source row of ConvertSource is used; the full trade is then loaded by
            // its id.
            DynamicObject srcRow = ((List<DynamicObject>) data.getValue("ConvertSource")).get(0);
            DynamicObject tradeBill = BusinessDataServiceHelper.loadSingle(srcRow.get("id"), srcEntity);
            Date currentDate = TcDateUtils.getCurrentDate();
            // 当日为交割日，或在交割日区间内的业务记录
            QFilter dateFilter = new QFilter("bizdate", "=", currentDate)
                    .or(new QFilter("bizdate", "<=", currentDate).and("enddate", ">=", currentDate));
            DynamicObjectCollection bizRecordCol = QueryServiceHelper.query("tm_bizrecord", "id,bizdate,enddate,exrate,restamt,swapdir",
                    new QFilter[]{new QFilter("tradebillid", "=", tradeBill.getLong("id")), dateFilter});
            // validate receives the matched records before bizRecordCol.get(0) below, which needs
            // at least one record.
            validate(currentDate, tradeBill, bizRecordCol);
            DynamicObject localCurrency = queryLocalCurrency(bizBill);
            DynamicObject bizRecord = bizRecordCol.get(0);
            // 掉期按业务记录的掉期方向区分近端、远端
            String swapDir = bizRecord.getString("swapdir");
            // For swaps the operate is split into near-leg (spot) and far-leg (fwd) expiry; other
            // sources keep whatever operate the bill already holds.
            if ("tm_forex_swaps".equals(srcEntity) && "spot".equals(swapDir)) {
                bizBill.set("operate", BizOperateEnum.expiredey_n.getValue());
            } else if ("tm_forex_swaps".equals(srcEntity) && "fwd".equals(swapDir)) {
                bizBill.set("operate", BizOperateEnum.expiredey_f.getValue());
            }
            // 交易的买入、卖出币种按交易方向取交易币种、卖出币种；金额为本次交割的本金1（交易币种）、本金2（卖出币种）
            boolean isSell = TradeDirectionEnum.sell.getValue().equals(tradeBill.getString("tradedirect"));
            tradeBill.set("buy_currency", tradeBill.get(isSell ? "sellcurrency" : "currency"));
            tradeBill.set("sell_currency", tradeBill.get(isSell ? "currency" : "sellcurrency"));
            set(bizBill, tradeBill, bizRecord, currentDate);
            tradeBill.set("buy_amount", bizBill.get(isSell ? "bizamt2" : "bizamt1"));
            tradeBill.set("sell_amount", bizBill.get(isSell ? "bizamt1" : "bizamt2"));
            bizBill.set("basecurrency", localCurrency);
            DynamicObject plCurrency = ForexHelper.getDefaultPlCurrency(bizBill);
            bizBill.set("plcurrency", plCurrency);
            if (plCurrency != null) {
                // Base-currency P&L is filled only when a default P&L currency exists, using the
                // plamt already on the bill.
                setBaseInfo_PL(currentDate, bizBill, tradeBill, plCurrency, localCurrency, bizBill.getBigDecimal("plamt"));
            }
            // The voucher P&L and its panel flag are set only when the helper allows it for this
            // trade, operate and base currency.
            if (BusinessBillHelper.isShowVoucherPlPanel(tradeBill, bizBill.getString("operate"), localCurrency.getLong("id"))) {
                bizBill.set("show_voucher_pl_panel", Boolean.TRUE);
                setVoucherPl(currentDate, bizBill, tradeBill, localCurrency);
            }
        }
    }
}
