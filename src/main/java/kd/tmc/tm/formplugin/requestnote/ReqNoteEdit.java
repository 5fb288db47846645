/*
 * Controls the foreign-exchange request note bill. After data binding, and whenever applydate
 * changes, it sets the earliest selectable invaliddate to the day after applydate, or to a fixed
 * early floor date when applydate is empty. It also clears invaliddate if that date no longer
 * falls after applydate. On save or submit of a tm_reqnote bill, it keeps only the entry that
 * matches the product-type number and deletes the other three of spotinfo, forwardinfo, swapsinfo
 * and optionsinfo. Changing producttype drops limtno when that limit does not allow the chosen
 * type.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ReqNoteEnum;

/**
 * @Description: 本外币兑换申请单控制逻辑
 */
public class ReqNoteEdit extends AbstractBillPlugIn {
	//绑定数据之后
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after super.afterBindData, so the model already holds the loaded applydate when the
		// minimum is set.
		setMinDate_invalidDate();
	}
	//设置失效日期控件的最小日期
	private void setMinDate_invalidDate() {
		Date applyDate = (Date)getModel().getValue("applydate");
		DateEdit invalidDateEdit = this.getView().getControl("invaliddate");
		// The control may be absent on this view; in that case nothing is set.
		if (invalidDateEdit != null) {
			invalidDateEdit.setMinDate(applyDate != null ? DateUtils.getNextDay(applyDate,1) : DateUtils.stringToDate("1900-01-01", "yyyy-MM-dd"));
		}
	}
	//保存或提交时,清空与产品类型无关的子实体请求信息
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The event source is cast to AbstractOperate only to read the operation key; other
		// operations fall through untouched.
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// The entity-name check limits clearing to tm_reqnote bills. Any other entity type
		// reaching this plugin keeps all four entries, as does a bill with no producttype.
		if (("save".equals(operateKey) || "submit".equals(operateKey))
				&& getModel().getValue("producttype") != null
				&& "tm_reqnote".equals(this.getModel().getDataEntity().getDataEntityType().getName())) {
			//获取产品类型
			DynamicObject productType = (DynamicObject) getModel().getValue("producttype");
			//即期:清除远期、掉期、期权实体信息
			if (ReqNoteEnum.FOREXSPOT.getNumber().equals(productType.getString("number"))) {

				// The four checks are independent. A product number that matches none of the enum
				// numbers deletes nothing.
				getModel().deleteEntryData("forwardinfo");
				getModel().deleteEntryData("swapsinfo");
				getModel().deleteEntryData("optionsinfo");
			}
			//远期:清除即期、掉期、期权实体信息
			if (ReqNoteEnum.FOREXFORWARD.getNumber().equals(productType.getString("number"))) {

				getModel().deleteEntryData("spotinfo");
				getModel().deleteEntryData("swapsinfo");
				getModel().deleteEntryData("optionsinfo");
			}
			//掉期:清除即期、远期、期权实体信息
			if (ReqNoteEnum.FOREXSWAPS.getNumber().equals(productType.getString("number"))) {

				getModel().deleteEntryData("spotinfo");
				getModel().deleteEntryData("forwardinfo");
				getModel().deleteEntryData("optionsinfo");
			}
			//期权:清除即期、远期、掉期实体信息
			if (ReqNoteEnum.FOREXOPTION.getNumber().equals(productType.getString("number"))) {

				getModel().deleteEntryData("spotinfo");
				getModel().deleteEntryData("forwardinfo");
				getModel().deleteEntryData("swapsinfo");
			}
		}
	}
	//字段值改变时
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		
		if ("producttype".equals(name)) {
			// Only producttype triggers the limit check here; a change to limtno itself is not
			// validated.
			clearReqLimit();
		}
		
		if ("applydate".equals(name)) {
			Date applyDate = (Date)getModel().getValue("applydate");
			Date invalidDate = (Date)getModel().getValue("invaliddate");
			// The comparison is inclusive, so an invaliddate equal to applydate is also cleared.
			// This keeps invaliddate strictly later, matching the next-day minimum set below.
			if(applyDate != null && invalidDate != null && applyDate.compareTo(invalidDate) >= 0) {
				
				getModel().setValue("invaliddate", null);
			}
			// 设置失效日期控件的最小日期
			setMinDate_invalidDate();
		}
			
	}
	/**
	 * 代客额度信息中产品类型限定如果不包含所选产品类型，需要清空代客额度信息字段
	 */
	private void clearReqLimit() {
		DynamicObject productType = (DynamicObject) this.getModel().getValue("producttype");
		DynamicObject limit = (DynamicObject) this.getModel().getValue("limtno");
		
		// If either productType or limit is empty there is nothing to compare, and limtno is left
		// as is.
		if (!EmptyUtil.isAnyoneEmpty(productType, limit)) {
			DynamicObjectCollection limitProductTypes = limit.getDynamicObjectCollection("producttype");
			// The limit's producttype field is a multi-select collection. Each row's fbasedataid
			// points to the allowed product type, whose id is collected.
			List<Long> limitProductTypeIds = limitProductTypes.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
			if (!limitProductTypeIds.contains(productType.getLong("id"))) {
				// The field is cleared without raising a property-changed event, so clearing
				// limtno does not re-enter propertyChanged.
				TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"limtno"});
			}
		}
	}
}
