/*
 * Maps the product type of a forex request note to the field names used in its entry, so code can
 * read spot, forward, swaps or option rows through one set of accessors. Every accessor passes its
 * four names, in spot, forward, swaps, option order, to byProduct. byProduct returns the name for
 * the product type, or null for any other product. buildOtherForPush then sets the target trade's
 * pricing rule and derives its buy and sell currencies from the pair.
 */
package kd.tmc.tm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description： 外汇申请单（tm_reqnote）各产品分录的字段名，及下推交易单的公共赋值
 */
public class ReqNoteHelper {

    /** 按产品类型id取字段名：即期、远期、掉期、期权；其他产品为null */
    private static String byProduct(String productTypeId, String spot, String forward, String swaps, String option) {
        // productTypeId is resolved as an id, not a number. A null result means the product has no
        // such field here.
        ProductTypeEnum type = ProductTypeEnum.getEnumById(productTypeId);
        if (type == ProductTypeEnum.FOREXSPOT) {
            return spot;
        } else if (type == ProductTypeEnum.FOREXFORWARD) {
            return forward;
        } else if (type == ProductTypeEnum.FOREXSWAPS) {
            return swaps;
        } else if (type == ProductTypeEnum.FOREXOPTION) {
            return option;
        }
        return null;
    }

    /** 分录 */
    public static String entryEntityProp(String productTypeId) {
        return byProduct(productTypeId, "spotinfo", "forwardinfo", "swapsinfo", "optionsinfo");
    }

    /** 交易日 */
    public static String bizDateProp(String productTypeId) {
        return byProduct(productTypeId, "spbizdate", "fobizdate", "swbizdate", "opbizdate");
    }

    /** 交割日 */
    public static String deliveryDateProp(String productTypeId) {
        return byProduct(productTypeId, "spotapplydeliverydate", "deliverydate", "swsettledate", "opdeliverydate");
    }

    /** 业务类型 */
    public static String bizTypeProp(String productTypeId) {
        return byProduct(productTypeId, "spotbusinesstype", "businesstype", "swbustype", "opbustype");
    }

    /** 买入币种 */
    public static String buyCurrencyProp(String productTypeId) {
        return byProduct(productTypeId, "spotcurrencytypein", "currencytypein", "currin", "opcurrin");
    }

    /** 卖出币种 */
    public static String sellCurrencyProp(String productTypeId) {
        return byProduct(productTypeId, "spotcurrencytypeout", "currencytypeout", "currout", "opcurrout");
    }

    /** 买入金额 */
    public static String buyAmountProp(String productTypeId) {
        // The amount names follow the same product order as the currency names above, so a row's
        // buy amount pairs with buyCurrencyProp.
        return byProduct(productTypeId, "spotamountin", "amountin", "swamountin", "opamtin");
    }

    /** 卖出金额 */
    public static String sellAmountProp(String productTypeId) {
        return byProduct(productTypeId, "spotamountout", "amountout", "swamountout", "opamtout");
    }

    /** 剩余可下推金额 */
    public static String restAmtProp(String productTypeId) {
        return byProduct(productTypeId, "spotrestamt", "forestamt", "swrestamt", "oprestamt");
    }

    /** 交易币种（申请金额的币种） */
    public static String currencyProp(String productTypeId) {
        return byProduct(productTypeId, "spotcurrency", "focurrency", "swcurrency", "opamtcurrency");
    }

    /**
     * 下推交易单时补充其他字段：申请单的定价规则，以及货币对左右两边的币种
     */
    public static void buildOtherForPush(DynamicObject tarBill, Long priceRuleId, List<DynamicObject> srcRows, AfterFieldMappingEventArgs e) {
        // The pricing rule is set first and kept even when the pair cannot be split.
        // BusinessBillHelper.getExRate later reads this rule to price the trade.
        tarBill.set("pricerule", priceRuleId);
        String pair = tarBill.getString("pair");
        // A missing pair, or one without a slash, leaves currency and sellcurrency as they were
        // mapped.
        if (EmptyUtil.isEmpty(pair) || !pair.contains("/")) {
            return;
        }
        String[] split = pair.split("/");
        // The left side is the buy currency and the right side the sell currency, so USD/CNY sets
        // currency to the id of USD and sellcurrency to the id of CNY.
        tarBill.set("currency", currencyIdByNumber(split[0]));
        tarBill.set("sellcurrency", currencyIdByNumber(split[1]));
    }

    private static Object currencyIdByNumber(String number) {
        // The currency is looked up in bd_currency by its number, and an unknown number sets the
        // field to null.
        DynamicObject currency = TmcDataServiceHelper.loadSingle("bd_currency", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return currency == null ? null : currency.getPkValue();
    }
}
