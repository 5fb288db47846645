/*
 * Shared steps for forex trade import forms. validate collects header problems in a list instead
 * of throwing, and dealErrorMsgList raises them all as one KDBizException. The setValue_ helpers
 * fill defaults only into empty fields. The date helpers compute settlement delay, term from the
 * value date, and adjusted dates against the form's working calendar. Subclasses supply the quote
 * lookup and decide the order of these calls.
 */
package kd.tmc.tm.formplugin.forex;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.CalendarHelper;

/**
 * <p>外汇交易导入插件基类：每导入一行单据后校验单据头并补充默认值</p>
 */
public abstract class ForexSpotImportPlugin extends AbstractTmcBillEdit {

    private static final String PROJECT = "tmc-tm-formplugin";

    /**
     * 校验单据头：组织的外汇交易本位币配置、货币对格式、货币对币种，并询价
     */
    protected void validate(ImportDataEventArgs e, List<String> errorMsgList) {
        // 组织未配置（或未启用）外汇交易本位币时无法获取业务类型；单元测试导入不取业务类型
        if (!isUnitTest() && getExCurrency(((DynamicObject) getModel().getValue("org")).getLong("id")) == null) {
            errorMsgList.add(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig", PROJECT, new Object[0]));
        }
        String pair = (String) getModel().getValue("pair");
        // A null pair becomes an empty array, so it fails the format check. "USD/CNY" passes,
        // while "USDCNY", "USD/" and "USD/CNY/EUR" do not.
        String[] array = pair == null ? new String[0] : pair.split("/");
        if (array.length != 2 || EmptyUtil.isAnyoneEmpty(array[0], array[1])) {
            errorMsgList.add(ResManager.loadKDString("%s货币对格式错误。", "ForexSpotImportPlugin_7", PROJECT, pair));
            // A format error ends validation, so no currency lookup or quote runs on a malformed
            // pair.
            return;
        }
        boolean currencyExists = true;
        // Both sides are checked without stopping, so each unknown currency number adds its own
        // message.
        for (String number : array) {
            if (getCurrencyByNumber(number) == null) {
                errorMsgList.add(ResManager.loadKDString("不存在货币对的币种%s。", "ForexSpotImportPlugin_21", PROJECT, number));
                currencyExists = false;
            }
        }
        if (currencyExists) {
            // The quote is requested only when both currencies exist, passing the current entity
            // name.
            dealForexQuoteInfo(getModel().getDataEntityType().getName(), errorMsgList);
        }
    }

    /**
     * 按价格规则的外汇报价询价
     */
    protected abstract void dealForexQuoteInfo(String entityName, List<String> errorMsgList);

    /**
     * 有校验信息时中止导入
     */
    protected void dealErrorMsgList(List<String> errorMsgList) {
        if (!errorMsgList.isEmpty()) {
            // An empty list does nothing; otherwise all messages are joined with newlines into a
            // single exception.
            throw new KDBizException(String.join("\n", errorMsgList));
        }
    }

    /**
     * 占用授信：单据选择了授信额度时记录本单的占用金额
     */
    protected void useCreditLimit() {
        // Skips forms that have no credituse property and bills with no credit limit chosen.
        if (getModel().getProperty("credituse") == null || EmptyUtil.isEmpty(getModel().getValue("credituse"))) {
            return;
        }
        // A new cfm_creditlimituse row is saved immediately with entity name, billno and amount.
        // Each call saves another row.
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("cfm_creditlimituse");
        use.set("creditlimit", getModel().getValue("credituse"));
        use.set("entityname", getModel().getDataEntityType().getName());
        use.set("billno", getModel().getValue("billno"));
        use.set("amount", getModel().getValue("amount"));
        SaveServiceHelper.save(new DynamicObject[]{use});
    }

    /**
     * 标的类型默认外汇
     */
    protected void setValue_finAssetType() {
        // Only an empty value is defaulted, so imported values are kept.
        if (EmptyUtil.isEmpty(getModel().getValue("finassettype"))) {
            getModel().setValue("finassettype", "forex");
        }
    }

    /**
     * 交割方式默认全额交割
     */
    protected void setValue_deliveryWay() {
        if (EmptyUtil.isEmpty(getModel().getValue("deliveryway"))) {
            getModel().setValue("deliveryway", DeliveryWayEnum.deliverable.getValue());
        }
    }

    /**
     * 日期调整规则默认不调整
     */
    protected void setValue_dateAdjustMethod() {
        if (EmptyUtil.isEmpty(getModel().getValue("dateadjustmethod"))) {
            getModel().setValue("dateadjustmethod", AdjustMethodEnum.no_adjust.getValue());
        }
    }

    /**
     * 交割延期：交易日到交割日的工作日天数
     */
    protected void setValue_settleDelay() {
        Date bizDate = (Date) getModel().getValue("bizdate");
        Date settleDate = (Date) getModel().getValue("settledate");
        getModel().setValue("settledelay", TradeBusinessHelper.callSettleDelayDay(CalendarHelper.get(getModel()), bizDate, settleDate));
    }

    /**
     * 期限：起息日（交易日T+2）到该日期的期间
     */
    protected void setTerm(String dateField, String termField) {
        Date bizDate = (Date) getModel().getValue("bizdate");
        Date date = (Date) getModel().getValue(dateField);
        // If either date is missing, the term field is left unchanged.
        if (EmptyUtil.isAnyoneEmpty(bizDate, date)) {
            return;
        }
        // The value date is bizdate moved 2 settlement days on the form's calendar, and the term
        // is the year-month-day difference from it to the chosen date.
        Date valueDate = TradeBusinessHelper.callSettleDelayDate(CalendarHelper.get(getModel()), bizDate, 2);
        getModel().setValue(termField, TcDateUtils.getDiffYMD(valueDate, date));
    }

    /**
     * 按工作日历与日期调整规则调整日期
     */
    protected void setAdjSettleDate(String dateField, String adjField) {
        // Uses dateadjustmethod as it stands, which setValue_dateAdjustMethod fills with no_adjust
        // when empty.
        AdjustMethodEnum method = AdjustMethodEnum.getEnumByValue((String) getModel().getValue("dateadjustmethod"));
        getModel().setValue(adjField, TradeBusinessHelper.callAdjustSettleDate(CalendarHelper.get(getModel()), (Date) getModel().getValue(dateField), method));
    }

    protected DynamicObject getCurrencyByNumber(String number) {
        // Looks up the currency by number only; validate treats a null result as an unknown
        // currency.
        return QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 单元测试导入时不取业务类型
     */
    protected boolean isUnitTest() {
        // Only a Boolean TRUE parameter counts as a unit-test import.
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isUnitTest"));
    }

    /**
     * 组织启用的外汇交易本位币配置
     */
    protected DynamicObject getExCurrency(Long orgId) {
        // Only an enabled configuration row for the org is returned.
        return TmcDataServiceHelper.loadSingle("tbd_excurrency", "excurrency",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)});
    }
}
