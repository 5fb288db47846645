/*
 * List plugin for forex-forward initialization bills that keeps the "billlistap" grid current. It
 * removes the default org value from the common filter, and it reloads the grid after a successful
 * "initialize" or "cancelinit" operation and whenever a "tm_forexfwd_init" form it opened is
 * closed. The reload on close works because beforeShowBill attaches the "close_view" callback that
 * closedCallBack matches.
 */
package kd.tmc.tm.formplugin.initialize;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class ForexFwdInitList extends AbstractTmcListPlugin{

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // Clearing this default means the list does not start filtered to a preset org.
            if ("org.id".equals(fieldName)) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (StringUtils.equals("initialize", args.getOperateKey()) || StringUtils.equals("cancelinit", args.getOperateKey())) {
            final OperationResult opResult = args.getOperationResult();
            // A failed operation or a missing result leaves the grid as it is.
            if (opResult != null && opResult.isSuccess()) {
                ((BillList)this.getControl("billlistap")).refreshData();
            }
        }
    }
    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    	super.beforeShowBill(e);
    	
    	// Only forms of this id get the callback, so closing any other form opened from the list
    	// causes no reload.
    	if ("tm_forexfwd_init".equals(e.getParameter().getFormId())) {
    		// 回调参数
    		e.getParameter().setCloseCallBack(new CloseCallBack(this, "close_view"));
    	}
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    	String actionId = closedCallBackEvent.getActionId();
    	// Reloads whether or not the user changed anything in the closed form.
    	if ("close_view".equals(actionId)) {
    		((BillList)this.getControl("billlistap")).refreshData();
    	}
    }
}
