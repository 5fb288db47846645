/*
 * Entry-row rules for forex request notes, keyed by product type through ReqNoteHelper and
 * CombReqNoteEnum. Before save or submit, each row records its currency and remaining amount from
 * whichever side has an amount. The protected helpers keep a row consistent while it is edited:
 * currency fields follow the org's forex base currencies and only one side keeps an amount. Dates
 * and rate limits are checked against each other, and a failing rule clears the value just
 * entered.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;

/**
 * @Description: 外汇申请单各产品分录（即期、远期、掉期、期权）的公共界面规则，均按分录行处理
 */
public class RequestNoteEdit extends AbstractBillPlugIn {

    /**
     * 保存、提交时记下各分录行申请金额的币种（买入金额有值取买入币种，否则取卖出币种）及剩余可下推金额（即申请金额）
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        DynamicObject productType = (DynamicObject) this.getModel().getValue("producttype");
        String id = productType == null ? null : productType.getString("id");
        String entryName = ReqNoteHelper.entryEntityProp(id);
        // Runs only for save and submit, and skips product types that have no entry mapping.
        if (!("save".equals(operateKey) || "submit".equals(operateKey)) || entryName == null) {
            return;
        }
        for (DynamicObject row : this.getModel().getEntryEntity(entryName)) {
            // The buy side wins when it has an amount. Example: buy 100 with sell empty gives buy
            // currency and rest 100; buy empty gives sell currency and the sell amount.
            boolean isIn = EmptyUtil.isNoEmpty(row.get(ReqNoteHelper.buyAmountProp(id)));
            row.set(ReqNoteHelper.currencyProp(id), row.get(isIn ? ReqNoteHelper.buyCurrencyProp(id) : ReqNoteHelper.sellCurrencyProp(id)));
            row.set(ReqNoteHelper.restAmtProp(id), row.get(isIn ? ReqNoteHelper.buyAmountProp(id) : ReqNoteHelper.sellAmountProp(id)));
        }
    }

    /**
     * 业务类型变化后预置币种：按“in”过滤的一边（卖出时的买入币种、买入时的卖出币种）预置组织本位币，
     * 按“not in”过滤的一边如为外汇交易本位币则清空
     */
    protected void setDeftCurrency(String entryName, ChangeData cd) {
        CombReqNoteEnum entry = null;
        // The scan does not break, so if several enum values share the entry name the last one is
        // used.
        for (CombReqNoteEnum e : CombReqNoteEnum.values()) {
            if (e.getEntryName().equals(entryName)) {
                entry = e;
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (entry == null || org == null) {
            return;
        }
        int row = cd.getRowIndex();
        String inKey = entry.getEntryBuyCurrName();
        String outKey = entry.getEntrySellCurrName();
        String baseKey = null;
        // Only sell and buy choose a base side; any other value leaves baseKey null, so only the
        // clearing rule applies.
        if (ForexBizTypeEnum.sell.getValue().equals(cd.getNewValue())) {
            baseKey = inKey;
        } else if (ForexBizTypeEnum.buy.getValue().equals(cd.getNewValue())) {
            baseKey = outKey;
        }
        Set<Long> exCurrency = ForexHelper.getExCurrency(org.getLong("id"));
        for (String key : new String[]{inKey, outKey}) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue(key, row);
            boolean isBase = currency != null && exCurrency.contains(currency.getLong("id"));
            // The base side gets the org's base currency only when that is also a forex base
            // currency, and a side already holding one is left alone. The other side is cleared if
            // it holds one. Example: sell type with org base CNY fills the buy side with CNY and
            // clears CNY from the sell side.
            if (key.equals(baseKey) && !isBase) {
                DynamicObject baseCurrency = org.getDynamicObject("basecurrency");
                if (baseCurrency != null && exCurrency.contains(baseCurrency.getLong("id"))) {
                    this.getModel().setValue(key, baseCurrency.getPkValue(), row);
                }
            } else if (!key.equals(baseKey) && isBase) {
                this.getModel().setValue(key, null, row);
            }
        }
    }

    /**
     * 币种变化后：该边币种为空时清空其金额；标价方式（货币对，如USD/CNY）不再由两边币种组成时清空
     */
    protected void doAfterCurrChange(int row, String amountKey, String currInKey, String currOutKey, String quoteKey) {
        DynamicObject currIn = (DynamicObject) this.getModel().getValue(currInKey, row);
        DynamicObject currOut = (DynamicObject) this.getModel().getValue(currOutKey, row);
        // 金额字段以in/out结尾，对应买入/卖出一边的币种
        DynamicObject sideCurr = amountKey.endsWith("in") ? currIn : currOut;
        if (sideCurr == null) {
            this.getModel().setValue(amountKey, null, row);
        }
        String quote = (String) this.getModel().getValue(quoteKey, row);
        if (EmptyUtil.isNoEmpty(quote)) {
            // A missing side contributes "", so the quote can never match and is cleared. Example:
            // "USD/CNY" stays for USD and CNY but is cleared once one side becomes EUR or empty.
            String in = currIn == null ? "" : currIn.getString("number");
            String out = currOut == null ? "" : currOut.getString("number");
            if (!quote.equals(in + "/" + out) && !quote.equals(out + "/" + in)) {
                this.getModel().setValue(quoteKey, null, row);
            }
        }
    }

    /**
     * 录入一边金额后清空另一边金额，只保留一边的申请金额
     */
    protected void clearAmount(int row, String editedAmtKey, String otherAmtKey) {
        // Clears only when the edited side has a value, so emptying one side leaves the other
        // intact.
        if (EmptyUtil.isNoEmpty(this.getModel().getValue(editedAmtKey, row))) {
            this.getModel().setValue(otherAmtKey, null, row);
        }
    }

    /**
     * 有标价方式时才可录入汇率上下限
     */
    protected void setRateEnable(int row, String quoteKey, String bottomKey, String topKey) {
        boolean enable = EmptyUtil.isNoEmpty(this.getModel().getValue(quoteKey, row));
        // Enables or disables both limit fields on that row together.
        this.getView().setEnable(enable, row, bottomKey, topKey);
    }

    /**
     * 交易日变化后，早于交易日的交割日清空
     */
    protected void setDeliveryDateByBizDate(String bizDateKey, String deliveryDateKey, int row) {
        Date bizDate = (Date) this.getModel().getValue(bizDateKey, row);
        Date deliveryDate = (Date) this.getModel().getValue(deliveryDateKey, row);
        // Only a strictly earlier delivery date is cleared; an equal date is kept.
        if (bizDate != null && deliveryDate != null && deliveryDate.before(bizDate)) {
            this.getModel().setValue(deliveryDateKey, null, row);
        }
    }

    /**
     * 交割日须先有交易日，且不能小于交易日，否则提示并清空交割日
     */
    protected void checkDelDate(int row, String bizDateKey, String delDateKey) {
        Date deliveryDate = (Date) this.getModel().getValue(delDateKey, row);
        if (deliveryDate == null) {
            return;
        }
        Date bizDate = (Date) this.getModel().getValue(bizDateKey, row);
        // Without a trade date the delivery date cannot be checked, so it is cleared with a tip.
        if (bizDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入交易日。", "RequestNoteEdit_0", "tmc-tm-formplugin", new Object[0]));
            this.getModel().setValue(delDateKey, null, row);
        } else if (deliveryDate.before(bizDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("交割日不能小于交易日。", "RequestNoteEdit_1", "tmc-tm-formplugin", new Object[0]));
            this.getModel().setValue(delDateKey, null, row);
        }
    }

    /**
     * 下限不能大于上限，否则提示并清空刚录入的一边
     */
    protected void checkRate(int row, String bottomKey, String topKey, String editedKey) {
        BigDecimal bottom = (BigDecimal) this.getModel().getValue(bottomKey, row);
        BigDecimal top = (BigDecimal) this.getModel().getValue(topKey, row);
        // Equal limits are allowed. Only editedKey is cleared, so callers pass the key just
        // changed; e.g. bottom 7.3 entered against top 7.1 clears the bottom.
        if (EmptyUtil.isNoEmpty(bottom) && EmptyUtil.isNoEmpty(top) && bottom.compareTo(top) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("下限不能大于上限。", "RequestNoteEdit_2", "tmc-tm-formplugin", new Object[0]));
            this.getModel().setValue(editedKey, null, row);
        }
    }

    /**
     * 币种F7按组织的外汇交易本位币过滤：op为“in”只列本位币，“not in”排除本位币
     */
    protected void getCurrType(BeforeF7SelectEvent evt, String op) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org the id set is empty when the filter is added.
        Set<Long> exCurrency = org == null ? new HashSet<>() : ForexHelper.getExCurrency(org.getLong("id"));
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", op, exCurrency));
    }
}
