/*
 * Form plugin for the request limit bill itself. Date and term fields follow the same rules as the
 * change form: term and end values are refused without a start date, date pickers get minimum
 * dates, and changeDateOrTerm keeps start, end and term consistent. Changing applydate clears
 * every validity and set date and term. The F7 pickers are narrowed: producttype to one tree
 * branch, and currency to currencies no other row already uses. The lookupuse operation opens the
 * usage records of this bill in a new tab.
 */
package kd.tmc.tm.formplugin.reqlimit;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.DateTermEnum;

/**
 * 外汇交易额度申请单表单插件
 *
 * @see AbstractFormPlugin
 */
public class ReqLimitEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the tbmain toolbar are routed to this plugin.
        this.addItemClickListeners(new String[]{"tbmain"});
        BasedataEdit productType = this.getView().getControl("producttype");
        // The plugin registers itself as the F7 listener for both producttype and currency, so
        // beforeF7Select must tell the two apart by field name.
        productType.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Unlike the change form, no values are written here, so the dirty flag is not reset.
        initDateRange();
    }

    /**
     * Refuses badly formatted terms, and any term or end date entered before its start date;
     * cancelling and updateView put the control back to the model value.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        switch (key) {
            case "valiterm":
            case "setterm":
                if (!EmptyUtil.isEmpty(value)) {
                    if (!TermUtils.isRightFormat(this.getModel(), getView(), (String)value)) {
                        e.setCancel(true);
                        getView().updateView(key);
                    } else {
                        // 必须先录起始日期
                        DateTermEnum dateTermEnum = DateTermEnum.getByTerm(key);
                        if (dateTermEnum != null) {
                            Date date = (Date)this.getModel().getValue(dateTermEnum.getStart());
                            if (EmptyUtil.isEmpty(date)) {
                                getView().showTipNotification(ResManager.loadKDString("先填写“%s”。", "ReqNoteLimitEdit_0", "tmc-tm-formplugin", new Object[] { dateTermEnum.getStartName() }));
                                e.setCancel(true);
                                getView().updateView(key);
                            }
                        }
                    }
                }
                break;
            case "valienddate":
            case "setenddate":
                // 必须先录起始日期
                DateTermEnum dateTermEnum = DateTermEnum.getByEndDate(key);
                // End dates are not format-checked; the only rule is that the pair's start date is
                // filled.
                Date date = (Date)this.getModel().getValue(dateTermEnum.getStart());
                if (EmptyUtil.isEmpty(date)) {
                    getView().showTipNotification(ResManager.loadKDString("先填写“%s”。", "ReqNoteLimitEdit_0", "tmc-tm-formplugin", new Object[] { dateTermEnum.getStartName() }));
                    e.setCancel(true);
                    getView().updateView(key);
                }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "applydate": {
                // 申请日期置于最小日期后，应清空部分日期;
                TmcViewInputHelper.clearValWithoutPropChgEvt(getView(), this.getModel(), new String[]{"valistdate", "valienddate", "valiterm", "setstdate", "setenddate", "setterm"});
                Date appdate = (Date) this.getModel().getValue("applydate");
                // Both start-date pickers now may not go before the new application date; an empty
                // applydate leaves their old minimums in place.
                setDateMinValue(appdate, "valistdate", "setstdate");
                break;
            }
            case "valistdate": {
                Date valistdate = (Date) this.getModel().getValue("valistdate");
                setDateMinValue(valistdate, "valienddate");
                // The end picker's minimum follows the start date before the end date is
                // recomputed from start and term.
                changeDateOrTerm(DateTermEnum.TM_REQLIMIT_LIMITDATE, key);
                break;
            }
            case "valienddate":
            case "valiterm":
                // 日期与期限关联
                changeDateOrTerm(DateTermEnum.TM_REQLIMIT_LIMITDATE, key);
                break;
            case "setstdate": {
                Date setstdate = (Date) this.getModel().getValue("setstdate");
                setDateMinValue(setstdate, "setenddate");
                changeDateOrTerm(DateTermEnum.TM_REQLIMIT_TRADEDATE, key);
                break;
            }
            case "setenddate":
            case "setterm":
                // 日期与期限关联
                changeDateOrTerm(DateTermEnum.TM_REQLIMIT_TRADEDATE, key);
                break;
        }
    }

    /**
     * 校验生效日期和到期日日期的范围
     */
    private void initDateRange() {
        // Restores the picker minimums from the loaded values: start dates from applydate, end
        // dates from their own start dates.
        Date appdate = (Date)this.getModel().getValue("applydate");
        setDateMinValue(appdate, "valistdate", "setstdate");
        Date valistdate = (Date)this.getModel().getValue("valistdate");
        setDateMinValue(valistdate, "valienddate");
        Date setstdate = (Date)this.getModel().getValue("setstdate");
        setDateMinValue(setstdate, "setenddate");
    }

    /**
     * 设置日期的最小值，用于校验日期大小
     * @param date 起始日期
     * @param fields 日期字段
     */
    private void setDateMinValue(Date date, String ...fields) {
        if (EmptyUtil.isNoEmpty(date)) {
            for (String field : fields) {
                DateEdit dateEdit = getView().getControl(field);
                dateEdit.setMinDate(date);
            }
        }
    }

    /**
     * Start change: end = start + term, or end cleared when there is no term. Term change: end =
     * start + term. End change: term = the year-month-day difference from start to end. All writes
     * skip property events, so they do not recurse through propertyChanged.
     */
    private void changeDateOrTerm(DateTermEnum dateTermEnum, String field) {
        String termField = dateTermEnum.getTerm();
        String startField = dateTermEnum.getStart();
        String endField = dateTermEnum.getEnd();
        String term = (String) this.getModel().getValue(termField);
        Date startDate =(Date) this.getModel().getValue(startField);
        Date endDate =(Date) this.getModel().getValue(endField);
        // With no start date, editing term or end only shows a tip; clearing the start itself also
        // clears term and end.
        if (EmptyUtil.isEmpty(startDate)) {
            if (!StringUtils.equals(field, startField)) {
                getView().showTipNotification(ResManager.loadKDString("先填写“%s”。", "ReqNoteLimitEdit_0", "tmc-tm-formplugin",
                        new Object[]{dateTermEnum.getStartName()}));
                return;
            }
            TmcViewInputHelper.clearValWithoutPropChgEvt(getView(), this.getModel(), new String[]{termField, endField});
            return;
        }
        if (StringUtils.equals(field, startField)) {
            if (EmptyUtil.isNotEmpty(term)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), endField, TermUtils.getDateByBaseDate4ymd(term, startDate));
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), endField, null);
            }
        }
        // An emptied term leaves the end date untouched.
        if (StringUtils.equals(field, termField) && EmptyUtil.isNotEmpty(term)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), endField, TermUtils.getDateByBaseDate4ymd(term, startDate));
        }
        // An emptied end date leaves the term untouched.
        if (StringUtils.equals(field, endField) && !EmptyUtil.isEmpty(endDate))
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), termField, TcDateUtils.getDiffYMD(startDate, endDate));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (StringUtils.equals(fieldKey, "producttype")) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Product types are limited to tree nodes whose longnumber begins with TRADE.01FOREX.
            showParameter.getTreeFilterParameter().getQFilters().add(new QFilter("longnumber", "like", "TRADE.01FOREX%"));
        }
        if (StringUtils.equals(fieldKey, "currency")) {
            int index = evt.getRow();
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // The currency already chosen on the row being edited, possibly null.
            DynamicObject curr = (DynamicObject)this.getModel().getValue("currency", index);
            // Collects the currency ids of every row that has a currency, including the row being
            // edited.
            List<Long> ids = entryentity.stream().filter(e -> (e.getDynamicObject("currency") != null))
                    .map(e -> Long.valueOf(e.getDynamicObject("currency").getLong("id"))).collect(Collectors.toList());
            if (curr != null) {
                // The row's own currency is removed so it stays selectable; List.remove(Object)
                // drops only one occurrence. E.g. rows holding 1, 2 and 3 with row two edited
                // exclude 1 and 3.
                ids.remove(Long.valueOf(curr.getLong("id")));
            }
            // When no other row holds a currency, no filter is added and every currency is
            // offered.
            if (!ids.isEmpty()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", ids));
            }
        }
    }

    /**
     * 操作之后事件
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // lookupuse opens the list of tm_reqlimit_use records in a new main tab, passing this
        // bill's id as the limitbillId custom parameter for that list.
        if ("lookupuse".equals(operateKey)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("tm_reqlimit_use");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("limitbillId", getModel().getValue("id"));
            getView().showForm(showParameter);
        }
    }
}
