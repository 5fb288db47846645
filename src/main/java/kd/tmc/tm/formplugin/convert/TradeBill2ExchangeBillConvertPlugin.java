/*
 * Fills exchange-bill fields after field mapping when a trade bill is pushed. Only interest rate
 * swap sources get values here; other sources keep their mapped values. The swap source is
 * reloaded, and the business type and rates are chosen by which leg's currency equals the base
 * currency, before each side's quotation direction is set. Local amounts follow from amount, rate
 * and quotation, then gain or loss from the two local amounts. The order matters: local amounts
 * need the quotations and rates, and gain/loss needs both local amounts.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易单据下推的转换插件
 */
public class TradeBill2ExchangeBillConvertPlugin extends AbstractConvertPlugIn{

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		String tgtEntityName = getTgtMainType().getName();
		
		ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtEntityName);
		for (ExtendedDataEntity dataEntity : billDataEntities) {
			DynamicObject tarBill = dataEntity.getDataEntity();
			List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource"); 
			// Only the first source row is used for each target bill.
			DynamicObject sourceBill = srcRows.get(0);
			
			setTarBillData(tarBill,sourceBill);
		}
	}
	
	/**
	 * 设置单据字段值
	 */
	private void setTarBillData(DynamicObject tarBill,DynamicObject srcBill) {
		String name = getSrcMainType().getName(); 
		if("tm_rateswap".equals(name)) { //利率互换
			setTarBillData_rateSwap(tarBill,srcBill); 
		}
	}
	
	/**
	 * 利率互换赋值
	 */
	private void setTarBillData_rateSwap(DynamicObject tarBill,DynamicObject sourceBill) { 
		// Reloaded by id with just the currency, rate and quote fields the swap logic reads.
		DynamicObject srcBill = TmcDataServiceHelper.loadSingle(sourceBill.get("id"), getSrcMainType().getName(), "rateswaptype,initpriextype,pricerule,currency,reccurrency,basecurrency,fxquote,reclocalexrate,paylocalexrate,spotrate,reclocalfq,paylocalfq,voucherpl,plamt");
		DynamicObject currency = srcBill.getDynamicObject("currency"); //交易币种
		DynamicObject reccurrency = srcBill.getDynamicObject("reccurrency"); //交易币种(收)
		DynamicObject basecurrency = srcBill.getDynamicObject("basecurrency"); //本币币种
		
		// When the pay currency is the base, it becomes a settlement bill. For example, base CNY,
		// currency CNY, reccurrency USD and spot 7.1 give buying rate 1 and selling rate 7.1, with
		// the buy side quoted direct.
		if(currency.getLong("id")==basecurrency.getLong("id")){ //交易币种为本币
			tarBill.set("biztype", "exchangesettlementbill"); //业务类型
			tarBill.set("buyingexchangerate", BigDecimal.ONE);
			tarBill.set("sellingexchangerate", srcBill.getBigDecimal("spotrate"));
			setTarBillQuotation_rateSwap(tarBill,srcBill,true,currency,"fxquote","quotation");
			setTarBillQuotation_rateSwap(tarBill,srcBill,false,reccurrency,"fxquote","salequotation");
		} else if (reccurrency.getLong("id") == basecurrency.getLong("id")) { //交易币种(收)为本币
			tarBill.set("biztype", "exchangpayebill");
			tarBill.set("buyingexchangerate", srcBill.getBigDecimal("spotrate"));
			tarBill.set("sellingexchangerate", BigDecimal.ONE);
			setTarBillQuotation_rateSwap(tarBill,srcBill,false,currency,"fxquote","quotation");
			setTarBillQuotation_rateSwap(tarBill,srcBill,true,reccurrency,"fxquote","salequotation");
		} else {
			// When neither leg is the base, the rates come from the receive/pay local rates. Each
			// side's direction is taken from its own local quote string.
			tarBill.set("biztype", "exchangebill");
			tarBill.set("buyingexchangerate", srcBill.getBigDecimal("reclocalexrate"));
			tarBill.set("sellingexchangerate", srcBill.getBigDecimal("paylocalexrate"));
			setTarBillQuotation_rateSwap(tarBill,srcBill,false,currency,"reclocalfq","quotation");
			setTarBillQuotation_rateSwap(tarBill,srcBill,false,reccurrency,"paylocalfq","salequotation");
		}
		
		setLocAmt(tarBill, basecurrency, "quotation", "buyamount", "buyinglocalamount", "buyingexchangerate");
		setLocAmt(tarBill, basecurrency, "salequotation", "sellamount", "sellinglocalamount", "sellingexchangerate");
		setExchangegainorloss_rateSwap(tarBill);
	}
	
	/**
	 * 计算本位币金额
	 * */
	private void setLocAmt(DynamicObject tarBill, DynamicObject basecurrency, String quotationName, String amtName, String locAmtName, String exchangeRateName) {
		// Direct quotation ('0') multiplies: 1000 at rate 7.1 with amtprecision 2 gives 7100.00.
		// Otherwise the amount is divided: 710 / 7.1 gives 100.00. For an indirect quote with an
		// empty rate, the local amount keeps its mapped value.
		String quotation = tarBill.getString(quotationName);
		BigDecimal amt = tarBill.getBigDecimal(amtName);
		BigDecimal rate = tarBill.getBigDecimal(exchangeRateName);
		
		if ("0".equals(quotation)) {
			tarBill.set(locAmtName, amt.multiply(rate).setScale(basecurrency.getInt("amtprecision"), RoundingMode.HALF_UP));
		}
		else if (!EmptyUtil.isEmpty(rate)) {
			tarBill.set(locAmtName, EmptyUtil.isEmpty(rate) ? BigDecimal.ZERO : amt.divide(rate, basecurrency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
		}
	}
	
	/**
	 * 设置汇兑损益，基于表中其他字段算出的
	 */
	private void setExchangegainorloss_rateSwap(DynamicObject tarBill) {
		BigDecimal sellinglocalamount = tarBill.getBigDecimal("sellinglocalamount");
		BigDecimal buyinglocalamount = tarBill.getBigDecimal("buyinglocalamount");
		
		// Selling minus buying local amount, e.g. 7100.00 - 7050.00 = 50.00.
		tarBill.set("exchangegainorloss", sellinglocalamount.subtract(buyinglocalamount));
	}
	
	/**
	 * 设置报价方向
	 */
	private void setTarBillQuotation_rateSwap(DynamicObject tarBill,DynamicObject srcBill,boolean isBaseCurrency,DynamicObject currency,String localfqName,String fieldName) {  
		// Base currency is always direct. Otherwise the quote is direct only when the currency
		// number equals the left side of the quote string: 'USD/CNY' with USD gives '0', with any
		// other currency '1'.
		if(isBaseCurrency) {
			tarBill.set(fieldName, "0"); //0为直接
		}else {
			String localfq = srcBill.getString(localfqName);
			if(currency.getString("number").equals(localfq.split("/")[0])) {
				tarBill.set(fieldName, "0"); //0为直接
			}else {
				tarBill.set(fieldName, "1"); //1为间接
			}
		}
	}
	
}
