/*
 * Narrows the combination-trade list, and the organization pickers and column filters on its org
 * fields, to the org ids returned by TmcOrgDataHelper for the current user, this form's app and
 * tm_combtrade. getAuthorizedOrgIds is the single source for all three filter points. A null
 * result leaves every filter unchanged.
 */
package kd.tmc.tm.formplugin.combtrade;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class CombTradeList extends AbstractTmcListPlugin {

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// Only fields under the org. path get the custom param and id filter; other fields keep
		// the parent's handling.
		if (args.getFieldName().startsWith("org.")) {
			args.addCustomParam("orgFuncId", "08");
			
			List<QFilter> qFilters = args.getQfilters();
			orgFilter(qFilters);
		}
	}
	
	private void orgFilter(List<QFilter> qFilters ){
		List<Long> ids = getAuthorizedOrgIds();
		// A null list means no restriction is added, so the picker shows whatever the parent
		// filters allow.
		if (ids != null) {
			QFilter filter = new QFilter("id", "in", ids);
			qFilters.add(filter);
		}
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		if (args.getFieldName().startsWith("org.")){
			List<QFilter> qFilters = args.getQFilters();
			orgFilter(qFilters);
		}
	}


	@Override
	public void setFilter(SetFilterEvent e) {
		List<Long> ids = getAuthorizedOrgIds();
		if (ids != null) {
			List<QFilter> qFilters = e.getQFilters();
			// Rows are matched through the nested path org.fbasedataid.id, whereas picker and
			// column filters match the base data's own id.
			qFilters.add(new QFilter("org.fbasedataid.id", "in", ids));
		}
	}
	
	/**
	 * 获取当前用户在组合交易上有权限的组织ID集合
	 */
	private List<Long> getAuthorizedOrgIds() {
		return TmcOrgDataHelper.getNewAuthorizedBankOrgId( RequestContext.get().getCurrUserId(),
				getView().getFormShowParameter().getAppId(), "tm_combtrade", "47150e89000000ac");
	}
}
