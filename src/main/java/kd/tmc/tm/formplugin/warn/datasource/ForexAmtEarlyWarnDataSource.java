/*
 * Supplies the data for a forex position early warning, in which each result row is a total of
 * outstanding forex amounts that is compared with a user threshold. getData checks the custom
 * parameters, loads the surviving forex trades and their remaining business-record amounts, and
 * converts each amount into the chosen currency with rates from queryExRateDataSet. It then groups
 * the converted amounts by the chosen dimension and keeps only the groups at or above the
 * threshold. The message field trees expose only the org, product type and amount fields that
 * getData fills on its tm_forex_positionwarn objects.
 */
package kd.tmc.tm.formplugin.warn.datasource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 汇率仓位预警数据源
 **/
public class ForexAmtEarlyWarnDataSource implements IEarlyWarnDataSource {
    /**
     * Standard filter conditions are not used; getData builds its own conditions from the custom
     * condition map.
     */
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    /**
     * The result is computed in fixed stages: parameter checks, then the trade query, the
     * remaining-amount join, rate conversion, grouping and the threshold filter. Each stage
     * consumes the DataSet produced by the stage before it.
     */
    @Override
    public DynamicObjectCollection getData(String dataSourceId, List<QFilter> list, EarlyWarnContext earlyWarnContext) {
        Map<String, Object> customConditionDataMap = earlyWarnContext.getCustomConditionDataMap();
        Object amount = customConditionDataMap.get("amount"); // 判断金额
        Map<String, Object> currency = (Map<String, Object>) customConditionDataMap.get("currency"); // 折算币别
        String dimension = (String) customConditionDataMap.get("dimension"); // 统计维度
        Map<String, Object> fxquote = (Map<String, Object>) customConditionDataMap.get("fxquote");
        // Collects the display names of every missing required parameter, so one exception names
        // them all; if both currency and amount are empty, the message lists both names joined by
        // a comma.
        List<String> nullColumns = new ArrayList<>(3);
        // Parameter metadata is loaded only when the first missing parameter is found and is then
        // reused.
        MainEntityType mainEntityType = null;
        if (EmptyUtil.isEmpty(currency)) {
            mainEntityType = EntityMetadataCache.getDataEntityType("tm_positionwarn_param");
            nullColumns.add(((IDataEntityProperty) mainEntityType.getProperties().get("currency")).getDisplayName().getLocaleValue());
        }
        if (EmptyUtil.isEmpty(amount)) {
            if (mainEntityType == null) mainEntityType = EntityMetadataCache.getDataEntityType("tm_positionwarn_param");
            nullColumns.add(((IDataEntityProperty) mainEntityType.getProperties().get("amount")).getDisplayName().getLocaleValue());
        }
        if (EmptyUtil.isEmpty(dimension)) {
            if (mainEntityType == null) mainEntityType = EntityMetadataCache.getDataEntityType("tm_positionwarn_param");
            nullColumns.add(((IDataEntityProperty) mainEntityType.getProperties().get("dimension")).getDisplayName().getLocaleValue());
        }
        // Fails before any query runs, so the later code can rely on currency, amount and
        // dimension being present.
        if (!nullColumns.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("“%s”不能为空。", "ForexAmtEarlyWarnDataSource_0", "tmc-tm-formplugin", new Object[]{String.join(",", nullColumns)}));
        }
        // Optional extra condition, given as a FilterCondition serialized to JSON and built
        // against tm_forex metadata.
        String filterStr = (String) customConditionDataMap.get("filtergridap");
        DynamicObject toCurrency = BusinessDataServiceHelper.loadSingle(currency.get("id"), "bd_currency");
        QFilter qFilter = null;
        if (EmptyUtil.isNoEmpty(filterStr)) {
            FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(filterStr,
                    FilterCondition.class);
            MainEntityType dataType = EntityMetadataCache.getDataEntityType("tm_forex");
            FilterBuilder fb = new FilterBuilder(dataType, condition, true);
            fb.buildFilter(true);
            qFilter = fb.getQFilter();
        }
        // 外汇交易未到期的产品都需要
        QFilter forexFilter = new QFilter("billstatus", "=", TcBillStatusEnum.SURVIVAL.getValue())
                .and("protecttype", "in", new Object[]{Long.valueOf(ProductTypeEnum.FOREXSPOT.getId()),
                        Long.valueOf(ProductTypeEnum.FOREXFORWARD.getId()),
                        Long.valueOf(ProductTypeEnum.FOREXSWAPS.getId()),
                        Long.valueOf(ProductTypeEnum.FOREXOPTION.getId())});
        // The user's grid filter only narrows the fixed condition of surviving trades in the four
        // forex product types.
        if (qFilter != null) {
            forexFilter.and(qFilter);
        }
        // currencynumber is carried along so that queryExRateDataSet can form the currency pair
        // without another lookup.
        String forexFields = "id,org,protecttype,currency,currency.number as currencynumber";
        DataSet forexDataSet = QueryServiceHelper.queryDataSet("tm_forex", "tm_forex",
                forexFields, forexFilter.toArray(), null);
        // The copy is iterated to collect the ids, because forexDataSet itself is still needed for
        // the join below.
        DataSet copyRows = forexDataSet.copy();
        Set<Long> tradeIds = new HashSet<>(16);
        for (Row row : copyRows) {
            tradeIds.add(row.getLong("id"));
        }
        // Only records with a positive remaining amount count toward the position.
        QFilter bizRecordQFilter = new QFilter("tradebillid", "in", tradeIds).and("restamt",">", BigDecimal.ZERO);
        DataSet bizRecordDataSet = QueryServiceHelper.queryDataSet("tm_bizrecord", "tm_bizrecord",
                "restamt,tradebillid", bizRecordQFilter.toArray(), null);
        // Sums the records per trade so the join yields one row per trade; records of 300 and 700
        // for one trade give a restamt of 1000.
        bizRecordDataSet = bizRecordDataSet.groupBy(new String[]{"tradebillid"}).sum("restamt").finish();
        // This is an inner join, so trades with no positive remaining amount drop out.
        DataSet dataSet = forexDataSet.join(bizRecordDataSet)
                .on("id","tradebillid")
                .select(new String[]{"id","org","protecttype","currency","currencynumber","restamt"})
                .finish();

