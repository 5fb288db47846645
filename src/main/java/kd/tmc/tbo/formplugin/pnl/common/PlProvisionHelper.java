/*
 * Builds an unsaved profit-and-loss provision bill from a batch of P&L bills. Each bill becomes
 * one entry row that carries its floating P&L in the P&L currency and in local currency. Each
 * source bill is then marked as provisioned and linked back to the new bill's id. The header takes
 * org and currencies from the first bill, fills a multi-select field with the batch's distinct
 * trade types, and stores the sum of the amounts. The bill number is requested last, after the
 * zero-total check. No save happens here, so the caller must persist both the returned bill and
 * the modified P&L bills.
 */
package kd.tmc.tbo.formplugin.pnl.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.PlCalcMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.enums.PlProvisionTypeEnum;
import kd.tmc.tbo.common.enums.WriteOffStatusEnum;
import kd.tmc.tbo.formplugin.common.helper.AmountHelper;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.validator.Validator;

public class PlProvisionHelper {

    /**
     * 构造计提单
     */
    public static DynamicObject buildPlProvisionBill(Date provisionDate, DynamicObject[] plBills){

        // Every P&L bill must carry local currency, P&L currency and trade type before anything is
        // built, because the loop below dereferences all three without further checks.
        Validator.validateAndThrowException(plBills, "billno", new String[]{"localcurrency", "plcurrency", "tradetype"});

        DynamicObject plProvisionBill = BusinessDataServiceHelper.newDynamicObject("tbo_pl_provision");
        // id
        long id = DB.genLongId("t_tbo_pl_provision");
        plProvisionBill.set("id", id);
        plProvisionBill.set("type", PlProvisionTypeEnum.PROVISION.getValue());
        // 未核销
        plProvisionBill.set("writeoffstatus", WriteOffStatusEnum.UNWRITEOFF.getValue());
        // 业务日期
        plProvisionBill.set("provisiondate", provisionDate);
        plProvisionBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        plProvisionBill.set("createtime", new Date());
        plProvisionBill.set("creator", RequestContext.get().getCurrUserId());
        // 组织
        plProvisionBill.set("org", plBills[0].get("org"));
        plProvisionBill.set("plcurrency", plBills[0].get("plcurrency"));
        plProvisionBill.set("localcurrency", plBills[0].get("localcurrency"));
        // 计提币种
        plProvisionBill.set("plprovisioncurrency",  plBills[0].get("plcurrency"));

        // 损益单（浮动损益）
        DynamicObjectCollection entryEntity = plProvisionBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject plBill : plBills) {
            DynamicObject entryRow = entryEntity.addNew();

            // 损益单
            entryRow.set("plinfo", plBill);
            // 业务单据
            entryRow.set("tradebill", plBill.get("tradebill"));
            // 交易类型
            entryRow.set("tradetype", plBill.get("tradetype"));
            // 浮动损益（损益货币）
            entryRow.set("plcurrencyfloatplamt", plBill.get("floatplamt"));

            DynamicObject localCurrency = plBill.getDynamicObject("localcurrency");
            DynamicObject plCurrency = plBill.getDynamicObject("plcurrency");
            long localCurrencyId = localCurrency.getLong("id");
            long plCurrencyId = plCurrency.getLong("id");

            // Trade types outside the two groups tested here leave localcurrencyfloatplamt unset
            // on their row; only plcurrencyfloatplamt is filled for them.
            if (ProductTypeEnum.FORWRATEAGREE.getId().equals(plBill.getDynamicObject("tradetype").getString("id"))
                    || ProductTypeEnum.SWAP.getId().equals(plBill.getDynamicObject("tradetype").getString("id"))) {  // 掉期、远期利率协议
                // 浮动损益（本币）
                // 损益货币=本位币，取 floatplamt 本币损益量，否则 floatpllocalamt 本币估值损益
                if (plCurrencyId != localCurrencyId) {
                    entryRow.set("localcurrencyfloatplamt", plBill.get("floatpllocalamt"));
                } else {
                    entryRow.set("localcurrencyfloatplamt", plBill.get("floatplamt"));
                }
            } else if (ProductTypeEnum.FOREXFORWARD.getId().equals(plBill.getDynamicObject("tradetype").getString("id"))
                    || ProductTypeEnum.FOREXSWAPS.getId().equals(plBill.getDynamicObject("tradetype").getString("id"))
                    || ProductTypeEnum.FOREXOPTION.getId().equals(plBill.getDynamicObject("tradetype").getString("id"))) {  // 对应的远掉期、汇率期权
                // Forex forwards, swaps and options additionally require buy and sell currencies,
                // since their ids decide whether voucher P&L can apply.
                Validator.validateAndThrowException(plBill, "billno", new String[]{"buycurrency", "sellcurrency"});
                DynamicObject buyCurrency = plBill.getDynamicObject("buycurrency");
                DynamicObject sellCurrency = plBill.getDynamicObject("sellcurrency");
                long buyCurrencyId = buyCurrency.getLong("id");
                long sellCurrencyId = sellCurrency.getLong("id");
                // Voucher P&L is the default for this group, but an option whose plcalcmethod is
                // current-value netting never uses it.
                boolean useVoucherPl = true;
                if (ProductTypeEnum.FOREXOPTION.getId().equals(plBill.getDynamicObject("tradetype").getString("id"))) {
                    Validator.validateAndThrowException(plBill, "billno", new String[]{"plcalcmethod"});
                    if (PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(plBill.get("plcalcmethod"))) {
                        useVoucherPl = false;
                    }
                }
                DynamicObject tradeBill = plBill.getDynamicObject("tradebill");
                String deliveryWay = tradeBill.getString("deliveryway");

                // voucher_pl is chosen only when all of these hold: the bill is not a netting
                // option, neither leg currency is the local currency, and the trade bill's
                // delivery way is deliverable. For example, a deliverable forward buying A and
                // selling B with local currency L takes voucher_pl. If it sold L instead, it falls
                // back to floatpllocalamt, or to floatplamt when the P&L currency is L.
                if (!useVoucherPl || buyCurrencyId == localCurrencyId || sellCurrencyId == localCurrencyId
                        || !DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    if (plCurrencyId != localCurrencyId) {
                        entryRow.set("localcurrencyfloatplamt", plBill.get("floatpllocalamt"));
                    } else {
                        entryRow.set("localcurrencyfloatplamt", plBill.get("floatplamt"));
                    }
                } else { // 凭证损益
                    entryRow.set("localcurrencyfloatplamt", plBill.get("voucher_pl"));
                }
            }
            // Runs after both row amounts are final, so the scaling step sees the values that are
            // then copied into plprovisionamt.
            AmountHelper.setScale(plProvisionBill, "plcurrency", entryRow, "plcurrencyfloatplamt");
            AmountHelper.setScale(plProvisionBill, "localcurrency", entryRow, "localcurrencyfloatplamt");
            // 标识损益单的浮动损益已计提
            plBill.set("plprovisioncurrency", plBill.get("plcurrency"));
            // plprovisionamt takes the row's P&L-currency amount after scaling, and the total
            // below sums these values, not the local-currency ones.
            plBill.set("plprovisionamt", entryRow.get("plcurrencyfloatplamt"));
            plBill.set("provision", "1");

            // 计提损益信息
            plBill.set("plprovisioninfo", id);
        }
        // 交易类型序列
        Object[] tradeTypeIds = Arrays.stream(plBills).filter(o -> o.getDynamicObject("tradetype") != null).map(
                o -> o.getDynamicObject("tradetype").getPkValue()
        ).distinct().toArray();
        // Trade types are loaded by their distinct primary keys, so five bills of the same type
        // add only one entry to tradetypes.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("tbd_tradetype");
        DynamicObject[] tradeTypeCol = BusinessDataServiceHelper.load(tradeTypeIds, entityType);
        IDataEntityType mainType = plProvisionBill.getDataEntityType();
        // A multi-select base-data field is filled by creating rows of its collection item type
        // and setting each row's fbasedataid base-data property to a loaded trade type.
        MulBasedataProp mulBasedataProp = (MulBasedataProp) mainType.getProperties().get("tradetypes");
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection tradeTypes = (DynamicObjectCollection) mulBasedataProp.getValue(plProvisionBill);
        for (DynamicObject tradeTypeBill : tradeTypeCol) {
            DynamicObject tradeType = new DynamicObject(subEntityType);
            tradeTypes.add(tradeType);
            basedataProp.setValue(tradeType, tradeTypeBill);
        }
        plProvisionBill.set("tradetypes", tradeTypes);
        // Sums the P&L-currency provision amounts. Offsetting bills, such as +100 and -100, total
        // zero and abort the build, even though each row is non-zero.
        BigDecimal totalProvisionAmt = Arrays.stream(plBills).map(o -> o.getBigDecimal("plprovisionamt")).reduce(BigDecimal::add).get();
        if (BigDecimal.ZERO.compareTo(totalProvisionAmt) == 0) {
            throw new KDBizException(ResManager.loadKDString("损益单浮动损益合计金额为0，无法生成计提单。", "PlProvisionHelper_1", "tmc-tm-formplugin", new Object[0]));
        }
        plProvisionBill.set("totalprovisionamt", totalProvisionAmt);
        // The number is requested only after every field and the total are set, because the coding
        // rule receives the whole bill. An empty result means no usable rule and raises an error.
        String billNo = CodeRuleServiceHelper.getNumber("tbo_pl_provision", plProvisionBill, null);
        if (EmptyUtil.isEmpty(billNo)) {
            throw new KDBizException(ResManager.loadKDString("请确认已正确设置损益计提单据编号规则。", "PlProvisionHelper_0", "tmc-tm-formplugin", new Object[0]));
        }
        plProvisionBill.set("billno", billNo);
        return plProvisionBill;
    }
}
