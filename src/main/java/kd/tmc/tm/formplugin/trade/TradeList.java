/*
 * Runs a trade list page that opens each trade in the form for its product type, goes from
 * selected trades to their profit-and-loss records, and changes the list when it is opened to pick
 * trades for a combination. Opening a row runs beforeShowBill, which reads the trade from
 * tm_trade, swaps the target form and checks the user's function permission on the trade's main
 * organization. The viewpl operation takes the selected trade ids to their tbo_plinfo rows, checks
 * org permissions, and then opens either a list or a single bill. Custom parameters on the page's
 * show parameter switch on a combination-selection mode, which beforeClick,
 * beforeCreateListColumns and disableDoubleClick all read.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.tbo.common.constant.ParamKeyConst;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * Most overrides call super first; beforeShowBill and beforeCreateListColumns do not.
 */
public class TradeList extends AbstractTmcListPlugin {

    /**
     * Only the presence of these custom parameter keys is tested, never their value. Either key
     * turns on combination mode, and the option key also turns on the expiry-date check for btnok.
     */
    private final static String PARAM_KEY_IS_OPTIONCOMBTRADE = "isOptionCombTrade";
    private final static String PARAM_KEY_IS_COMBTRADE = "isCombTrade";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok has to be registered here, or beforeClick never receives its clicks.
        this.addClickListeners(new String[]{"btnok"});
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 按交易品种打开对应单据，并校验主业务组织的查看权限
        Object pkId = e.getParameter().getPkId();
        // An empty pk means no existing trade is being opened, so there is no lookup, no form swap
        // and no permission check.
        if(!EmptyUtil.isEmpty(pkId)){
            DynamicObject info = QueryServiceHelper.queryOne("tm_trade", "org, protecttype", new QFilter("id", QCP.equals, pkId).toArray());
            if(info != null){
                ProductTypeEnum productType = ProductTypeEnum.getEnumById(info.getString("protecttype"));
                if (productType != null) {
                    // The row comes from the generic trade entity, so the bill opens in the form
                    // that ProductTypeEnum registers for the trade's protecttype instead.
                    e.getParameter().setFormId(productType.getFormId());
                    String srcEntity = ((IListView)this.getView()).getListModel().getEntityId();
                    // The permission check runs only when the list is over tm_trade; lists over
                    // other entities keep the swapped form but skip the check.
                    if("tm_trade".equals(srcEntity)){
                        String entity = productType.getEntity();
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
                        String mainOrgPropName = mainEntityType.getMainOrg();
                        if (EmptyUtil.isNoEmpty(mainOrgPropName)) {
                            Long orgid = 0L;
                            // If the product entity's main org property is named org, the value
                            // already read from tm_trade is reused. Otherwise the product entity
                            // is queried with the same pk, which relies on the product bill
                            // sharing the trade's id.
                            if("org".equals(mainOrgPropName)){
                                orgid = info.getLong("org");
                            }else{
                                DynamicObject tradeMainOrg = QueryServiceHelper.queryOne(entity, mainOrgPropName, new QFilter("id", QCP.equals, pkId).toArray());
                                orgid = tradeMainOrg.getLong(mainOrgPropName);
                            }
                            // Falls back to the tm app when the show parameter carries no app id.
                            String appid = EmptyUtil.isEmpty(e.getParameter().getAppId()) ? "tm" : e.getParameter().getAppId();
                            TmcOrgDataHelper.checkFunctionPermission(appid, RequestContext.get().getCurrUserId(), orgid, entity, "47150e89000000ac");
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        
        if ("viewpl".equals(key)) {
            ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
            // With nothing selected, the user gets a tip and no query runs.
            if (selectedRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TradeList_1", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            
            // Collected into a set so that duplicate keys count once in the size comparison below.
            Set<Object> tradeIds = selectedRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toSet());
            
            // 查询交易对应损益信息
            QFilter filter = new QFilter("tradebill", QCP.in, tradeIds);
            BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType("tbo_plinfo");
            String mainOrgPropName = billEntityType.getMainOrg();
            String selectors = "id,tradebill";
            // The main org column is fetched only when the P&L entity defines one, because the
            // permission check below is the only reader of it.
            if (EmptyUtil.isNoEmpty(mainOrgPropName)) {
                selectors += "," + mainOrgPropName;
            }
            DynamicObjectCollection plInfos = 
                QueryServiceHelper.query("tbo_plinfo", selectors, filter.toArray());
            // Counts the distinct trades that have P&L rows. For example, if 3 trades are selected
            // and P&L rows exist for only 2 of them, the count is 2, which is less than 3, so a
            // tip is shown and nothing opens.
            long size = plInfos.stream().map(pl -> pl.getLong("tradebill")).distinct().count();
            if (tradeIds.size() > size) {
                getView().showTipNotification(ResManager.loadKDString("已选交易的单据状态下损益尚未生成，无法查看损益，请重新选择单据。", "TradeList_2", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            
            // 查看权限校验
            if (EmptyUtil.isNoEmpty(mainOrgPropName) && !validatePlPermission(plInfos, billEntityType.getMainOrgProperty())) {
                return;
            }
            
            // The first P&L row supplies the id for the single-bill view, and its trade type
            // decides the form used for every row.
            Object plBillId = plInfos.get(0).get("id");
            String formId = getFormId(plBillId, plInfos.size());
            if (plInfos.size() > 1) {
                // 多条损益
                ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, true, 0, false);
                parameter.setCaption(ResManager.loadKDString("损益信息列表", "TradeList_5", "tmc-tm-formplugin", new Object[0]));
                parameter.getListFilterParameter().getQFilters().add(filter);
                
                // 本次查看的交易对应的交易组织
                DynamicObjectCollection tradeCol = QueryServiceHelper.query("tm_trade", "org", new QFilter("id", QCP.in, tradeIds).toArray());
                // 交易组织去重
                parameter.setCustomParam("trade_org_ids", tradeCol.stream().map(trade -> String.valueOf(trade.getLong("org"))).distinct().toArray(String[]::new));
                
                getView().showForm(parameter);
            } else {
                // 单条损益
                BillShowParameter param = new BillShowParameter();
                // A single record opens read-only in a new main tab.
                param.setStatus(OperationStatus.VIEW);
                param.setFormId(formId);
                param.setCaption(ResManager.loadKDString("损益信息", "TradeList_4", "tmc-tm-formplugin", new Object[0]));
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setPkId(plBillId);
                getView().showForm(param);
            }
        }
    }
    
    /**
     * Maps the trade type of one P&L bill to a form id. Forex spot, forward and swaps always use
     * the forex forward list. A forex option uses its own list only when there is one record; for
     * example, an option with 2 records gives tbo_plinfo_forexfwd_l. Structured deposits get their
     * own form, and swaps and forward rate agreements share one. Every other type falls back to
     * tbo_plinfo.
     */
    private String getFormId(Object plBillId, int plInfoCount) {
        // 查询损益实际类型
        DynamicObject plBill = QueryServiceHelper.
                queryOne("tbo_plinfo", "tradetype", new QFilter("id", QCP.equals, plBillId).toArray());
        // 选择对应的损益单据
        if (!ProductTypeEnum.FOREXSPOT.getId().equals(plBill.getString("tradetype")) &&
            !ProductTypeEnum.FOREXFORWARD.getId().equals(plBill.getString("tradetype")) &&
            !ProductTypeEnum.FOREXSWAPS.getId().equals(plBill.getString("tradetype"))) {
            if (ProductTypeEnum.FOREXOPTION.getId().equals(plBill.getString("tradetype"))) {
                // 外汇期权，多条损益时使用远期损益列表
                if (plInfoCount > 1) {
                    return "tbo_plinfo_forexfwd_l";
                }
                return "tbo_plinfo_forexoption_l";
            } else {
                if (ProductTypeEnum.STRUCTDEPOSIT.getId().equals(plBill.getString("tradetype"))){
                    return "tbo_pl_structdeposit_l";
                } else if (ProductTypeEnum.SWAP.getId().equals(plBill.getString("tradetype"))) {
                    return "tbo_plinfo_swap_l";
                }else if (ProductTypeEnum.FORWRATEAGREE.getId().equals(plBill.getString("tradetype"))){
                    //远期利率协议，与互换使用同一损益单据
                    return "tbo_plinfo_swap_l";
                }
                return "tbo_plinfo";
            }
        }else {
            // 即期、远期、外汇掉期
            return "tbo_plinfo_forexfwd_l";
        }
    }
    
    /**
     * Returns false after showing a tip when the user lacks permission for a row's org, and true
     * otherwise. For example, rows with orgs A, A, B have 2 distinct orgs and are checked against
     * the permitted-org list, while rows that all have org A need one permission call.
     */
    private boolean validatePlPermission(DynamicObjectCollection plInfos, MainOrgProp mainOrgProp) {
        if (mainOrgProp == null) {
            // 无主业务组织属性，则不判断权限
            return true;
        }
        String orgFunc = mainOrgProp.getOrgFunc();
        String mainOrgPropName = mainOrgProp.getName();
        // 主业务组织去重后大于1
        if (plInfos.stream().map(o -> o.get(mainOrgPropName)).distinct().count() > 1) {
            // 判断所选数据组织是否全部在授权范围内
            List<Long> allPermOrgIds = getAllPermOrgIds("tm", "tbo_plinfo", orgFunc);
            
            // 拥有全部组织权限
            if (allPermOrgIds == null) {
                // A null list means the user holds the permission for every org, so no row needs
                // checking.
                return true;
            }
            // 逐条校验组织权限
            for (DynamicObject plInfo : plInfos) {
                // Rows with an empty main org are not checked and never cause a refusal.
                if (EmptyUtil.isNoEmpty(plInfo.get(mainOrgPropName)) && !allPermOrgIds.contains(plInfo.getLong(mainOrgPropName))) {
                    getView().showTipNotification(ResManager.loadKDString("无该组织损益信息的“查看”权限。", "TradeList_3", "tmc-tm-formplugin", new Object[0]));
                    return false;
                }
            }
        } else {
            // 判断是否含有当前组织权限
            if (plInfos.size() > 1) {
                // Only the first row's org is checked, which covers every row because there is at
                // most one distinct org here. A result of 0 means refused.
                if (PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),  
                        Long.valueOf(plInfos.get(0).getLong(mainOrgPropName)), 
                        "tm", "tbo_plinfo", "47150e89000000ac") == 0) {
                    getView().showTipNotification(ResManager.loadKDString("无该组织损益信息的“查看”权限。", "TradeList_3", "tmc-tm-formplugin", new Object[0]));
                    return false;
                }
            } else {
                if (PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),  
                        Long.valueOf(plInfos.get(0).getLong(mainOrgPropName)), 
                        "tm", "tbo_plinfo", "47150e89000000ac") == 0) {
                    getView().showTipNotification(ResManager.loadKDString("无该组织损益信息的“查看”权限。", "TradeList_3", "tmc-tm-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }
    
    private List<Long> getAllPermOrgIds(String appId, String entityNum, String orgFunc) {
        // 获取损益有查看权限的主业务组织，拥有全部组织权限时返回null
        HasPermOrgResult result = 
            PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgFunc, appId, entityNum, "47150e89000000ac");
        // Callers must test for null before using the returned list.
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // billFormId 为 tm_trade_l 时，隐藏按钮
        if (getView().getFormShowParameter().getCustomParams().containsKey("billFormId") && 
            "tm_trade_l".equals(getView().getFormShowParameter().getCustomParam("billFormId"))) {
            // Hides these toolbar and bar items only when billFormId equals tm_trade_l; any other
            // value, or a missing key, leaves them visible.
            getView().setVisible(Boolean.FALSE, "tblnew", "tbldel", "tblsubmit", "tblcheck", 
                "bar_tradecfg", "uploadattach", "bar_trace", "bar_viewflow", "tblprint", "baritemap");
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operate = op.getOperateKey();
        // Only submit is examined: all selected trades must agree on composeaudit.
        if("submit".equals(operate)) {
            List<Long> selectedIdList = getSelectedIdList();
            QFilter filter = new QFilter("id", QCP.in, selectedIdList);
            DynamicObjectCollection trades = QueryServiceHelper.query("tm_trade", "composeaudit",filter.toArray());
            // For example, flags true and true set the WF variable to TRUE; true and false fail
            // both tests, so the submit is cancelled with a tip; false and false let the submit
            // proceed unchanged. With an empty selection allMatch is true, so WF is set.
            boolean composeaudit = trades.stream().allMatch(e -> e.getBoolean("composeaudit"));
            boolean nocomposeaudit = trades.stream().noneMatch(e -> e.getBoolean("composeaudit"));
            if (composeaudit) {
                FormOperate source = (FormOperate) args.getSource();
                source.getOption().setVariableValue("WF",  "TRUE");
            }else if (!nocomposeaudit) {
                this.getView().showTipNotification(ResManager.loadKDString("组合审批和非组合审批不能一起提交，请检查。", "TradeList_6", "tmc-tm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The check applies only to btnok, and only in option combination mode.
        if ("btnok".equals(key)) {
            FormShowParameter param = this.getView().getFormShowParameter();
            if (param.getCustomParams().containsKey(PARAM_KEY_IS_OPTIONCOMBTRADE)) {
                // 外汇期权组合交易时，期权到期日不一样的不能一起选择
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] idList = new Object[selectedRows.size()];
                for (int i = 0; i < selectedRows.size(); i++) {
                    idList[i] = selectedRows.get(i).getPrimaryKeyValue();
                }
                QFilter idQF = new QFilter("id", QCP.in, idList);
                DynamicObjectCollection options = QueryServiceHelper.query("tm_forex_options",
                        "adjexpiredate", new QFilter[] { idQF }, null);
                // With one selected option the loop never runs, so the click passes.
                if (options != null && options.size() > 0) {
                    Date opDate = options.get(0).getDate("adjexpiredate");
                    // Truncation lets rows that differ only in time of day match. Every later row
                    // is compared with the first, and expiry dates on two different days cancel
                    // the click with an error. If opDate is null, any second row cancels.
                    opDate = DateUtils.truncateDate(opDate);
                    for (int i = 1; i < options.size(); i++) {
                        Date nextDate = options.get(i).getDate("adjexpiredate");
                        if (opDate == null || !opDate.equals(DateUtils.truncateDate(nextDate))) {
                            this.getView().showErrorNotification(TeBizResource.noOptionStruct());
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormShowParameter param = this.getView().getFormShowParameter();
        if (param.getCustomParams().containsKey(PARAM_KEY_IS_OPTIONCOMBTRADE)
                || param.getCustomParams().containsKey(PARAM_KEY_IS_COMBTRADE)) {
            // In combination mode every column loses its hyperlink, so clicking a cell does not
            // open a bill while trades are being picked.
            for (IListColumn col : args.getListColumns()) {
                col.setHyperlink(false);
            }
        }
    }

    /**
     * Uses the same combination-mode test as beforeCreateListColumns and returns true when either
     * key is present.
     */
    protected boolean disableDoubleClick() {
        FormShowParameter param = this.getView().getFormShowParameter();
        if (param.getCustomParams().containsKey(PARAM_KEY_IS_OPTIONCOMBTRADE)
                || param.getCustomParams().containsKey(PARAM_KEY_IS_COMBTRADE)) {
            return true;
        }
        return false;
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // When the list is opened from a trace query, its common filter columns are emptied.
        if (getView().getFormShowParameter().getCustomParams().containsKey(ParamKeyConst.OPEN_BY_TRACE_QUERY)) {
            args.getCommonFilterColumns().clear();
        }
    }
    
    /**
     * 按交易设置中的交易品种过滤单据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        
        // The trade setting is looked up by this list's bill form id. If no setting matches, no
        // product-type filter is added.
        QFilter filter = new QFilter("bill", QCP.equals, this.getBillFormId());
        DynamicObject tradeset = QueryServiceHelper.queryOne("tbd_tradeset", "tradetype", filter.toArray());
        if (EmptyUtil.isNoEmpty(tradeset)) {
            // The trade type id is also stored in the page cache under protecttype, alongside the
            // filter on protecttype.id.
            this.getPageCache().put("protecttype", tradeset.getString("tradetype"));
            QFilter fi = new QFilter("protecttype.id", "=", tradeset.get("tradetype"));
            e.getCustomQFilters().add(fi);
        }
    }
}
