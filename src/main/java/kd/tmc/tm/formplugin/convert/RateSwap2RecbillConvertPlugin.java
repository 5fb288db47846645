/*
 * Limits which rate swap trades can be pushed to a receivable bill to audited, non-historical, not
 * yet buy-settled currency swaps whose initial principal exchange type is Actual.
 */
package kd.tmc.tm.formplugin.convert;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/**
 * @description： 货币互换生成应收单服务插件
 */
public class RateSwap2RecbillConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		QFilter defQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		defQF.and(new QFilter("isbuysettle", "=", Boolean.FALSE));
		defQF.and(new QFilter("rateswaptype", "=", SwapTypeEnum.currency.getValue()));
		defQF.and(new QFilter("initpriextype", "=", "Actual"));
		defQF.and(new QFilter("ishis", "=", Boolean.FALSE));
		// The filter is set both as text and as a QFilter object, with a readable description for
		// the user. Changing a condition means updating all three so that they stay consistent.
		e.setCustFilterExpression(defQF.toString());
		e.getCustQFilters().add(defQF);
		e.setCustFilterDesc(ResManager.loadKDString("单据状态=＂已审核＂且 是否已买入结算=＂否＂且期初本金交换=“实际本金交换”",
				"RateSwap2RecbillConvertPlugin_0", "tmc-fca-formplugin", new Object[0]));
	}
}
