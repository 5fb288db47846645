/*
 * Turns request-note entries into forex trade bills during a push. When the option variables carry
 * a JSON push parameter, the source query is narrowed to the chosen entry rows. Each loaded row's
 * remaining-amount field is then overwritten with the amount requested for that row, so field
 * mapping works from the pushed amount. After mapping, each target bill gets its number cleared, a
 * buy/sell direction, business remaining amounts copied from the trade amount and product-specific
 * settlement dates. A shared helper then fills the rest.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tbo.common.constant.ParamKeyConst;
import kd.tmc.tm.common.entity.ReqNote2ForexPushParam;
import kd.tmc.tm.common.helper.ReqNoteHelper;

public class ReqNote2ForexConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
		super.beforeGetSourceData(e);
		// 没有下推参数时不做处理
		if(!getOption().getVariables().containsKey(ParamKeyConst.REQ_NOTE_PUSH_PARAM)){
			// Without the parameter the framework's own filters are left unchanged.
			return;
		}
		String pushParamStr = (String) getOption().getVariables().get(ParamKeyConst.REQ_NOTE_PUSH_PARAM);
		// The parameter is parsed again in each hook because nothing is kept between the before-
		// and after-source-data calls.
		ReqNote2ForexPushParam pushParam = SerializationUtils.fromJsonString(pushParamStr, ReqNote2ForexPushParam.class);
		pushParam.validate();
		
		String productTypeId = pushParam.getProductTypeId();
		// The entry collection name depends on the product type, so the filter path is built as
		// the entry name plus '.id'. Only the entry rows listed in the push parameter are loaded.
		String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
		// 补充过滤条件：申请单分录id过滤
		e.getQFilters().add(new QFilter(entryEntityProp+".id", "in", pushParam.getRowIdSet()));
	}
	
	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		super.afterGetSourceData(e);
		// 没有下推参数时不做处理
		if(!getOption().getVariables().containsKey(ParamKeyConst.REQ_NOTE_PUSH_PARAM)){
			return;
		}
		String pushParamStr = (String) getOption().getVariables().get(ParamKeyConst.REQ_NOTE_PUSH_PARAM);
		ReqNote2ForexPushParam pushParam = SerializationUtils.fromJsonString(pushParamStr, ReqNote2ForexPushParam.class);
		pushParam.validate();
		
		String productTypeId = pushParam.getProductTypeId();
		String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
		String entryEntityIdProp = entryEntityProp+".id";
		
		Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		for(DynamicObject sourceRow : e.getSourceRows()) {
			// If the entry id field is not among the loaded field properties, the row keeps its
			// loaded values.
			if(!fldProperties.containsKey(entryEntityIdProp)) {
				continue;
			}
			DynamicProperty property = fldProperties.get(entryEntityIdProp);
			if(!sourceRow.containsProperty(property.getName())) {
				continue;
			}
			Long rowId = sourceRow.getLong(property.getName());
			// Membership is tested against the direction map, while the amount is read from the
			// amount map; both are keyed by entry id.
			if(!pushParam.getRowId2dirMap().containsKey(rowId)) {
				continue;
			}
			// For example, entry 101 pushed with 5000 while 8000 remains: the row's remaining
			// amount becomes 5000, so any field mapped from it carries 5000.
			BigDecimal amount = pushParam.getRowId2AmountMap().get(rowId);
			// 用下推金额更新源单的剩余金额
			sourceRow.set(fldProperties.get(ReqNoteHelper.restAmtProp(productTypeId)).getName(), amount);
		}
	}

	/**
	 * 字段映射后对目标单进行赋值
	 */
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		String tgtEntityName = getTgtMainType().getName();
		// Each target bill holds its source rows under 'ConvertSource'. Only the first of those
		// rows is read below.
		ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtEntityName);

		for (ExtendedDataEntity dataEntity : billDataEntities) {
			DynamicObject tarBill = dataEntity.getDataEntity();
			// 单据编号清空
			tarBill.set("billno", null);
			List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
			// 产品类型
			String producttype = tarBill.getString("source");
			// Combined notes prefix the source value, so 'combreqnote_swapsinfo' becomes
			// 'swapsinfo' and uses the same branches as a single note.
			if(producttype.contains("combreqnote_")) {
				producttype = producttype.replace("combreqnote_", "");
			}
			// 期权不设置交易方向
			if(!"optionsinfo".equals(producttype)) {
				// Options keep whatever direction field mapping produced.
				setTradeDir(e, tarBill, srcRows, producttype);
			}
			
			// 定价规则
			Long pricerule = (Long) e.getFldProperties().get("pricerule").getValue(srcRows.get(0));
			// 业务剩余金额取交易金额
			dataEntity.setValue("bizrestamt", dataEntity.getValue("amount"));
			
			if("swapsinfo".equals(producttype)){ // 互换
				// 远端业务结余
				dataEntity.setValue("farbizrestamt", dataEntity.getValue("amount"));
				// For a swap, the far settle date is the settle date of the next entry in the same
				// note. The note is reloaded with only seq and settle date for this.
				long srcId = (long) e.getFldProperties().get("id").getValue(srcRows.get(0));
				int seq = (int) e.getFldProperties().get("swapsinfo.seq").getValue(srcRows.get(0));
				// 取申请单中下一行的起息日作为远端起息日
				DynamicObject note = TmcDataServiceHelper.loadSingle(srcId, this.getSrcMainType().getName(), "id,swapsinfo.seq,swapsinfo.swsettledate");
				DynamicObjectCollection rows = note.getDynamicObjectCollection("swapsinfo");
				for(DynamicObject row : rows) {
					long farseq = row.getLong("seq");
					// For example, a pushed entry with seq 2 takes its far date from the row with
					// seq 3. With no such row, settledate_far stays unset.
					if(farseq==(seq+1)) {
						tarBill.set("settledate_far", row.getDate("swsettledate"));
					}
				}
			}else if ("forwardinfo".equals(producttype)) { // 远期
				Date deldate = (Date)e.getFldProperties().get("deliverydate").getValue(srcRows.get(0));
				Date delstdate = (Date)e.getFldProperties().get("deliverystartdate").getValue(srcRows.get(0));
				Date delenddate = (Date)e.getFldProperties().get("deliveryenddate").getValue(srcRows.get(0));
				// An optional-delivery forward maps its delivery window to start/end settle dates.
				// Otherwise its single delivery date becomes the settle date.
				boolean isop = (boolean)e.getFldProperties().get("isoptionaltraction").getValue(srcRows.get(0));
				if(isop) {
					tarBill.set("settledate_start", delstdate);
					tarBill.set("settledate_end", delenddate);
				}else {
					tarBill.set("settledate", deldate);
				}
			}
			
			// Runs after the dates and remaining amounts are set, with the price rule read from
			// the first source row.
			ReqNoteHelper.buildOtherForPush(tarBill, pricerule, srcRows, e);
		}
	}
	
	
	/**
	 * The source's buy-in currency number is compared with the left side of the target pair. For
	 * pair 'USD/CNY', buy-in 'USD' gives buy; 'CNY' or any other currency gives sell.
	 */
	private void setTradeDir(AfterFieldMappingEventArgs e, DynamicObject tarBill, List<DynamicObject> srcRows, String producttype) {
		String currMetaDataName = getCurrMetaDataName(producttype);
		// 交易币种
		String currinno = (String)e.getFldProperties().get(currMetaDataName).getValue(srcRows.get(0));
		String pair = tarBill.getString("pair");
		String[] split = pair.split("/");
		if(split[0].equals(currinno)) {
			tarBill.set("tradedirect", "buy");
		}else {
			tarBill.set("tradedirect", "sell");
		}
	}
	
	/**
	 * Maps a product key to the source field path of its buy-in currency number. An unknown key
	 * throws a KDBizException naming it.
	 */
	private String getCurrMetaDataName(String producttype) {
		if ("forwardinfo".equals(producttype)) { // 远期
			return "currencytypein.number";
		}else if("spotinfo".equals(producttype)){ // 即期
			return "spotcurrencytypein.number";
		}else if("swapsinfo".equals(producttype)){ // 互换
			return "currin.number";
		}else if("optionsinfo".equals(producttype)){ //期权
			return "opcurrin.number";
		}
		throw new KDBizException(ResManager.loadKDString("下推申请单来源%s不正确。", "ReqNote2ForexConvertPlugin_0", "tmc-tm-formplugin", new Object[]{producttype}));
	}
}
