/*
 * Keeps the edit form for initializing a forex forward trade consistent. It fills defaults after a
 * bill is created, copied or imported. It keeps the two-row buy/sell entry "entry_bs" in step with
 * the currency pair, the trade direction and the forward rate, and it limits delivery dates to a
 * computed earliest day. Nearly every method shares the same rule: the entry must hold exactly two
 * rows, row 0 for the first currency of the pair and row 1 for the second, and methods rebuild it
 * to two rows before writing by index. Field edits are routed through propertyChanged to helpers
 * such as setSecondAmt, setFxQuote and setMinDate, while the pair button opens a currency list
 * whose close callback writes the pair back. Before the "initialize" operation a changed bill is
 * saved first, and after initialize or cancelInit succeeds the view is refreshed.
 */
package kd.tmc.tm.formplugin.initialize;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CalendarTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.common.CommonService;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.CalendarHelper;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * 外汇远期：交易初始化编辑页插件
 */
public class ForexFwdInitEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, ClickListener {

    /**
     * Runs after an imported bill is loaded and rebuilds what the import does not supply: base
     * currency, status, default date adjustment, parent links of the operation rows, the two
     * buy/sell rows, their currencies and amounts, and the remaining amount. It throws
     * KDBizException, which stops this bill's import, when the pair text is not two codes
     * separated by "/" or when either code is not found in bd_currency.
     */
    public void afterImportData(ImportDataEventArgs e) {
        // 本位币
        setLocalCurrencyByOrg();

        // 初始化状态
        this.getModel().setValue("initializestatus", "initializing");
        // 默认日期调整原则
        if (EmptyUtil.isEmpty(this.getModel().getValue("dateadjustmethod"))) {
            this.getModel().setValue("dateadjustmethod", AdjustMethodEnum.no_adjust.getValue());
        }

        // noparent stays true only if every operation row has a "no_op" number and none already
        // has a "pid". A single row failing either test leaves all parent links exactly as
        // imported.
        boolean noparent = true;
        for (DynamicObject row : this.getModel().getEntryEntity("operateentity")) {
            if (EmptyUtil.isEmpty(row.get("no_op")) || EmptyUtil.isNoEmpty(row.get("pid"))) {
                noparent = false;
                break;
            }
        }
        if (noparent) {
            Map<String, Object> map = new HashMap<>(2);
            // Assumes dotted row numbers where a parent comes before its children, because the map
            // only knows the numbers of earlier rows. Example: rows "1", "1.1" and "1.1.2" get pid
            // "0", then the id of "1", then the id of "1.1". A child whose parent comes later or
            // is absent gets the null that map.get returns.
            for (int i = 0; i < this.getModel().getEntryRowCount("operateentity"); i++) {
                String no = this.getModel().getEntryEntity("operateentity").get(i).getString("no_op");
                Object id = this.getModel().getEntryEntity("operateentity").get(i).getString("id");
                map.put(no, id);
                // A number with no dot is a top-level row and gets pid "0".
                if (no.split("\\.").length == 1) {
                    this.getModel().setValue("pid", "0", i);
                } else {
                    String pNo = no.substring(0, no.lastIndexOf("."));
                    this.getModel().setValue("pid", map.get(pNo), i);
                }
            }
        }

        // 买卖双方方向
        if (this.getModel().getEntryRowCount("entry_bs") != 2) {
            this.getModel().deleteEntryData("entry_bs");
            this.getModel().batchCreateNewEntryRow("entry_bs", 2);
        }

        // Row 0 takes the trade direction itself and row 1 the opposite. Any direction other than
        // buy, including an empty one, puts sell on row 0.
        Object tradeDirect = this.getModel().getValue("tradedirect");
        if (TradeDirectionEnum.buy.getValue().equals(tradeDirect)) {
            this.getModel().setValue("direct_bs", "buy", 0);
            this.getModel().setValue("direct_bs", "sell", 1);
        } else {
            this.getModel().setValue("direct_bs", "sell", 0);
            this.getModel().setValue("direct_bs", "buy", 1);
        }

        // 货币对校验
        String pair = (String) this.getModel().getValue("pair");
        // Example: "USD/CNY" splits into two codes, while "USDCNY", "USD/CNY/EUR" or an empty pair
        // fail the length check. Each code is then looked up by number in bd_currency.
        String[] array = pair == null ? new String[0] : pair.split("/");
        if (array.length != 2) {
            throw new KDBizException(ResManager.loadKDString("%s货币对格式错误。", "ForexSpotImportPlugin_7", "tmc-tm-formplugin",
                    pair));
        }

        if (!QueryServiceHelper.exists("bd_currency", new QFilter[]{new QFilter("number", "=", array[0])})) {
            throw new KDBizException(ResManager.loadKDString("不存在货币对的币种%s。", "ForexSpotImportPlugin_21",
                    "tmc-tm-formplugin", array[0]));
        }
        if (!QueryServiceHelper.exists("bd_currency", new QFilter[]{new QFilter("number", "=", array[1])})) {
            throw new KDBizException(ResManager.loadKDString("不存在货币对的币种%s。", "ForexSpotImportPlugin_21",
                    "tmc-tm-formplugin", array[1]));
        }

        String fq = (String) this.getModel().getValue("fxquote");
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        BigDecimal fwdexrate = (BigDecimal) this.getModel().getValue("fwdexrate");
        // Amounts are derived only when both the first-currency amount and the forward rate were
        // imported. Otherwise the header currency and the buy/sell currencies and amounts are left
        // untouched.
        if (!EmptyUtil.isAnyoneEmpty(amount, fwdexrate)) {
            DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", new QFilter[]{new QFilter("number", "=", array[0])});
            DynamicObject currency2 = BusinessDataServiceHelper.loadSingle("bd_currency", new QFilter[]{new QFilter("number", "=", array[1])});

            // The second amount is rounded to the amount precision of the second currency. The
            // edit-time path in setSecondAmt divides to six decimals instead.
            int amtPrecision = currency2.getInt("amtPrecision");

            BigDecimal amt2;
            // When the quote text equals the pair text, the rate is applied as a multiplier.
            // Example with amount 1,000,000, rate 7.1 and precision 2: the same direction gives
            // 7,100,000.00, and the opposite direction gives 1,000,000 / 7.1 = 140,845.07.
            if (pair.equals(fq)) {
                // 同方向：第二行币种数额 = 第一行币种数额 * 远期汇率
                amt2 = amount.multiply(fwdexrate).setScale(amtPrecision, RoundingMode.HALF_UP);
            } else {
                // 反方向：第二行币种数额 = 第一行币种数额 / 远期汇率
                amt2 = amount.divide(fwdexrate, amtPrecision, RoundingMode.HALF_UP);
            }
            this.getModel().setValue("currency", currency);
            this.getModel().setValue("currency_bs", currency, 0);
            this.getModel().setValue("amount_bs", amount, 0);

            this.getModel().setValue("currency_bs", currency2, 1);
            this.getModel().setValue("amount_bs", amt2, 1);
        }

        // 剩余额度的反算
        BigDecimal resAmt = (BigDecimal) this.getModel().getValue("resamt");
        // Computed only when the import left the remaining amount empty and gave the face amount:
        // the face amount minus the sum of "amount_op" over operation rows whose operate_op is the
        // expiredey, bdelivery or flat value. Example: an amount of 1,000,000 with two such rows
        // of 300,000 and 200,000 gives 500,000.
        if (EmptyUtil.isEmpty(resAmt) && amount != null) {
            BigDecimal amount_op = this.getModel().getEntryEntity("operateentity").stream()
                    .filter(row -> BizOperateEnum.expiredey.getValue().equals(row.getString("operate_op"))
                            || BizOperateEnum.bdelivery.getValue().equals(row.getString("operate_op"))
                            || BizOperateEnum.flat.getValue().equals(row.getString("operate_op")))
                    .map(row -> row.getBigDecimal("amount_op"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            resAmt = amount.subtract(amount_op);
            // A result of zero or less is not written, so a fully used trade keeps an empty
            // remaining amount.
            if (resAmt.compareTo(BigDecimal.ZERO) > 0) {
                this.getModel().setValue("resamt", resAmt);
            }
        }

        // 损益币种为本位币时，同步本位币损益
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        // For each operation row whose plcurrency_op is the base currency, pl_op is copied into
        // localcurrencypl_op. Rows in other currencies keep their imported local value.
        if (baseCurrency != null) {
            for (int rowIndex = 0; rowIndex < this.getModel().getEntryRowCount("operateentity"); rowIndex++) {
                DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency_op", rowIndex);
                if (plCurrency != null && plCurrency.getLong("id") == baseCurrency.getLong("id")) {
                    this.getModel().setValue("localcurrencypl_op", this.getModel().getValue("pl_op", rowIndex), rowIndex);
                }
            }
        }
    }

    /**
     * The pair field is a text field with a button, so its clicks reach beforeClick and click
     * below. The F7 hook on settlecurrency narrows its list to the two pair currencies.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit pair = this.getView().getControl("pair");
        pair.addButtonClickListener(this);

        BasedataEdit settleCurrency = this.getView().getControl("settlecurrency");
        settleCurrency.addBeforeF7SelectListener(this);
    }

    /**
     * A new bill gets the org's base currency, a tip when no forex base currency is configured for
     * the org, and the pricing rule flagged as both default and enabled. When no such rule exists,
     * the pricing rule field stays empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 公司本位币引用
        setLocalCurrencyByOrg();

        // 外汇交易本位币是否存在
        validateExCurrencySet();

        DynamicObject defaultRule = QueryServiceHelper.queryOne("md_pricerule", "id", new QFilter(
                "defaultRule", "=", true)
                .and("enable", "=", true)
                .toArray());
        if (defaultRule != null) {
            this.getModel().setValue("pricerule", defaultRule.get("id"));
        }
    }

    /**
     * Only shows a tip and does not block the form. When org is empty, nothing is checked.
     */
    private void validateExCurrencySet() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            QFilter qFilter = new QFilter("org", "=", org.getPkValue())
                    .and("enable", "=", true);
            boolean hasExCurrency = QueryServiceHelper.exists("tbd_excurrency", new QFilter[]{qFilter});
            if (!hasExCurrency) {
                this.getView().showTipNotification(ResManager.loadKDString("请先配置该交易主体的外汇交易本位币。",
                        "ForexFwdInitEdit_0", "tmc-tm-formplugin"));
            }
        }
    }

