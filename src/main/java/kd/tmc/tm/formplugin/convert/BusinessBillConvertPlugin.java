/*
 * Checks and fills the target of a push from a trade to a lifecycle application bill. Before rows
 * are built, each selected source key is loaded as a tm_lifecycle_apply bill. Its selected card
 * row is compared with the stored tm_bizrecord, and a business exception is thrown if the rate or
 * dates differ. After field mapping, the target is adjusted in a fixed order: swap operate suffix,
 * remaining amounts, base currency, voucher profit and loss, confirm status and amount precision.
 * Later steps read the operate value and base currency set by earlier ones, so the order must be
 * kept.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * 交易单 -> 生命周期申请单转换插件
 *
 */
public class BusinessBillConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		// Every selected row is validated. The first mismatch throws and stops the whole
		// conversion, so no row is built.
		super.beforeBuildRowCondition(e);
		List<ListSelectedRow> selectedRows = e.getSelectedRows();
		for(ListSelectedRow selectedRow:selectedRows){
			Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
			validate(primaryKeyValue);
		}
	}
	
	/**
	 * Finds the entry row whose lifecyclecardid equals the bill's currentselectedcardid and checks
	 * it against the stored tm_bizrecord. If no row matches, nothing is checked and the method
	 * returns normally.
	 */
	private void validate(Object primaryKeyValue) {
		DynamicObject bill = BusinessDataServiceHelper
				.loadSingle(primaryKeyValue, "tm_lifecycle_apply");
		long selectedBizRecordId = bill.getLong("currentselectedcardid");
		DynamicObjectCollection entryRows = bill.getDynamicObjectCollection("entryentity");
		for(DynamicObject row:entryRows){
			long bizRecordId = row.getLong("lifecyclecardid");
			if(selectedBizRecordId == bizRecordId){
				DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord",
						"id,bizdate,enddate,exrate", new QFilter("id", "=", bizRecordId).toArray());
				if (bizRecord == null) {
					showException(row.getString("cardtitle"));
				}
				BigDecimal exRate = bizRecord.getBigDecimal("exrate");
				BigDecimal rowRate = row.getBigDecimal("rate");
				// A null rate on either side skips the rate check instead of failing; only two
				// present, unequal values throw. compareTo is used, so 1.50 and 1.5 count as
				// equal.
				if (exRate != null && rowRate!=null && exRate.compareTo(rowRate) != 0) {
					String bizRecordType = row.getString("cardtitle");
					showException(bizRecordType);
				}
				
				Date bizDate = bizRecord.getDate("bizdate");
				Date endDate = bizRecord.getDate("enddate");
				Date deliveryDate = row.getDate("deliverydate");
				Date deliveryDateStart = row.getDate("exdaterange_startdate");
				Date deliveryDateEnd = row.getDate("exdaterange_enddate");
				// Without an end date, the record's bizdate is compared with deliverydate. With
				// one, the record's start and end must both match exdaterange_startdate and
				// exdaterange_enddate. Any null among the compared dates skips the check.
				if(endDate == null){
					if(bizDate != null && deliveryDate != null && bizDate.compareTo(deliveryDate)!= 0){
						String bizRecordType = row.getString("cardtitle");
						showException(bizRecordType);
					}
				}else{
					if(bizDate != null && endDate!=null && deliveryDateStart!=null && deliveryDateEnd!=null 
							&& (bizDate.compareTo(deliveryDateStart)!= 0 || endDate.compareTo(deliveryDateEnd)!= 0)){
						String bizRecordType = row.getString("cardtitle");
						showException(bizRecordType);
					}
				}
				
				// Only the first matching row is checked.
				break;
			}
		}
	}
	
	/**
	 * Always throws. The cardtitle picks the message: defer, early, or a general one for any other
	 * value, including null.
	 */
	private void showException(String bizRecordType){
		if ("defer".equals(bizRecordType)) {
			throw new KDBizException(ResManager.loadKDString("选择的展期单已发生变更，请重新编辑生命周期申请单。", "BusinessBillConvertPlugin3", "tmc-tm-formplugin",
					new Object[0]));
		}else if("early".equals(bizRecordType)){
			throw new KDBizException(ResManager.loadKDString("选择的提前单已发生变更，请重新编辑生命周期申请单。", "BusinessBillConvertPlugin4", "tmc-tm-formplugin",
					new Object[0]));
		}else {
			throw new KDBizException(ResManager.loadKDString("该交易单已发生变更，请重新编辑生命周期申请单。", "BusinessBillConvertPlugin2", "tmc-tm-formplugin",
					new Object[0]));
		}
	}
	
	/**
	 * Adjusts every target entity of the main type, one per pushed application bill.
	 */
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		for (ExtendedDataEntity target : e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName())) {
			DynamicObject dataEntity = target.getDataEntity();
		
			dataEntity.getDynamicObject("org");
			//如果是外汇掉期，需要按掉期方向转换一下交易子类型
			if (ProductTypeEnum.FOREXSWAPS.getValue().equals(dataEntity.getDynamicObject("protecttype").getString("number"))) {
				// This runs before anything reads operate, because isShowVoucherPlPanel and
				// setVoucherPl test the suffixed value.
				convertOperateValForSwaps(dataEntity);
			}
			dataEntity.set("plcurrency", ForexHelper.getDefaultPlCurrency(dataEntity));
			// The existence check comes first, so a deleted record yields the change message before
			// loadSingle is asked for it.
			if(!QueryServiceHelper.exists("tm_bizrecord", dataEntity.get("bizrecordid"))){
				throw new KDBizException(ResManager.loadKDString("该交易单已发生变更，请重新编辑生命周期申请单。", "BusinessBillConvertPlugin2", "tmc-tm-formplugin",
						new Object[0]));
			}
			DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle(dataEntity.get("bizrecordid"), "tm_bizrecord", "bizdate,enddate,exrate,restamt,swapdir,desc");
			// The requested bizamt1 may equal the record's undelivered restamt but may not exceed it.
			if (dataEntity.getBigDecimal("bizamt1").compareTo(bizRecord.getBigDecimal("restamt")) > 0) {
				throw new KDBizException(ResManager.loadKDString("该交易单对应的生命周期选择框下的未交割金额小于申请的金额，请重新选择数据。", "BusinessBillConvertPlugin1", "tmc-tm-formplugin",
						new Object[0]));
			}
			// Example: restamt 1000 and bizamt1 400 give restamt1 600.
			dataEntity.set("restamt1", bizRecord.getBigDecimal("restamt").subtract(dataEntity.getBigDecimal("bizamt1")));
		
			//按比例计算存续单剩余交易额2的值
			BigDecimal product = dataEntity.getBigDecimal("restamt1").multiply(dataEntity.getBigDecimal("bizamt2"));
			// restamt2 keeps the bizamt2 to bizamt1 ratio. With restamt1 600, bizamt2 2800 and bizamt1
			// 400, 600 × 2800 / 400 = 4200, kept to 10 decimals with half-up rounding.
			BigDecimal restAmt2 = product.divide(dataEntity.getBigDecimal("bizamt1"), 10, RoundingMode.HALF_UP);
			dataEntity.set("restamt2", restAmt2);
		
			// 赋其他字段的值
			BusinessBillHelper.buildOtherForPush(dataEntity);
		
			// 设置本位币信息
			DynamicObject tradeBill = dataEntity.getDynamicObject("tradebill");
			// The accounting info is looked up by the trade bill's org, not by the target's org.
			Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradeBill.getDynamicObject("org").getLong("id"));
			 Long localCurrencyId = result.get("baseCurrencyID");
			 // A missing baseCurrencyID stops the push, since the voucher step compares currency ids
			 // against it.
			 if(EmptyUtil.isEmpty(localCurrencyId)){
		            throw new KDBizException(ResManager.loadKDString("请设置当前交易主体的核算组织本位币。","BizBillEdit_2", "tmc-tm-formplugin", new Object[0]));
		        }
	        // The currency is read through a cache and stored as basecurrency before dealVoucherPl,
	        // which uses its id.
	        DynamicObject localCurrency = TmcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
	        //设置本位币
	        dataEntity.set("basecurrency", localCurrency);
	        //处理凭证盈亏 
	        dealVoucherPl(dataEntity, tradeBill, localCurrency);

        
        
	        // 默认处理盈亏状态
	        if (BusinessBillHelper.cannotPlConfirm(dataEntity)) {
	            dataEntity.set("isplconfirm", false);
	            dataEntity.set("plconfirmstatus", PlConfirmStatusEnum.None.getValue());
			} else {
	            Boolean isPlConfirm = dataEntity.getBoolean("isplconfirm");
	            dataEntity.set("plconfirmstatus", isPlConfirm ? PlConfirmStatusEnum.Confirmed.getValue() : PlConfirmStatusEnum.ToBeConfirmed.getValue());
	        }

	 		// 处理盈亏金额精度
	        if (EmptyUtil.isNoEmpty(dataEntity.get("plamt")) && EmptyUtil.isNoEmpty(dataEntity.get("plcurrency"))) {
	             BigDecimal plAmt = dataEntity.getBigDecimal("plamt");
	             int amtPrecision = dataEntity.getDynamicObject("plcurrency").getInt("amtprecision");
	             BigDecimal amt = plAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
	             dataEntity.set("plamt", amt);
	        }
		}
	}

	/**
	 * 处理凭证盈亏
	 * @param dataEntity
	 * @param tradeBill
	 * @param localCurrency
	 */
    protected void dealVoucherPl(DynamicObject dataEntity, DynamicObject tradeBill, DynamicObject localCurrency) {
    	// The price rule is only queried when the panel is shown, so a trade bill without a price
    	// rule fails only for qualifying operations.
    	if(isShowVoucherPlPanel(dataEntity, tradeBill, localCurrency.getLong("id"))) {
    		// 查询行情规则
    		DynamicObject priceRule = queryPriceRule(tradeBill);
        	dataEntity.set("show_voucher_pl_panel", Boolean.TRUE);
           
            // 设置凭证盈亏的汇率、折算金额等
            setVoucherPl(dataEntity, tradeBill, priceRule, localCurrency);
        }
    }
    
    /**
	 * 查询行情规则参数
	 * @param tradebill
	 * @return
	 */
    protected DynamicObject queryPriceRule(DynamicObject tradebill) {
    	// A missing price rule is reported with the trade bill number before any query is run.
    	if(tradebill.getDynamicObject("pricerule") == null) {
    		throw new KDBizException(TeBizResource.priceRuleNotSet(tradebill.getString("billno")));
    	}
    	// Returns the rule's quote source id and issue time; setVoucherPl reads forexquote.id from
    	// the result.
    	return QueryServiceHelper.queryOne("md_pricerule", "forexquote.id,forexquote.issuetime",
    			new QFilter[] {new QFilter("id", "=", tradebill.getDynamicObject("pricerule").getLong("id"))});
    }

    /**
     * 当前交易货币、折算货币都不为本位币 
     * 	交叉货币显示 ；
     *  交割方式=到期交割   显示
     *  操作类型=（到期交割、本金交割、行权）	显示
     */
    protected boolean isShowVoucherPlPanel(DynamicObject dataEntity, DynamicObject tradeBill, Long localCurrencyId) {
    	DynamicObject buyCurrency = tradeBill.getDynamicObject("currency");
    	DynamicObject sellCurrency = tradeBill.getDynamicObject("sellcurrency");
    	// Without both currencies the panel is never shown.
    	if(EmptyUtil.isAnyoneEmpty(buyCurrency,sellCurrency)) {
    		return false;		
    	}
    	long buyCurrencyId = buyCurrency.getLong("id");
    	long sellCurrencyId = sellCurrency.getLong("id");
    	String op = dataEntity.getString("operate");
        // True only when neither currency is the base currency, the trade's delivery way is
        // deliverable, and operate is an expiry, exercise or principal delivery value. The swap
        // forms with _n and _f also count.
        return buyCurrencyId != localCurrencyId && sellCurrencyId != localCurrencyId 
        		// 交割方式为到期交割
        		&& (DeliveryWayEnum.deliverable.getValue().equals(tradeBill.getString("deliveryway"))
        		// 操作类型为（到期交割、本金交割、行权）
        		&& (BizOperateEnum.expiredey.getValue().equals(op) || BizOperateEnum.expiredey_n.getValue().equals(op) 
        				|| BizOperateEnum.expiredey_f.getValue().equals(op)
        				|| BizOperateEnum.exercise.getValue().equals(op)
        				|| BizOperateEnum.bdelivery.getValue().equals(op) || BizOperateEnum.bdelivery_n.getValue().equals(op) || BizOperateEnum.bdelivery_f.getValue().equals(op)));
        		
    }

    /**
	 * 设置凭证盈亏的汇率、折算金额等 (以买入（现汇）+卖出（远期）为例)
	 * @param dataEntity	生命周期申请单
	 * @param tradeBill		交易单
	 * @param priceRule		行情规则
	 * @param localCurrency	本位币
	 */
    private void setVoucherPl(DynamicObject dataEntity, DynamicObject tradeBill,DynamicObject priceRule, DynamicObject localCurrency) {
        
    	// A flag of true means the lifecycle buy side is the trade's currency with bizamt1. A flag
    	// of false swaps amounts and currencies between the two sides.
    	String op = dataEntity.getString("operate");
        boolean flag = true;
    	//看涨看跌期权，单独处理买卖方向，其他的按操作类型和交易方向判断
    	String tradeType = tradeBill.getString("tradetype");
        String dir = tradeBill.getString("tradedirect");
        DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
        String protectId = protectType.getString("id");
        // For options, a sold call or a bought put counts as a sell. Other products are decided by
        // the operate suffix and the trade direction.
        if(ProductTypeEnum.FOREXOPTION.getId().equals(protectId)) {
            if ((OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(dir)) 
            		|| (OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(dir))) {
                flag = false;
            }
        }else {
        	// Without "_f" in operate, a sell direction flips the sides. With "_f" after the first
        	// character, a buy direction flips them, so the far leg is read opposite to the trade
        	// direction.
        	if((op.indexOf("_f")<0 && "sell".equals(dir)) || (op.indexOf("_f")>0 && "buy".equals(dir))){
                flag = false;
        	}
        }
        // 下面以现汇买入为基础
        DynamicObject buyCurrency;
        DynamicObject sellCurrency;
        BigDecimal buyAmt;
        BigDecimal sellAmt;
        //如果不是买入,那生命周期买入就是原交易子类型的卖出
        if(flag) {
			buyAmt = dataEntity.getBigDecimal("bizamt1");
			sellAmt = dataEntity.getBigDecimal("bizamt2");
			buyCurrency = tradeBill.getDynamicObject("currency");
			sellCurrency = tradeBill.getDynamicObject("sellcurrency");
        } else {
        	// 否则本次操作是卖出（现汇），需要反过来处理币种
        	buyAmt = dataEntity.getBigDecimal("bizamt2");
			sellAmt = dataEntity.getBigDecimal("bizamt1");
			buyCurrency = tradeBill.getDynamicObject("sellcurrency");
			sellCurrency = tradeBill.getDynamicObject("currency");
        }
		//调整交易金额精度与币种一致
		int buyAmtPrecision = buyCurrency.getInt("amtprecision");
		// Amounts are rounded half-up to each currency's precision before conversion, so the
		// converted values follow the stored amounts.
		buyAmt = buyAmt.setScale(buyAmtPrecision, BigDecimal.ROUND_HALF_UP);
		int sellAmtPrecision = sellCurrency.getInt("amtprecision");
		sellAmt = sellAmt.setScale(sellAmtPrecision, BigDecimal.ROUND_HALF_UP);
		
		String buyCurrencyNumber = buyCurrency.getString("number");
		String sellCurrencyNumber = sellCurrency.getString("number");
		Date bizDate = dataEntity.getDate("bizdate");
		// 查询行情汇率
		ForexQuoteInfo buyCurFqInfo = ForexHelper.queryFQAndSupportSecondDev(
				priceRule.getLong("forexquote.id"), buyCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
		String buyCurFxQuote = buyCurFqInfo.getFxquote();
		BigDecimal buyExRate,buyExAmt;
		// 货币对方向，和交易一致 
		if( buyCurrencyNumber.equals(buyCurFxQuote.split("/")[0])) {
			buyExRate = buyCurFqInfo.getBuyPrice();
			buyExAmt = buyAmt.multiply(buyExRate);
		} else {
			buyExRate = buyCurFqInfo.getSellPrice();
			buyExAmt = EmptyUtil.isEmpty(buyExRate) ? BigDecimal.ZERO : buyAmt.divide(buyExRate, 10, RoundingMode.HALF_UP);
		}
		
		ForexQuoteInfo sellCurFqInfo = ForexHelper.queryFQAndSupportSecondDev(
				priceRule.getLong("forexquote.id"), sellCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
		String sellCurFxQuote = sellCurFqInfo.getFxquote();
		BigDecimal sellExRate,sellExAmt;
		// 币对方向，和交易一致
		if( sellCurrencyNumber.equals(sellCurFxQuote.split("/")[0])) {
			// 卖出测算时特殊处理，同样采用买入价计算
			sellExRate = sellCurFqInfo.getBuyPrice();
			sellExAmt = sellAmt.multiply(sellExRate);
		} else {
			sellExRate = sellCurFqInfo.getSellPrice();
			sellExAmt = EmptyUtil.isEmpty(sellExRate) ? BigDecimal.ZERO : sellAmt.divide(sellExRate, 10, RoundingMode.HALF_UP);
		}
		
		
		dataEntity.set("buy_local_fq", buyCurFxQuote);
		dataEntity.set("buy_local_exrate", buyExRate);
		dataEntity.set("sell_local_fq", sellCurFxQuote);
		dataEntity.set("sell_local_exrate", sellExRate);
		// voucher_pl is the base-currency value bought minus the value sold. For example, 700 −
		// 690 = 10, so a positive result means the bought side converts to more.
		dataEntity.set("voucher_pl", buyExAmt.subtract(sellExAmt));
    }
    
    /**
     * 外汇掉期的生命周期，需要按掉期方向转换一下交易子类型：近端改为_n后缀，远端改为_f后缀
     */
    private void convertOperateValForSwaps(DynamicObject dataEntity){
    	// Only operate values for expiry, principal delivery, defer, flat and maudate get a
    	// suffix. Other values, and any swapdir other than spot or fwd, leave operate unchanged.
    	String operate = dataEntity.getString("operate");
    	//外汇掉期,按近期
    	if ("spot".equals(dataEntity.get("swapdir"))) {
    		if (BizOperateEnum.expiredey.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.expiredey_n.getValue());
    		} else if (BizOperateEnum.bdelivery.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.bdelivery_n.getValue());
    		} else if (BizOperateEnum.defer.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.defer_n.getValue());
    		} else if (BizOperateEnum.flat.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.flat_n.getValue());
    		} else if (BizOperateEnum.maudate.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.maudate_n.getValue());
    		}
    	}
    	//外汇掉期,按远期,直接改后缀为_f
    	else if ("fwd".equals(dataEntity.get("swapdir"))) {
    		if (BizOperateEnum.expiredey.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.expiredey_f.getValue());
    		} else if (BizOperateEnum.bdelivery.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.bdelivery_f.getValue());
    		} else if (BizOperateEnum.defer.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.defer_f.getValue());
    		} else if (BizOperateEnum.flat.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.flat_f.getValue());
    		} else if (BizOperateEnum.maudate.getValue().equals(operate)) {
    			dataEntity.set("operate", BizOperateEnum.maudate_f.getValue());
    		}
    	}
    }
}