        // Every currency in dataSet gets a rate here, or an exception is thrown.
        DataSet exRateDataSet = queryExRateDataSet(fxquote, dataSet, toCurrency);

        // exRate rows are made distinct before the left join on currency, and each trade row keeps
        // all of its columns plus exrate.
        dataSet = dataSet.leftJoin(exRateDataSet.distinct()).on("currency", "currency")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"exrate"})
                .finish();
        // 折算金额
        dataSet = dataSet.addField("restamt*exrate", "amount");
        // The converted amount is restamt times exrate, so 1000 at a rate of 0.25 gives 250.
        // "none" sums everything into one row, "org" sums per org, and "org,protecttype" sums per
        // pair. Any other value leaves one row per trade.
        if ("none".equals(dimension)) dataSet = dataSet.groupBy(null).sum("amount").finish();
        if ("org".equals(dimension)) dataSet = dataSet.groupBy(new String[]{"org"}).sum("amount").finish();
        if ("org,protecttype".equals(dimension)) dataSet = dataSet.groupBy(new String[]{"org","protecttype"}).sum("amount").finish();
        // The threshold's string form is placed into the filter expression, so a threshold of 200
        // keeps a group totalling 250.
        dataSet = dataSet.filter(String.format("amount >= %s", amount));

        DynamicObjectCollection col = new DynamicObjectCollection();
        Iterator<Row> iterator = dataSet.iterator();
        // The caches load each org and product type once, no matter how many result rows share it.
        Map<Object, DynamicObject> orgCache = new HashMap<>(4);
        Map<Object, DynamicObject> protectTypeCache = new HashMap<>(4);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // The new objects are not saved; they only carry values for the warning messages.
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("tm_forex_positionwarn");
            // Org is filled only when it was a grouping key. For "none", only the amount is set.
            if ("org".equals(dimension) || "org,protecttype".equals(dimension)) {
                Object org = row.get("org");
                if (orgCache.containsKey(org)) {
                    obj.set("org", orgCache.get(org));
                } else {
                    DynamicObject bos_org = BusinessDataServiceHelper.loadSingle(org, "bos_org");
                    orgCache.put(org, bos_org);
                    obj.set("org", bos_org);
                }
            }
            if ("org,protecttype".equals(dimension)) {
                Object protecttype = row.get("protecttype");
                if (protectTypeCache.containsKey(protecttype)) {
                    obj.set("protecttype", protectTypeCache.get(protecttype));
                } else {
                    DynamicObject tbd_tradetype = BusinessDataServiceHelper.loadSingle(protecttype, "tbd_tradetype");
                    protectTypeCache.put(protecttype, tbd_tradetype);
                    obj.set("protecttype", tbd_tradetype);
                }

                obj.set("protecttype", BusinessDataServiceHelper.loadSingle(protecttype, "tbd_tradetype"));
            }
            // The amount is the grouped sum, or the per-trade value when no grouping matched.
            obj.set("amount", row.get("amount"));
            col.add(obj);
        }
        return col;
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    /**
     * Builds the property tree of tm_forex_positionwarn and removes every top-level node except
     * billhead. Within billhead it keeps only the product type, org and amount fields, which are
     * the only fields getData sets.
     */
    @Override
    public TreeNode getSingleMessageFieldTree(String s) {
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(false);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tm_forex_positionwarn");
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
        root.setIsOpened(true);
        TreeNode billHead = root.getTreeNode("billhead");
        if (billHead != null) {
            List<String> removeNodeIds = new ArrayList<>(8);
            // Ids are gathered first and deleted afterwards, so no child list is changed while it
            // is being iterated.
            for (TreeNode child : root.getChildren()) {
                if (!billHead.getId().equals(child.getId())) removeNodeIds.add(child.getId());
            }
            for (String removeNodeId : removeNodeIds) {
                root.deleteChildNode(removeNodeId);
            }
            List<String> filterFieldKeys = new ArrayList<>();
            filterFieldKeys.add("protecttype"); // 产品类型
            filterFieldKeys.add("org"); // 组织
            filterFieldKeys.add("amount"); // 金额
            // 遍历下一级，判断是否为数据源字段，不是则过滤
            removeNodeIds.clear();
            for (TreeNode child : billHead.getChildren()) {
                String id = child.getId();
                if (!filterFieldKeys.contains(id)) removeNodeIds.add(id);
            }
            for (String removeNodeId : removeNodeIds) {
                billHead.deleteChildNode(removeNodeId);
            }
        }
        return root;
    }

    /**
     * Merged messages offer the same fields as single messages.
     */
    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return getSingleMessageFieldTree(s);
    }
    /**
     * Returns a two-column DataSet of currency id and rate into toCurrency, with one entry per
     * distinct currency in sourceDataSet. Pairs that have no quote are collected and reported
     * together in a single exception.
     */
    private DataSet queryExRateDataSet(Map<String, Object> forexQuote, DataSet sourceDataSet,
                                         DynamicObject toCurrency) {
        // 需要报价的货币对
        Set<String> tipPairs = new HashSet<>(4);
        // 获取汇率，币别（本币：本币 1:1 外币：折算币 报价活动渠道获取）
        Map<Object, Object> cache = new HashMap<>(16);
        // A copy is iterated so that sourceDataSet stays usable for the caller's join.
        for (Row row : sourceDataSet.copy()) {
            Long currencyId = row.getLong("currency");
            if (cache.containsKey(currencyId)) continue;
            // A currency with an empty number, or one equal to the target currency, gets a rate of
            // 1, so no quote is needed for it.
            String currencyNumber = row.getString("currencynumber"); // 币别编码
            // 是否为外币标识
            if (EmptyUtil.isEmpty(currencyNumber) || currencyId == toCurrency.getLong("id")) {
                // 本币 汇率为 1
                cache.put(currencyId, BigDecimal.ONE);
                continue;
            }
            // The pair is written as source/target, for example USD/CNY when converting into CNY.
            String pair = currencyNumber + "/" + toCurrency.getString("number");
            // The quote parameter is required only once a currency that actually needs converting
            // appears.
            if (forexQuote == null) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tm_positionwarn_param");
                throw new KDBizException(ResManager.loadKDString("“%s”不能为空。", "ForexAmtEarlyWarnDataSource_0", "tmc-tm-formplugin", new Object[]{((IDataEntityProperty) mainEntityType.getProperties().get("fxquote")).getDisplayName().getLocaleValue()}));
            }
            // This variant returns null instead of failing, which lets every unquoted pair be
            // gathered before the error is raised.
            ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow((Long)forexQuote.get("id"), pair, null, null);
            if (fqInfo == null) {
                tipPairs.add(pair);
                continue;
            }
            // 获取报价中的买汇价
            BigDecimal rate;
            // If the quote is set up in the same direction, its buy price is used. Otherwise the
            // rate is the reciprocal of the sell price at 19 decimals, rounded HALF_UP, so a sell
            // price of 4 gives 0.25.
            if (pair.equals(fqInfo.getFxquote())) {
                // 取买价
                rate = fqInfo.getBuyPrice();
            } else {
                // 反向买汇价
                // 取卖价
                rate = BigDecimal.ONE.divide(fqInfo.getSellPrice(), 19, RoundingMode.HALF_UP);
            }
            cache.put(currencyId, rate);
        }
        // A single exception names every unquoted pair, joined by "、", along with the quote's
        // number.
        if (!EmptyUtil.isEmpty(tipPairs)) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。",
                    "ForwRateAgreeListRpt_0", "tmc-tm-report", new Object[0]), String.join("、", tipPairs),
                    forexQuote.get("number")));
        }
        // The cache is turned back into a DataSet with a LongType currency column and a
        // BigDecimalType exrate column, so it can be joined.
        List<Field> field = new ArrayList<>();
        field.add(new Field("currency", DataType.LongType));
        field.add(new Field("exrate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("");
        List<Object[]> list = new ArrayList<>(4);
        for (Map.Entry<Object, Object> e : cache.entrySet()) {
            list.add(new Object[]{e.getKey(), e.getValue()});
        }
        return algo.createDataSet(list, rowMeta);
    }
}