    /**
     * A copied bill refreshes its base currency from the copied org and repeats the forex base
     * currency check, as on create.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 设置本位币
        setLocalCurrencyByOrg();

        // 外汇交易本位币是否已配置
        validateExCurrencySet();
    }

    /**
     * After each bind, the delivery date floor and the must-input flags are recomputed from the
     * loaded values, because these are settings on the controls rather than field values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setMinDate();
        setMustInput_deliveryDate();
        setMustInput_settleCurrency();
    }

    /**
     * 设置本位币
     */
    private void setLocalCurrencyByOrg() {
        // Reads the base currency id from the org's accounting info and writes it to
        // "basecurrency". A missing "baseCurrencyID" key writes null, and with no org the field is
        // left as it is.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            // 组织核算信息中的本位币
            Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(org.getLong("id"));
            Long localCurrencyId = result.get("baseCurrencyID");
            this.getModel().setValue("basecurrency", localCurrencyId);
        }
    }

    /**
     * Dispatches on the changed field name. Only the first entry of the change set is read, so a
     * batch change uses the first changed row's index and values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String propName = args.getProperty().getName();
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();

        switch (propName) {
            // Working plans and the work calendar are alternatives: choosing one calendar type
            // clears the field that belongs to the other.
            case "calendartype":
                if (CalendarTypeEnum.WORKING_PLAN.getValue().equals(newValue)) {
                    this.getModel().setValue("workcalendar", null);
                }
                if (CalendarTypeEnum.TBD_CALENDAR.getValue().equals(newValue)) {
                    this.getModel().setValue("workingplan", null);
                }
                break;
            case "workingplan":
                // More than four calendars are rejected by putting the previous selection back and
                // showing a tip, and in that case the date floor is not recomputed.
                DynamicObjectCollection col = (DynamicObjectCollection) this.getModel().getValue("workingplan");
                if (col.size() > 4) {
                    this.getModel().setValue("workingplan", oldValue);
                    this.getView().showTipNotification(ResManager.loadKDString("所选日历数量应小于或等于4个。",
                            "TradeBillEdit_2", "tmc-tm-formplugin"));
                    break;
                }
                // 计算最小日期
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("bizdate"))) {
                    setMinDate();
                }
                break;
            case "tradedirect":
                setBsDirect();
                break;
            case "pair":
                // Clearing the pair clears both buy/sell currencies, the header currency and the
                // settlement currency, while any amounts stay in place.
                if (EmptyUtil.isEmpty(this.getModel().getValue("pair"))) {
                    if (this.getModel().getEntryRowCount("entry_bs") != 2) {
                        this.getModel().deleteEntryData("entry_bs");
                        this.getModel().batchCreateNewEntryRow("entry_bs", 2);
                    }
                    this.getModel().setValue("currency_bs", null, 0);
                    this.getModel().setValue("currency", null);
                    this.getModel().setValue("currency_bs", null, 1);
                    this.getModel().setValue("settlecurrency", null);
                    break;
                }
                // With a pair present, the quote text is refreshed before the settlement currency
                // is set, and for non-deliverable trades the settlement currency copies row 1's
                // currency.
                setFxQuote();
                set_settleCurrency();
                break;
            case "amount_bs":
                // Editing either amount recomputes the other row. Those writes go through
                // setValWithoutPropChgEvt, so they do not come back into this case.
                amountBsChange(rowIndex);
                break;
            case "fwdexrate": // 远期汇率变化时重算第二行币种数额
                // A new rate recomputes row 1 from row 0. An emptied rate sets row 1 to zero.
                setSecondAmt((BigDecimal) newValue);
                break;
            case "currency_bs":
                // Changing the first currency empties row 0's amount. A change to row 1's currency
                // leaves the amounts alone.
                if (rowIndex == 0) {
                    this.getModel().setValue("amount_bs", null, 0);
                }
                break;
            case "pricerule":
                // fxquote comes from the rule's forex quote, and isSameFX compares it with the
                // pair, so the pricing rule decides whether amounts convert by multiplying or by
                // dividing.
                setFxQuote();
                break;
            case "isdaterange":
                // 切换区间日时清空交割日期
                clearDeliveryDate();
                // 重新计算最小日期
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("bizdate"))) {
                    setMinDate();
                }
                setMustInput_deliveryDate();
                break;
            case "bizdate":
            // Both fields feed the floor computed in setMinDate. Without a trade date, nothing is
            // computed.
            case "workcalendar":
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("bizdate"))) {
                    // 计算最小日期
                    setMinDate();
                }
                break;
            case "deliveryway": // 交割方式
                // 交割货币的必录性与交割方式关联
                set_settleCurrency();
                setMustInput_settleCurrency();
                break;
        }
    }

    /**
     * 设置交割日期是否必录
     */
    private void setMustInput_deliveryDate() {
        // Exactly one of the two controls is required at a time, chosen by isdaterange: the single
        // date when it is false, the range when it is true.
        Boolean isDateRange = (Boolean) this.getModel().getValue("isdaterange");

        DateEdit deliverydate = this.getView().getControl("deliverydate");
        deliverydate.setMustInput(!isDateRange);

        DateRangeEdit deliveryDateRange = this.getView().getControl("deliverydaterange");
        deliveryDateRange.setMustInput(isDateRange);
    }

    /**
     * 无本金交割时，默认带入第二行币种为交割货币
     */
    private void set_settleCurrency() {
        // For a non-deliverable trade with two rows, settlecurrency takes row 1's currency, which
        // may be empty. Any other delivery way clears it, so a manual choice is replaced whenever
        // the pair or the delivery way changes.
        String deliveryWay = (String) this.getModel().getValue("deliveryway");
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)
                && this.getModel().getEntryRowCount("entry_bs") == 2) {
            this.getModel().setValue("settlecurrency", this.getModel().getValue("currency_bs", 1));
        } else {
            this.getModel().setValue("settlecurrency", null);
        }
    }

    /**
     * 买卖双方方向
     */
    private void setBsDirect() {
        // Does nothing until both pair and direction are filled. Then it ensures two rows, writes
        // the directions by the same rule as the import, and refreshes the grid.
        String pair = (String) this.getModel().getValue("pair");
        String tradeDir = (String) this.getModel().getValue("tradedirect");
        if (!EmptyUtil.isAnyoneEmpty(pair, tradeDir)) {
            if (this.getModel().getEntryRowCount("entry_bs") != 2) {
                this.getModel().deleteEntryData("entry_bs");
                this.getModel().batchCreateNewEntryRow("entry_bs", 2);
            }

            if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
                this.getModel().setValue("direct_bs", "buy", 0);
                this.getModel().setValue("direct_bs", "sell", 1);
            } else {
                this.getModel().setValue("direct_bs", "sell", 0);
                this.getModel().setValue("direct_bs", "buy", 1);
            }

            this.getView().updateView("entry_bs");
        }
    }

    /**
     * Acts only for "initialize" on a bill still in saved status. A pending attachment upload,
     * flagged by a page cache key built from the page id, cancels the operation with a tip.
     * Otherwise, if the model changed or an attachment was uploaded, "save" runs first.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        // 初始化之前先保存单据
        if ("initialize".equals(op.getOperateKey()) && BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))) {
            // 判断是否正在上传附件，如果是的话提示"附件上传中，请稍后再试"
            IPageCache pageCache = this.getPageCache();
            String uploadingAttJson = pageCache.get("UploadingAtt" + this.getView().getPageId());
            if (EmptyUtil.isNoEmpty(uploadingAttJson)) {
                this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "TradeAttachUploadEdit_0", "tmc-tm-formplugin"));
                args.setCancel(true);
                return;
            }
            // 数据改变或者上传有附件则点击初始化后自动保存
            if (this.getModel().getDataChanged() || isUploadFile()) {
                // A failed save cancels initialize and throws the save's error text. A null result
                // cancels without a message.
                OperationResult saveResult = this.getView().invokeOperation("save");
                if (saveResult == null || !saveResult.isSuccess()) {
                    args.setCancel(true);
                    if (saveResult != null) {
                        throw new KDBizException(CommonService.getErrorMessageFromOpResult(saveResult));
                    }
                }
            }
        }
    }

    /**
     * 判断是否上传附件
     *
     * @return true：有上传，false：没有上传
     */
    private boolean isUploadFile() {
        // Scans every page cache entry for a key starting with "TampAttCache" whose value contains
        // "uploadTime". The first match returns true, and an empty cache returns false.
        IPageCache pageCache = this.getView().getPageCache();
        Map<String, String> cacheMap = pageCache.getAll();
        for (Map.Entry<String, String> e : cacheMap.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("TampAttCache")) {
                String value = e.getValue();
                if (value != null && value.contains("uploadTime")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a successful initialize, or cancelInit with its key matched ignoring case, the
        // bill is refreshed so the form shows the data as stored after the operation.
        super.afterDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if (("initialize".equals(key) || "cancelInit".equalsIgnoreCase(key))
                && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * The pair button is blocked until an org is chosen, because the selection callback reads the
     * org's forex base currencies.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        if (((Control) evt.getSource()).getKey().equals("pair")) {
            if (EmptyUtil.isEmpty(this.getModel().getValue("org"))) {
                evt.setCancel(true);
                this.getView().showTipNotification(tipMsgFirstInputOf("org"));
            }
        }
    }

    /**
     * 请先填写
     */
    private String tipMsgFirstInputOf(String propName) {
        // Builds the "please fill in first" tip from the field's localized display name.
        IDataEntityProperty prop = this.getModel().getProperty(propName);
        return TeBizResource.tipMsgFirstInputOf(prop.getDisplayName().getLocaleValue());
    }

    @Override
    public void click(EventObject e) {
        // Opens the bd_currency_tc list limited to enabled records. When both rows have a
        // currency, those two currencies are preselected. The result returns to closedCallBack
        // under the action "selectPair".
        if (((Control) e.getSource()).getKey().equals("pair")) {
            // 弹出数据选择列表
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_currency_tc", true);
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectPair"));
            showParameter.setShowTitle(false);
            showParameter.setCustomParam("billFormId", "bd_currency_tc");
            // 货币对-生效状态为已生效
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            // 货币对-反显至选择数据的币种信息（2行）
            if (this.getModel().getEntryRowCount("entry_bs") == 2) {
                DynamicObject leftCurrency = (DynamicObject) this.getModel().getValue("currency_bs", 0);
                DynamicObject rightCurrency = (DynamicObject) this.getModel().getValue("currency_bs", 1);
                if (leftCurrency != null && rightCurrency != null)
                    showParameter.setSelectedRows(new Object[]{leftCurrency.getLong("id"),
                            rightCurrency.getLong("id")});
            }
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 货币对-选择回调设置
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only "selectPair" is handled. The first returned row becomes the left currency and the
        // second the right, so the order of the returned rows sets the pair order; a pick of fewer
        // than two rows changes nothing.
        super.closedCallBack(event);
        if (event.getActionId().equals("selectPair")) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
            if (EmptyUtil.isNoEmpty(data) && data.size() > 1) {
                Object leftCurrencyId = data.get(0).getPrimaryKeyValue();
                Object rightCurrencyId = data.get(1).getPrimaryKeyValue();

                // 校验是否存在外汇交易本位币
                Set<Long> exCurrency = ForexHelper.getExCurrency(
                        ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
                // When the org has no forex base currency, the selection stops here and the form
                // is left unchanged.
                if (!EmptyUtil.isNoEmpty(exCurrency)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先配置该交易主体的外汇交易本位币。",
                            "ForexFwdInitEdit_0", "tmc-tm-formplugin"));
                    return;
                }
                // 两币种均为外汇交易本位币时需重新选择
                if (exCurrency.contains(leftCurrencyId) && exCurrency.contains(rightCurrencyId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。",
                            "ForexBsInfoEdit_0", "tmc-tm-formplugin"));
                    return;
                }
                DynamicObject leftCurrency = TmcDataServiceHelper.loadSingleFromCache(leftCurrencyId, "bd_currency");
                DynamicObject rightCurrency = TmcDataServiceHelper.loadSingleFromCache(rightCurrencyId, "bd_currency");
                // The pair text is the two currency numbers joined by "/", the same format the
                // import check splits.
                String pair = leftCurrency.getString("number") + "/" + rightCurrency.getString("number");

                DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
                // A pricing rule without a forex quote stops the selection. With no rule at all,
                // only a tip is shown and the pair is still written. The quote lookup here uses
                // the current date.
                if (EmptyUtil.isNoEmpty(priceRule)) {
                    if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexQuote"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。",
                                "PriceRuleWithoutFX",
                                "tmc-tm-formplugin"));
                        return;
                    }
                    Long fqId = priceRule.getDynamicObject("forexQuote").getLong("id");
                    MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, null,
                            TcDateUtils.getCurrentDate());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写定价规则获取外汇报价方式。",
                            "PriceRuleIsNull",
                            "tmc-tm-formplugin"));
                }
                // 回写货币对、买卖双侧币种
                if (this.getModel().getEntryRowCount("entry_bs") != 2) {
                    this.getModel().deleteEntryData("entry_bs");
                    this.getModel().batchCreateNewEntryRow("entry_bs", 2);
                }
                // The currencies are written before the pair so that the "pair" change, which sets
                // fxquote and copies row 1's currency into settlecurrency, finds them already in
                // place.
                this.getModel().setValue("currency_bs", leftCurrencyId, 0);
                this.getModel().setValue("currency", leftCurrencyId);
                this.getModel().setValue("currency_bs", rightCurrencyId, 1);
                this.getModel().setValue("pair", pair);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(key, "settlecurrency")) {
            List<Long> ids = new ArrayList<>();
            if (this.getModel().getEntryRowCount("entry_bs") == 2) {
                // 左侧币种Id
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("currency_bs", 0))) {
                    DynamicObject leftCurrency = (DynamicObject) this.getModel().getValue("currency_bs", 0);
                    ids.add(leftCurrency.getLong("id"));
                }
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("currency_bs", 1))) {
                    DynamicObject rightCurrency = (DynamicObject) this.getModel().getValue("currency_bs", 1);
                    ids.add(rightCurrency.getLong("id"));
                }
            }
            if (ids.size() != 2) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先填写货币对。",
                        "ForexFwdInitEdit_1", "tmc-tm-formplugin"));
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            // 设置过滤条件后的参数
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 买卖双方金额改变时，换算另一行的金额
     *
     * @param rowIndex 行号
     */
    private void amountBsChange(int rowIndex) {
        // A row 0 edit recomputes row 1, and a row 1 edit recomputes row 0, both from the current
        // forward rate.
        BigDecimal fwdExRate = (BigDecimal) this.getModel().getValue("fwdexrate");
        if (rowIndex == 0) {
            setSecondAmt(fwdExRate);
        } else {
            setFirstAmt(fwdExRate);
        }
    }

    /**
     * 根据第二行币种数额和远期汇率计算第一行币种数额
     */
    private void setFirstAmt(BigDecimal fwdExRate) {
        // Acts only with exactly two rows and with both the rate and row 1's amount present.
        // Otherwise row 0 keeps its value.
        if (this.getModel().getEntryRowCount("entry_bs") == 2) {
            BigDecimal amtSecondRow = (BigDecimal) this.getModel().getValue("amount_bs", 1);

            if (EmptyUtil.isAnyoneEmpty(fwdExRate, amtSecondRow)) {
                return;
            }
            BigDecimal amtFirstRow;
            // Example with rate 7.1: in the same direction, 7,100,000 on row 1 gives 7,100,000 /
            // 7.1 = 1,000,000.000000. In the opposite direction, 140,845.07 gives 140,845.07 × 7.1
            // = 999,999.997, because the product keeps its natural scale.
            if (isSameFX()) {
                // 同方向，币种1数额=币种2/远期汇率
                amtFirstRow = amtSecondRow.divide(fwdExRate, 6, RoundingMode.HALF_UP);
            } else {
                // 反方向，币种1数额=币种2*远期汇率
                amtFirstRow = amtSecondRow.multiply(fwdExRate);
            }
            // Written without a change event, so row 0's new amount does not trigger a
            // recomputation of row 1.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", amtFirstRow, 0);
        }
    }

    /**
     * 根据第一行币种数额和远期汇率计算第二行币种数额
     */
    private void setSecondAmt(BigDecimal fwdExRate) {
        if (this.getModel().getEntryRowCount("entry_bs") == 2) {
            BigDecimal amtFirstRow = (BigDecimal) this.getModel().getValue("amount_bs", 0);

            // A missing row 0 amount or rate sets row 1 to zero rather than leaving a stale
            // converted amount.
            if (EmptyUtil.isAnyoneEmpty(amtFirstRow, fwdExRate)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", BigDecimal.ZERO, 1);
                return;
            }
            BigDecimal amtSecondRow;
            if (isSameFX()) {
                // 同方向，币种2数额=币种1*远期汇率
                amtSecondRow = amtFirstRow.multiply(fwdExRate);
            } else {
                // 反方向，币种2数额=币种1/远期汇率
                amtSecondRow = amtFirstRow.divide(fwdExRate, 6, RoundingMode.HALF_UP);
            }
            // Written without a change event so the rate or row 0 edit does not loop, and then the
            // grid is refreshed.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", amtSecondRow, 1);
            this.getView().updateView("entry_bs");
        }
    }

    /**
     * 设置外汇报价
     */
    private void setFxQuote() {
        // Needs both a pricing rule and a pair. It stores the quote's fxquote text for the pair,
        // which isSameFX later compares with the pair.
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
        String pair = (String) this.getModel().getValue("pair");

        if (!EmptyUtil.isAnyoneEmpty(priceRule, pair)) {
            if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexQuote"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。",
                        "PriceRuleWithoutFX",
                        "tmc-tm-formplugin"));
                return;
            }
            Long fqId = priceRule.getDynamicObject("forexQuote").getLong("id");
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair,
                    null, null);
            String forexQuote = info.getFxquote();
            this.getModel().setValue("fxquote", forexQuote);
        }
    }

    /**
     * 区间日切换时清空交割日期
     */
    private void clearDeliveryDate() {
        // Turning the range on clears the single date, and turning it off clears the range start
        // and end.
        if ((Boolean) this.getModel().getValue("isdaterange")) {
            this.getModel().setValue("deliverydate", null);
        } else {
            this.getModel().setValue("deliverydate_start", null);
            this.getModel().setValue("deliverydate_end", null);
        }
    }

    /**
     * 根据是否为区间日、标准日调用setMinDate函数
     */
    private void setMinDate() {
        // Passes the control of the active mode to setMinDate.
        if ((Boolean) this.getModel().getValue("isdaterange")) {
            setMinDate("deliverydaterange");
        } else {
            setMinDate("deliverydate");
        }
    }

    /**
     * 设置日期的最小值
     *
     * @param dateProp
     */
    private void setMinDate(String dateProp) {
        // 交易日两个工作日后的下一天
        Date date = (Date) this.getModel().getValue("bizdate");
        // The floor is the trade date moved two days by the calendars from CalendarHelper and the
        // adjust method, plus one day. Example: if the helper returns Wednesday for a Monday trade
        // date, the floor is Thursday.
        DynamicObjectCollection workCalendar = CalendarHelper.get(getModel());
        String dateAdjustMethod = (String) this.getModel().getValue("dateadjustmethod");
        // An empty adjust method falls back to forward. A stored value must match an
        // AdjustMethodEnum constant name, because valueOf throws for any other text.
        AdjustMethodEnum adjustMethodEnum = EmptyUtil.isNoEmpty(dateAdjustMethod) ? AdjustMethodEnum.valueOf(dateAdjustMethod) : AdjustMethodEnum.forward;
        date = TradeBusinessHelper.callDelayAdjustSettleDate(workCalendar, date, 2, adjustMethodEnum);
        date = TcDateUtils.getNextDay(date, 1);
        // 设置日期元素的最小日期
        if (this.getControl(dateProp) instanceof DateRangeEdit) {
            DateRangeEdit dateRangeEdit = this.getControl(dateProp);
            Date startDate = (Date) this.getModel().getValue(dateRangeEdit.getStartDateFieldKey());
            Date endDate = (Date) this.getModel().getValue(dateRangeEdit.getEndDateFieldKey());
            // For a range, if either end is before the floor, both ends are cleared, and then the
            // floor is set on the control.
            if ((startDate != null && startDate.compareTo(date) < 0) || (endDate != null && endDate.compareTo(date) < 0)) {
                this.getModel().setValue(dateRangeEdit.getStartDateFieldKey(), null);
                this.getModel().setValue(dateRangeEdit.getEndDateFieldKey(), null);
            }
            dateRangeEdit.setMinDate(date);
        } else {
            // 日期控件
            Date dateValue = (Date) this.getModel().getValue(dateProp);
            // A single date before the floor is cleared. A date equal to the floor is kept.
            if ((dateValue != null && dateValue.compareTo(date) < 0)) {
                this.getModel().setValue(dateProp, null);
            }
            ((DateEdit) this.getControl(dateProp)).setMinDate(date);
        }
    }

    /**
     * 设置交割货币是否必录
     */
    private void setMustInput_settleCurrency() {
        String deliveryWay = (String) this.getModel().getValue("deliveryway");
        boolean isNonDelivery = DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay);
        BasedataEdit edit = this.getView().getControl("settlecurrency");
        // The settlement currency is required only for the non-deliverable delivery way.
        edit.setMustInput(isNonDelivery);
    }

    /**
     * 判断是否是同方向的
     */
    private boolean isSameFX() {
        // True only when both texts are filled and equal, such as pair "USD/CNY" with fxquote
        // "USD/CNY". An empty quote counts as the opposite direction, so row 1 is then derived by
        // dividing.
        String pair = (String) this.getModel().getValue("pair");
        String fq = (String) this.getModel().getValue("fxquote");
        return !EmptyUtil.isAnyoneEmpty(pair, fq)
                && pair.equals(fq);
    }

}
