/*
 * Draws a horizontal bar chart of new forex, rate-product and rate-swap trades, with the amount
 * shown per currency, and puts the trade count in the "total" label. getAmountAndCount queries the
 * three trade entities for the chosen date range within the user's authorized orgs and sums
 * amounts by currency id. sortMapValue then keeps the five largest currencies and merges the rest
 * into one "other" bucket, and a count entry is added last. getXValue and getSeriesValue each call
 * getAmountAndCount on their own and walk the list from its end, so labels and bars line up. The
 * chart is redrawn after data binding and after every field change.
 */
package kd.tmc.tm.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.chart.AbstractLineChartEdit;
import kd.tmc.tm.common.enums.SwapTypeEnum;

public class AppHomeIncreasedPlugin extends AbstractLineChartEdit{

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Drawing is done here because the date fields that getAmountAndCount reads must already
		// be bound to the model.
		super.drawChart();
	}
	@Override
	protected String getXTitleName() {
		return "";
	}

	@Override
	protected String getYTitleName() {
		return "";
	}

	@Override
	protected String getChartCtlName() {
		return "barchartap";
	}

	@Override
	protected boolean isSwitchXY() {
		// Returning true puts currencies on the vertical axis, which is why both value methods
		// read the list backwards.
		return true;
	}
	
	@Override
	protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
		super.initSeriesStyle(index, chart, series, color);
		// The cast assumes the chart builds bar series; each bar's amount is shown as a label at
		// its right end.
		BarSeries barSeries = (BarSeries)series;
		Label label = barSeries.getLabel();
		label.setShow(Boolean.TRUE);
		label.setPosition(Position.right);
	    barSeries.setLabel(label);
	    barSeries.setItemColor("#40A9FF");
	    barSeries.setBarWidth("15px");
	}
	
	@Override
	protected String[] getXValue() {
        List<String> dem = new ArrayList<>();
        // This runs all three queries; getSeriesValue runs them again, so the two calls must see
        // the same data to stay aligned.
        List<Map<String, BigDecimal>> amountAndCount = getAmountAndCount();
        
        // 绘图坐标是反着的
        for (int i = amountAndCount.size() - 1; i >= 0; i--) {
        	Map<String, BigDecimal> map = amountAndCount.get(i);
        	for(String key : map.keySet()){
        		// The "other" bucket has no currency record, so its localized text is used as the
        		// label directly.
        		if (StringUtils.equals(ResManager.loadKDString("其他", "AppHomeIncreasedPlugin_0", "tmc-tm-formplugin", new Object[0]), key)) {
            		dem.add(ResManager.loadKDString("其他", "AppHomeIncreasedPlugin_0", "tmc-tm-formplugin", new Object[0]));
            		continue;
            	}
            	// getSeriesValue skips the same two keys, so label and value positions stay the
            	// same.
            	if (StringUtils.equals("total", key) || StringUtils.equals("0", key)) {
					continue;
				}
            	
            	// Every remaining key is a currency id in text form; Long.valueOf throws if a key
            	// is not numeric.
            	QFilter[] filter = new QFilter[] { new QFilter("id", "=", Long.valueOf(key)) };
            	DynamicObject currency = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id,name", filter);
            	if(null != currency){
            		dem.add(currency.getString("name"));
            	}
        	}
		}
        return dem.toArray(new String[dem.size()]);
    }
	
	@Override
	protected List<Object> getSeriesValue() {
		List<Object> turnover = new ArrayList<>();
		List<Number> v = new ArrayList<>();
        // This is the same list, in the same order, that getXValue walks, so the value at each
        // position belongs to the label at that position.
        List<Map<String, BigDecimal>> amountAndCount = getAmountAndCount();

        // 绘图坐标是反着的
        for (int i = amountAndCount.size() - 1; i >= 0; i--) {
        	Map<String, BigDecimal> map = amountAndCount.get(i);
        	for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
        		String mapKey = entry.getKey();
				BigDecimal mapValue = entry.getValue();
				
            	if (StringUtils.equals("total", mapKey) || StringUtils.equals("0", mapKey)) {
					if(StringUtils.equals("total", mapKey)){
						// The count entry holds the number of trades, not an amount, so it is
						// shown as label text and not as a bar.
						kd.bos.form.control.Label labelName = (kd.bos.form.control.Label) getView().getControl("total");
	        			labelName.setText(mapValue.toString());
					}
					continue;
				}
            	
				// The amounts were already scaled and rounded in sortMapValue.
				v.add(mapValue);
        	}
		}
        // The whole array is wrapped as one element, so the chart gets exactly one series.
        turnover.add(v.toArray(new Number[v.size()]));
		return turnover;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		// Any field change, such as the date type or range, redraws the chart, which re-runs the
		// queries.
		super.drawChart();
	}
	
	private List<Map<String, BigDecimal>> getAmountAndCount() {
		// This normalized current date is the base from which the preset periods are counted back.
		Date now = TcDateUtils.getDataFormat(new Date(), true);
		String datetype = (String)this.getModel().getValue("datetype");
		
		Date startDate;
		Date endDate;
		
		// "define" takes the user's range. Every other datetype is passed to TermUtils to get a
		// start date, and the range ends at the current moment.
		if (StringUtils.equals("define", datetype)) {
			startDate = (Date)this.getModel().getValue("daterange_startdate");
			endDate =(Date)this.getModel().getValue("daterange_enddate");
			// If either bound is missing, the label is set to zero and an empty list is returned,
			// so no labels or bars are drawn.
			if (startDate == null || endDate == null) {
				kd.bos.form.control.Label labelName = (kd.bos.form.control.Label)this.getView().getControl("total");
    			labelName.setText("0");
				return new ArrayList<Map<String, BigDecimal>>();
			}
			
			// The end date goes through getDataFormat with false before it is used as the
			// inclusive upper bound.
			endDate = TcDateUtils.getDataFormat(endDate, false);
		} else {
			startDate = TermUtils.getLastDateByBaseDate4ymd(datetype, now);
			endDate = new Date();
		}
    	
    	// 统计外汇币对
    	QFilter authOrgQF = TmcOrgDataHelper.getAuthMainOrgFilter(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), "tm_trade", "47150e89000000ac");
    	Long[] fxIds = new Long[] { Long.parseLong(ProductTypeEnum.FOREXSPOT.getId()), Long.parseLong(ProductTypeEnum.FOREXFORWARD.getId()), Long.parseLong(ProductTypeEnum.FOREXOPTION.getId()), Long.parseLong(ProductTypeEnum.FOREXSWAPS.getId()) };
        QFilter pQF = new QFilter("protecttype", "in", fxIds);
        // Both bounds are inclusive. dateQF and orgQF are reused unchanged by all three queries,
        // so every trade type is filtered the same way.
        QFilter dateQF = new QFilter("createtime", ">=", startDate);
        dateQF.and(new QFilter("createtime", "<=", endDate));
        // This always-true condition only serves as an anchor to which the authorized-org filter
        // is attached.
        QFilter orgQF = new QFilter("1", "=", 1);
        orgQF.and(authOrgQF);
    	
    	DataSet fxDS = QueryServiceHelper.queryDataSet("home-inc-trade-fx", "tm_forex", String.join(",", "amount", "currency", "sellcurrency", "sellamount"), new QFilter[] { pQF, dateQF, orgQF}, null);
    	
    	// 总笔数量
    	int total = 0;
    	
    	// Maps a currency id to its summed raw amount across all three queries.
    	Map<String, BigDecimal> map = new HashMap<String, BigDecimal> (15);
        
		if (!fxDS.isEmpty()) {
			Iterator<Row> it = fxDS.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				
				String currencyId = row.getString("currency");// 基础币
				BigDecimal amount = row.getBigDecimal("amount");// 基础币金额
				recordMap(map, currencyId, amount);
				
				String sellcurrencyId = row.getString("sellcurrency");// 报价币
				BigDecimal sellamount = row.getBigDecimal("sellamount");// 报价币金额
				// Both legs of a forex trade are counted. A trade with amount 100 in one currency
				// and sellamount 700 in another adds 100 and 700 to two buckets but raises total
				// by only 1.
				recordMap(map, sellcurrencyId, sellamount);
				
				total++;
	        }
		}
		fxDS.close();
        
        // 统计利率产品
        Long[] ratePIds = new Long[] { Long.parseLong(ProductTypeEnum.FORWRATEAGREE.getId()), Long.parseLong(ProductTypeEnum.STRUCTDEPOSIT.getId()) };
        QFilter ratePQF = new QFilter("protecttype", "in", ratePIds);
        
        DataSet rateDS = QueryServiceHelper.queryDataSet("home-inc-trade-rate", "tm_trade", String.join(",", "currency", "amount"), new QFilter[] { ratePQF, dateQF, orgQF}, null);
    	
		if (!rateDS.isEmpty()) {
			Iterator<Row> it = rateDS.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				
				String currencyId = row.getString("currency");// 币种
				BigDecimal amount = row.getBigDecimal("amount");// 金额
				recordMap(map, currencyId, amount);
				
				total++;
	        }
		}
		rateDS.close();
        
        // 统计利率互换
        QFilter swQF = new QFilter("protecttype", "=", Long.parseLong(ProductTypeEnum.SWAP.getId()));
        
        DataSet swDS = QueryServiceHelper.queryDataSet("home-inc-trade-rateswp", "tm_rateswap", String.join(",", "currency", "amount", "rateswaptype", "recamount", "reccurrency"), new QFilter[] { swQF, dateQF, orgQF}, null);
    	
		if (!swDS.isEmpty()) {
			Iterator<Row> it = swDS.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				
				String currencyId = row.getString("currency");// 币种
				BigDecimal amount = row.getBigDecimal("amount");// 金额
				recordMap(map, currencyId, amount);
				
				String swapType = row.getString("rateswaptype");// 互换类型
				// Only currency-type swaps add their received leg; any other swap adds only its
				// currency and amount.
				if (SwapTypeEnum.currency.getValue().equals(swapType)) {
					String reccurrency = row.getString("reccurrency");//互换币种
					BigDecimal recamount = row.getBigDecimal("recamount");//互换币种金额
					recordMap(map, reccurrency, recamount);
				}
				
				total++;
	        }
		}
		swDS.close();
        
		// The count map is added after the sorted buckets, and both value methods rely on it being
		// last.
		List<Map<String, BigDecimal>> returnList = sortMapValue(map);
		Map<String, BigDecimal> totalMap = new HashMap<String, BigDecimal> ();
		totalMap.put("total", new BigDecimal(total));
		returnList.add(totalMap);
		return returnList;
	}

	private List<Map<String, BigDecimal>> sortMapValue(Map<String, BigDecimal> map) {
		List<Map.Entry<String, BigDecimal>> list = new ArrayList<Map.Entry<String, BigDecimal>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, BigDecimal>>() {
                public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                    // Compares o2 to o1, so the entries are sorted by amount in descending order.
                    return o2.getValue().compareTo(o1.getValue());
                }
        });
        
        BigDecimal other = BigDecimal.ZERO;			
        List<Map<String, BigDecimal>> returnList = new ArrayList<Map<String,BigDecimal>>();
        
        for(int i = 0; i < list.size(); i++){
        	Map.Entry<String, BigDecimal> e = list.get(i);
    		Map<String, BigDecimal> newMap = new HashMap<String, BigDecimal> ();
    		
    		// Indices 0 to 4 are the five largest currencies. With seven currencies, indices 5 and
    		// 6 are summed and the "other" map is added at i == 6, giving six maps. With five or
    		// fewer currencies, there is no "other" entry.
    		if (i > 4) {
    			other = other.add(e.getValue());
    			if (i == list.size() - 1) {
    				// Results keep two decimals, rounded half-up, after division by
    				// Constants.TEN_THOUSAND.
    				newMap.put(ResManager.loadKDString("其他", "AppHomeIncreasedPlugin_0", "tmc-tm-formplugin", new Object[0]), other.divide(Constants.TEN_THOUSAND, 2, BigDecimal.ROUND_HALF_UP));
					returnList.add(newMap);
    			}
			} else{
				newMap.put(e.getKey(), e.getValue().divide(Constants.TEN_THOUSAND, 2, BigDecimal.ROUND_HALF_UP));
				returnList.add(newMap);
			}
		}
        
		return returnList;
	}
	
	/**
	 * Ignores a null currency and a null or zero amount, so a currency with only zero amounts
	 * never gets a bucket. Otherwise the amount starts the currency's sum or adds to it.
	 */
	private void recordMap(Map<String, BigDecimal> map, String currency, BigDecimal amount) {
		if (currency == null) {
			return;
		}
		
		if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
			return;
		}
		
		if (map.isEmpty()) {
			map.put(currency, amount);
		} else {
			BigDecimal totalAmt = map.get(currency);
			if (null != totalAmt) {
				map.put(currency, totalAmt.add(amount));
			} else{
				map.put(currency, amount);
			}
		}
	}
	
}
