/*
 * Customises the request-note list by checking operations before they run and resuming them after
 * a dialog or confirmation. For pushtrade on an audited note, the first call is cancelled and the
 * tm_reqnote_push_dialog form opens. When it closes, closedCallBack re-invokes pushtrade with the
 * dialog's returned string as an option, which lets the second pass through. Abandon follows the
 * same pattern, using a confirm box and a "confirmed" option. The list is also filtered by the
 * product type of its bound bill form, opens bills in that form, and regroups each page of data by
 * bill number.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.tbo.common.constant.ParamKeyConst;

/**
 * 申请单列表插件
 */
public class RequestNoteList extends AbstractTmcListPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String type = formOperate.getType();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // All three push variants need exactly one selected row. With none selected the operation
        // is cancelled silently; with several it is cancelled with a tip.
        if (StringUtils.equals("pushandsave", type) || StringUtils.equals("push", type) || "pushtrade".equals(formOperate.getOperateKey())) {
            if (selectedRows.isEmpty()) {
                args.setCancel(true);
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            if (primaryKeyValues.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "RequestNoteList_1", "tmc-tm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 校验是否已关闭
            Object id = ((BillList) this.getControl("billlistap")).getSelectedRows().get(0).getPrimaryKeyValue();
            // Only pushtrade reads the stored note. An abandoned note stops here, and an audited
            // note without the push parameter is diverted to the dialog.
            if ("pushtrade".equals(formOperate.getOperateKey())) {
                boolean isClosed = QueryServiceHelper.exists("tm_reqnote", new QFilter("id", "=", id)
                        .and("abandoned", "=", Boolean.TRUE).toArray());
                if (isClosed) {
                    this.getView().showTipNotification(ResManager.loadKDString("该申请单已关闭，无法下推交易单。", "ReqNotePushTradeValidator_1", "tmc-tm-business", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // A note that is not in audit status goes straight on to the operation without the
                // dialog.
                boolean isAudit = QueryServiceHelper.exists("tm_reqnote", new QFilter("id", "=", id)
                        .and("billstatus", "=", TcBillStatusEnum.AUDIT.getValue()).toArray());
                // This variable is set only by closedCallBack, so its presence marks the resumed
                // call and keeps the dialog from opening again in a loop.
                if (isAudit && !((EntityOperate) args.getSource()).getOption().containsVariable(ParamKeyConst.REQ_NOTE_PUSH_PARAM)) {
                    args.setCancel(true);
                    FormShowParameter showParameter = new FormShowParameter();
                    // The dialog receives the note id so it can work on the same note that is
                    // being pushed.
                    showParameter.setCustomParam(ParamKeyConst.REQ_NOTE_ID, selectedRows.get(0).getPrimaryKeyValue());
                    showParameter.setFormId("tm_reqnote_push_dialog");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "tm_reqnote_push_dialog");
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                }

            }
        }
        // Abandon checks every selected row at once, unlike the single-row push operations.
        if ("abandon".equals(formOperate.getOperateKey())) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            DynamicObjectCollection col = QueryServiceHelper.query("tm_reqnote", "abandoned,billstatus,spotinfo.id,forwardinfo.id,swapsinfo.id,optionsinfo.id",
                    new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
            // If any selected note is already abandoned, or is still saved or submitted, the whole
            // batch is cancelled. Only audited, open notes get past this point.
            DynamicObject obj = col.stream().filter(o -> o.getBoolean("abandoned") || TcBillStatusEnum.SAVE.getValue().equals(o.get("billstatus")) || TcBillStatusEnum.SUBMIT.getValue().equals(o.get("billstatus"))
            ).findAny().orElse(null);
            if(obj != null){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("只能选择已审核且未关闭的数据执行关闭操作。", "ReqNoteBaseEdit_7", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            // Each note adds at most one child id, taken from the first non-empty of spot,
            // forward, swaps and options. For example, a note with both spot and forward ids adds
            // only its spot id.
            List<Object> rowIds = new ArrayList<>(2);
            for (DynamicObject o : col) {
                if (EmptyUtil.isNoEmpty(o.get("spotinfo.id"))) {
                    rowIds.add(o.get("spotinfo.id"));
                    continue;
                }
                if (EmptyUtil.isNoEmpty(o.get("forwardinfo.id"))) {
                    rowIds.add(o.get("forwardinfo.id"));
                    continue;
                }
                if (EmptyUtil.isNoEmpty(o.get("swapsinfo.id"))) {
                    rowIds.add(o.get("swapsinfo.id"));
                    continue;
                }
                if (EmptyUtil.isNoEmpty(o.get("optionsinfo.id"))) {
                    rowIds.add(o.get("optionsinfo.id"));
                }
            }
            // The tm_forex query runs only when there are child ids and no confirmed flag. If a
            // submitted or audited trade has one of these ids as sourcebillid, the operation is
            // cancelled and a confirm box is shown instead.
            if (!rowIds.isEmpty() && !formOperate.getOption().containsVariable("confirmed") && QueryServiceHelper.exists("tm_forex",new QFilter("sourcebillid","in",rowIds)
                            .and("billstatus", "in", new Object[] { BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue() }).toArray())) {
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("abandon", this);
                this.getView().showConfirm(ResManager.loadKDString("该申请单下游存在已提交/已审核但未交易确认的交易单，申请单关闭后关联交易单据无法执行交易确认，请问是否继续关闭？",
                        "ReqNoteBaseEdit_5", "tmc-tm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    /**
     * The confirm box's answer arrives here, and the callback id ties it to the abandon check
     * above.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("abandon".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Re-invoking with confirmed set skips the downstream query on the second pass.
                // The status check still runs again on the current selection.
                OperateOption option = OperateOption.create();
                option.setVariableValue("confirmed", "true");
                this.getView().invokeOperation("abandon", option);
            }
        }
    }

    /**
     * Only a String returned by the push dialog resumes pushtrade. If the dialog closes without
     * data, the original operation stays cancelled.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The returned string is passed through unchanged as the push parameter, and its presence
        // is what beforeDoOperation tests.
        if ("tm_reqnote_push_dialog".equals(event.getActionId()) && event.getReturnData() instanceof String) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(ParamKeyConst.REQ_NOTE_PUSH_PARAM, (String) event.getReturnData());
            this.getView().invokeOperation("pushtrade", operateOption);
        }

    }

    /**
     * The list is refreshed so that changed statuses show. This happens after a successful
     * pushtrade, and after abandon or cancelabandon whatever their result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 下推交易单成功后刷新列表
        if (StringUtils.equals("pushtrade", args.getOperateKey())) {
            OperationResult opResult = args.getOperationResult();
            if (opResult != null && opResult.isSuccess()) {
                ((BillList) this.getControl("billlistap")).refreshData();
            }
        }
        if (StringUtils.equals("abandon", args.getOperateKey())||StringUtils.equals("cancelabandon", args.getOperateKey())) {
            ((BillList) this.getControl("billlistap")).refreshData();
        }
    }

    /**
     * Restricts rows to the product type of the form the list is bound to. For example,
     * tm_reqnote_forward adds producttype equal to the FOREXFORWARD id parsed as a long.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        BillList billList = getView().getControl("billlistap");
        String entityName = billList.getBillFormId();
        String producttype = "";
        switch (entityName) {
            case "tm_reqnote_spot":
                producttype = ProductTypeEnum.FOREXSPOT.getId();
                break;
            case "tm_reqnote_forward":
                producttype = ProductTypeEnum.FOREXFORWARD.getId();
                break;
            case "tm_reqnote_swaps":
                producttype = ProductTypeEnum.FOREXSWAPS.getId();
                break;
            case "tm_reqnote_options":
                producttype = ProductTypeEnum.FOREXOPTION.getId();
                break;
        }
        // A form id not named in the switch leaves producttype empty, so no filter is added and
        // every type is listed.
        if (EmptyUtil.isNoEmpty(producttype)) {
            filters.add(new QFilter("producttype", "=", Long.parseLong(producttype)));
        }
    }

    /**
     * A bill is opened in the same form the list is bound to, so a spot list opens the spot form.
     * The caption, however, always uses the display name of the tm_reqnote entity.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillList billList = getView().getControl("billlistap");
        String entityName = billList.getBillFormId();
        e.getParameter().setFormId(entityName);
        e.getParameter().setCaption(MetadataServiceHelper.getDataEntityType("tm_reqnote").getDisplayName().getLocaleValue());
    }

    /**
     * Installing this provider makes every page fetched by the list pass through the bill-number
     * regrouping below.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MyListDataProvider());
    }

    // 自定义排序
    static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Sorting applies only within the fetched page. Rows of the same bill that fall on
            // different pages are not brought together.
            DynamicObjectCollection data = super.getData(start, limit);
            // Each distinct bill number is ranked by its first appearance on the page.
            List<String> billNos = data.stream().map(o -> o.getString("billno")).distinct().collect(Collectors.toList());
            final Map<String, Integer> orderMap = new HashMap<>(8);
            int seq = 0;
            for (String billNo : billNos) {
                orderMap.put(billNo, seq++);
            }
            // For example, a page with bill numbers A, B, A gives ranks A=0 and B=1, so the rows
            // end up in the order A, A, B.
            data.sort((o1, o2) -> {
                String billNo1 = o1.getString("billno");
                String billNo2 = o2.getString("billno");
                if (billNo1.equals(billNo2)) {
                    return 0;
                }
                return orderMap.get(billNo1).compareTo(orderMap.get(billNo2));
            });
            return data;
        }
    }

}
