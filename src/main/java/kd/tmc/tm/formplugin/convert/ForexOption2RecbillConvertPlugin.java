/*
 * Limits which forex option trades can be pushed to a receivable bill to audited, non-historical
 * records that are not yet buy-settled and have a positive buysettleamt.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @description： 外汇期权生成应收单服务插件
 */
public class ForexOption2RecbillConvertPlugin extends AbstractConvertPlugIn {
	
	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		QFilter defQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		defQF.and(new QFilter("isbuysettle", "=", Boolean.FALSE));
		defQF.and(new QFilter("buysettleamt", ">", BigDecimal.ZERO));
		defQF.and(new QFilter("ishis", "=", Boolean.FALSE));
		// The same filter is given both as an expression string and as a QFilter, and a
		// description is shown to the user. A change to the conditions must touch all three.
		e.setCustFilterExpression(defQF.toString());
		e.getCustQFilters().add(defQF);
		e.setCustFilterDesc(ResManager.loadKDString("单据状态=＂已审核＂且期权费结算=＂否＂且结算金额>0", "ForexOption2RecbillConvertPlugin_0",
				"tmc-fca-formplugin", new Object[0]));
	}

}
