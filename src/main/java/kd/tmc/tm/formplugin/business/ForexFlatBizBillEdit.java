/*
 * Drives the edit form of a bill that closes out a spot, forward or swap forex trade, filling in
 * the business date, execution rate, profit-and-loss currency and amount, and date limits. When
 * the form loads, the source entity type picks which product's defaults and control limits apply.
 * When a field changes, the product is read from the trade bill's protect type instead. Defaults
 * always run in the same order: business date, then execution rate, then settle date and currency,
 * then the P&L amount, then base-currency info, because each step reads values set by the one
 * before it.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.ForexHelper;

public class ForexFlatBizBillEdit extends BizBillEdit {
	
	@Override
	public void beforeBindData(EventObject e) {
		// The parent's binding runs first, so that the source fields read below (bizdate_src,
		// exrate_src, date_src, tradebill) already hold values.
		super.beforeBindData(e);
		String srcEntityType = getSrcEntityType();
		if("tm_forex".equals(srcEntityType)){
			init_Forex();
			initControl_Forex();
		}
		if("tm_forex_forward".equals(srcEntityType)){
			init_ForexFwd();
			initControl_ForexFwd();
		}
		
		if("tm_forex_swaps".equals(srcEntityType)){
			init_ForexSwap();
			initControl_ForexSwap();
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		// The trade bill and its protect type are read for every property change, even for
		// properties that the switch ignores.
		String propName = args.getProperty().getName();
		DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill"); // 交易单
		DynamicObject protectType = tradebill.getDynamicObject("protecttype");
		switch (propName) {
		case "execexrate":
		// A new rate or amount recalculates plamt with the formula for the product; forward and
		// swap share one formula.
		case "bizamt1":
			if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))
					||ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))){
				setPlAmt_ForexFwd();
			}
			if(ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))){
				setPlAmt_Forex();
			}
			break;
		case "plamt":
		// The base-currency P&L is derived again whenever the P&L amount or the base rate changes.
		case "baseexrate":
			getModel().setValue("baseplamt", calBaseAmt_PL());
			break;
		case "bizdate":
			// For spot and swap the business-date limits are applied again along with the
			// settle-date minimum. Forward only resets the settle-date minimum, because its
			// business-date limits do not depend on bizdate.
			if(ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))){
				setControl_BizDate_Forex();
				setControl_SettleDate_Forex();
				if (ForexHelper.isAutoSetExchangeRate()) {
					Date opdate = (Date) getModel().getValue("bizdate");
					getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, opdate, tradebill.getDate("settledate"), true));
				}
			}
			if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))){
				setControl_SettleDate_ForexFwd();
				if (ForexHelper.isAutoSetExchangeRate()) {
					Date opdate = (Date) getModel().getValue("bizdate");
					getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, opdate, getDeyDateSrc_ForexFwd(), true));
				}
			}
			
			if(ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))){
				setControl_BizDate_ForexSwap();
				setControl_SettleDate_ForexSwap();
				if (ForexHelper.isAutoSetExchangeRate()) {
					// The tradebill, bizdate and date_src values are read fresh from the model
					// here, unlike in the spot and forward branches, which use locals taken before
					// the switch.
					getModel().setValue("execexrate", 
							BusinessBillHelper.getExRate((DynamicObject) getModel().getValue("tradebill"),
									(Date) getModel().getValue("bizdate"),
									(Date) getModel().getValue("date_src"),
									BusinessBillHelper.isSwapNear((String) getModel().getValue("operate"))));
				}
			}
			// For every product, the settle date follows the new business date. This runs after
			// the branches, so the rate lookups above use the new bizdate.
			getModel().setValue("plsettledate", getModel().getValue("bizdate"));
			break;
		case "bizrecordid":
			// Choosing another business record resets all defaults for that product and then
			// re-applies its date limits.
			if(ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))){
				setDefault_Forex();
				initControl_Forex();
			}
			if(ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))){
				setDefault_ForexSwap();
				initControl_ForexSwap();
			}
			if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))){
				setDefault_ForexFwd();
				initControl_ForexFwd();
			}
			break;
		default:
			break;
		}
	}

	/***************** 远期 start ********************/
	
	private void init_ForexFwd() {
		// Defaults are only written for new bills. Bills that are opened again keep their stored
		// values, though their control limits are still set by the caller.
		if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
			setDefault_ForexFwd();
		}
	}

	private void setDefault_ForexFwd() {
		DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
		Date deydate = getDeyDateSrc_ForexFwd();
		// 默认业务日期，当前日期在[生效日期_src, 交割日期]内，取当前日期
		Date curdate = TcDateUtils.getCurrentDate();
		// For example, with bizdate_src on March 1, a delivery date of June 30 and today on April
		// 15, bizdate becomes April 15. If today is July 1, bizdate is cleared to null, so opdate
		// and plsettledate below are null as well.
		if (isBetween(curdate, (Date) getModel().getValue("bizdate_src"), deydate, false)) {
			getModel().setValue("bizdate", curdate);
		} else {
			getModel().setValue("bizdate", null);
		}
		Date opdate = (Date) getModel().getValue("bizdate");
		if (ForexHelper.isAutoSetExchangeRate()) {
			// The rate is looked up before plamt is computed, so the amount uses the new execution
			// rate and not the one that was there before.
			getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, opdate, getDeyDateSrc_ForexFwd(), true));
		}
		getModel().setValue("plsettledate", opdate);
		//默认结算币，交割方式=差额交割，取结算币种；否则取卖出币种
		if(DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.get("deliveryway"))){
			getModel().setValue("plcurrency", tradebill.get("settlecurrency"));
		}else{
			getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
		}
		setPlAmt_ForexFwd();
		setBaseInfo_PL(tradebill);
	}
	
	private void setPlAmt_Forex() {
		BigDecimal execExrate = (BigDecimal) getModel().getValue("execexrate");
		// Spot compares the execution rate with the original trade's rate (exrate_src) and
		// converts the result into the chosen P&L currency in one call.
		BigDecimal spotExrate = (BigDecimal) getModel().getValue("exrate_src");
		BigDecimal plAmt = calPlAmtWithPlCurrency(execExrate, spotExrate);
		getModel().setValue("plamt", plAmt);
	}
	
	/**
	 * Forward and swap both use this: a raw P&L from the two rates, a sign flip for a swap's far
	 * leg, then an adjustment when the P&L currency differs from the source currency.
	 */
	private void setPlAmt_ForexFwd() {
		BigDecimal execExrate = (BigDecimal) getModel().getValue("execexrate");
		BigDecimal fwdExrate = (BigDecimal) getModel().getValue("exrate_src");
		BigDecimal plAmt = calAmt_PL(execExrate, fwdExrate);
		String operate = (String) getModel().getValue("operate");
		// 掉期操作为远端时取负值
		if (BusinessBillHelper.isSwapFar(operate)) {
			// The sign flips before the currency adjustment, so a raw 200 on a far leg becomes
			// -200 and then goes into the conversion.
			plAmt = plAmt.negate();
		}
		plAmt = dealPlAmt_PlCurrencyNotSrc(plAmt);
		getModel().setValue("plamt", plAmt);
	}


	/***************** 远期 end ********************/

	/***************** 即期 start ********************/

	private void init_Forex() {
		if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
			setDefault_Forex();
		}
	}

	private void setDefault_Forex() {
		DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
		// Spot uses the trade bill's settle date as the upper limit both for the default business
		// date and for the rate lookup.
		Date settledate = tradebill.getDate("settledate");
		// 默认业务日期，当前日期在[生效日期_src, 交割日期]内，取当前日期
		Date curDate = TcDateUtils.getCurrentDate();
		if (isBetween(curDate, (Date) getModel().getValue("bizdate_src"), settledate, false)) {
			getModel().setValue("bizdate", curDate);
		} else {
			getModel().setValue("bizdate", null);
		}
		Date opdate = (Date) getModel().getValue("bizdate");
		if (ForexHelper.isAutoSetExchangeRate()) {
			getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, opdate, tradebill.getDate("settledate"), true));
		}
		
		getModel().setValue("plsettledate", getModel().getValue("bizdate"));
		// Spot always takes the sell currency for P&L, with no check of the delivery way.
		getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
		setPlAmt_Forex();
		setBaseInfo_PL(tradebill);
		
	}
	
	/** 初始化即期 */
	private void initControl_Forex() {
		setControl_BizDate_Forex();
		setControl_SettleDate_Forex();
		initControl_PL();
	}
	
	private void setControl_BizDate_Forex() {
		DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
		Date bizdate = (Date) getModel().getValue("bizdate_src");
		Date settledate = tradebill.getDate("settledate");
		// The minimum and maximum only limit what the date picker offers; they do not change a
		// value that is already stored.
		DateEdit bizdateEdit = getView().getControl("bizdate");
		bizdateEdit.setMinDate(bizdate);
		bizdateEdit.setMaxDate(settledate);
	}
	
	/***************** 即期 end ********************/
	
	/***************** 择期 start ********************/
	
	/** 初始化远期 */
	private void initControl_ForexFwd(){
		setControl_BizDate_ForexFwd();
		setControl_SettleDate_ForexFwd();
		initControl_PL();
	}
	
	/** 业务日期：[生效日期_src, 交割日期] */
	private void setControl_BizDate_ForexFwd() {
		// The upper limit comes from the same delivery date that setDefault_ForexFwd uses to
		// decide whether today is a valid default.
		Date deydate = getDeyDateSrc_ForexFwd();
		DateEdit bizdateEdit = getView().getControl("bizdate");
		bizdateEdit.setMinDate((Date) getModel().getValue("bizdate_src"));
		bizdateEdit.setMaxDate(deydate);
	}
	
	/** 结算日期：最小值=业务日期 */
	private void setControl_SettleDate_ForexFwd() {
		Date bizdate = (Date) getModel().getValue("bizdate");
		DateEdit settledateEdit = getView().getControl("plsettledate");
		// Because this reads bizdate, it has to run after the business date is set or changed; the
		// propertyChanged bizdate branch calls it again each time.
		settledateEdit.setMinDate(bizdate);
	}
	
	/***************** 择期 end ********************/

	/***************** 掉期 start ********************/
	
	private void init_ForexSwap() {
		if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
			setDefault_ForexSwap();
		}
	}

	private void setDefault_ForexSwap() {
		DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
		Date deydate = (Date) getModel().getValue("date_src");
		// 默认业务日期，当前日期在[生效日期_src, 本端交割日期]内，取当前日期
		Date curDate = TcDateUtils.getCurrentDate();
		if (isBetween(curDate, (Date) getModel().getValue("bizdate_src"), deydate, false)) {
			getModel().setValue("bizdate", curDate);
		} else {
			getModel().setValue("bizdate", null);
		}
		
		Date opdate = (Date) getModel().getValue("bizdate");
		// The swap's leg delivery date (date_src) is both the end of the default window's rate
		// period and the date passed to the rate lookup. Only the far leg differs from spot and
		// forward, where the flag is always true.
		Date deliveryDate = (Date) getModel().getValue("date_src");
		String operate = (String) getModel().getValue("operate");
		if (ForexHelper.isAutoSetExchangeRate()) {
			getModel().setValue("execexrate", 
					BusinessBillHelper.getExRate(tradebill, opdate, deliveryDate, BusinessBillHelper.isSwapNear(operate)));
		}	
		getModel().setValue("plsettledate", opdate);
		getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
		// Swaps use the forward P&L routine, so a far-leg operation gets the negated amount.
		setPlAmt_ForexFwd();
		setBaseInfo_PL(tradebill);
	}
	
	/** 初始化掉期 */
	private void initControl_ForexSwap(){
		setControl_BizDate_ForexSwap();
		setControl_SettleDate_ForexSwap();
		initControl_PL();
	}
	
	/** 业务日期：最小值=近端生效日期  最大值=交割日期 */
	private void setControl_BizDate_ForexSwap() {
		DateEdit dateEdit = getView().getControl("bizdate");
		Date bizdate = (Date) getModel().getValue("bizdate_src");
		// Swap business dates are capped at the leg's own delivery date, not at the trade bill's
		// settle date that spot uses.
		Date deydate = (Date) getModel().getValue("date_src");
		dateEdit.setMinDate(bizdate);
		dateEdit.setMaxDate(deydate);
	}
	
	/** 即期结算日期：最小值=业务日期 */
	private void setControl_SettleDate_Forex() {
		DateEdit dateEdit = getView().getControl("plsettledate");
		Date bizdate = (Date) getModel().getValue("bizdate");
		// A null bizdate, which happens when today falls outside the default window, is passed
		// straight to the control as the minimum.
		dateEdit.setMinDate(bizdate);
	}
	
	/** 掉期结算日期：最小值=业务日期 */
	private void setControl_SettleDate_ForexSwap() {
		DateEdit dateEdit = getView().getControl("plsettledate");
		Date bizdate = (Date) getModel().getValue("bizdate");
		// This matches the spot and forward versions: the settle date may not come before the
		// business date.
		dateEdit.setMinDate(bizdate);
	}
	
	/***************** 掉期 end ********************/
}
