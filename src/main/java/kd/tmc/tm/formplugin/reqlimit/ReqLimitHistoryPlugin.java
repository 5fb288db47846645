/*
 * Version history plugin for the request limit bill. Opened with openHistoryId, the form shows one
 * stored version: it deserializes the snapshot and compares it with the next version, or, for the
 * newest version, with the current bill passed as bizBillInfo. Changed fields, entry rows whose
 * limitamt changed for the same currency, and sub-entry changes are highlighted; then the history
 * tab is hidden and attachments are disabled. Opened normally, initModifyInfo fills the history
 * tab. The overridden getters tell the base class which tab, entry, fields, buttons and title to
 * use.
 */
package kd.tmc.tm.formplugin.reqlimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.common.billversion.AbstractBillVersionTabEdit;

import org.apache.commons.lang3.tuple.Pair;

public class ReqLimitHistoryPlugin extends AbstractBillVersionTabEdit {

    @Override
    public void afterBindData(EventObject e) {
        // 如果是单据版本明细页面
        if (getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId")) {
            // The history record id is passed in by whoever opens this view and read back as a
            // Long.
            long historyId = (Long) getView().getFormShowParameter().getCustomParams().get("openHistoryId");
            DynamicObject historyBill = BillChangeHistoryHelper.getChangeHistoryById(historyId, getHistoryEntity());
            DynamicObject deserialBill = BillChangeHistoryHelper.deserializeBillInfo(historyBill);
            // 后台取得的下一个版本的单据
            Pair<Boolean, DynamicObject> pairBill = BillChangeHistoryHelper.getNextChangeHistory(historyBill, getHistoryEntity());
            DynamicObject compare = pairBill.getRight();
            // With no next version, this history record is the latest one, so it is compared with
            // the current bill serialized by getBizBillInfo.
            if (compare == null) {
                String bizBillInfo = (String) getView().getFormShowParameter().getCustomParams().get("bizBillInfo");
                compare = (DynamicObject) SerializationUtils.deSerializeFromBase64(bizBillInfo);
            }
            BillChangeHistoryHelper.showChangePropForFormView(deserialBill, compare, getView());
            // 标记同币别下额度金额有变化的分录行
            Set<Integer> indexSet = new HashSet<>(1);
            // Rows are matched by currency id. A currency present in only one of the two versions
            // is not highlighted.
            for (int i = 0; i < deserialBill.getDynamicObjectCollection("entryentity").size(); i++) {
                DynamicObject row1 = deserialBill.getDynamicObjectCollection("entryentity").get(i);
                DynamicObject currency = row1.getDynamicObject("currency");
                final long currencyId = currency.getLong("id");
                BigDecimal amt = row1.getBigDecimal("limitamt");
                DynamicObject row2 = compare.getDynamicObjectCollection("entryentity").stream()
                        .filter(o -> currencyId == o.getDynamicObject("currency").getLong("id"))
                        .findAny().orElse(null);
                if (row2 != null) {
                    // compareTo ignores scale, so 100.0 against 100.00 does not count as a change.
                    if (amt.compareTo(row2.getBigDecimal("limitamt")) != 0) {
                        indexSet.add(i);
                    }
                }
            }
            if (indexSet != null) {
                EntryGrid entryGrid = getView().getControl("entryentity");
                // The indexes are row positions in the deserialized snapshot, which is the bill
                // this view shows.
                entryGrid.setRowBackcolor("rgba(85, 130, 243, .2)",
                        indexSet.stream().mapToInt(Integer::intValue).toArray());
            }

            // 展示子分录的变更
            Map<String, String> secondEntryMap = getSecondEntryNameAndEntryKey();
            for (Map.Entry<String, String> entry : secondEntryMap.entrySet()) {
                // Sub-entry differences are shown for each name and key pair from
                // getSecondEntryNameAndEntryKey.
                BillChangeHistoryHelper.showChangePropForEntryGrid(deserialBill, compare, entry.getKey(), entry.getValue(), getView());
            }

            // 隐藏多版本页签
            getView().setVisible(false, getModifyTabName());

            // The highlighting writes into the model, so it is marked unchanged to keep the
            // read-only view from prompting for a save.
            this.getModel().setDataChanged(false);
            getView().setEnable(false, "attachmentpanel");
        } else {
            initModifyInfo();
        }
    }

    @Override
    protected Map<String, String> getEntryNameAndEntryKey() {
        // Pairs entryentity with limitamt for the base class's entry comparison.
        Map<String, String> map = new HashMap<>(1);
        map.put("entryentity", "limitamt");
        return map;
    }

    @Override
    protected String getModifyTabName() {
        return "tab_history";
    }

    @Override
    protected String getModifyEntryName() {
        return "history_entry";
    }

    @Override
    protected List<String> getShowFieldProp() {
        // Fields with an a_ prefix come from the bill, with .id appended for the referenced ones;
        // fields with an h_ prefix come from the history entry.
        String prefix = "a_";
        String suffix = ".id";
        List<String> show = new ArrayList<>(30);
        show.add("h_version");
        show.add(prefix + "org" + suffix);
        show.add(prefix + "producttype");
        show.add(prefix + "creator" + suffix);
        show.add(prefix + "modifier" + suffix);
        show.add(prefix + "modifytime");
        show.add(getClickApplyNo());
        show.add("h_id");
        show.add("h_applyid");
        return show;
    }

    @Override
    protected String getClickVersion() {
        return "h_version";
    }

    @Override
    protected String getClickApplyNo() {
        return "h_applybillno";
    }

    @Override
    protected List<String> getHiddenButton() {
        // Editing and workflow buttons are hidden, so a history view cannot save, submit, delete,
        // audit or print.
        return Arrays.asList("bar_save", "bar_submit", "bar_submitandnew",
                "bar_del", "bar_audit", "bar_print");
    }

    @Override
    protected LocaleString getFormTitle() {
        return new LocaleString(ResManager.loadKDString("外汇交易额度单历史版本明细", "ReqLimitHistoryPlugin_0", "tmc-tm-formplugin"));
    }

    @Override
    protected String getBizBillInfo() {
        // Loads the current tm_reqlimit bill from storage and serializes it to Base64, the form
        // afterBindData decodes when there is no newer history version.
        return SerializationUtils.serializeToBase64(BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), "tm_reqlimit"));
    }

    @Override
    protected String getApplyBillEntity() {
        // Loads only the applyentity field of the fcs_changehistory record named by h_id and
        // returns that entity's id.
        DynamicObject historyObject = TmcDataServiceHelper.loadSingle(getModel().getValue("h_id"), "fcs_changehistory", "applyentity");
        return historyObject.getString("applyentity_id");
    }
}
