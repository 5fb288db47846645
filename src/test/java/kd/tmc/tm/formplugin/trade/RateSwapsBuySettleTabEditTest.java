package kd.tmc.tm.formplugin.trade;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class RateSwapsBuySettleTabEditTest {

    private static Scenario run(String file) {
        return Scenario.run("examples/data.json", "rate/swap_data.json", "trade/data.json", "trade/" + file);
    }

    /** RSB-1: the settle tab only for a currency swap with actual exchange; audit, unaudit, settle and unsettle (stored in isbuysettle); a settled bill is locked. */
    @Test
    public void offersAndLocksTheSettleTab() {
        run("settle_tab.json").shows(
                "tabsettle visible false\n  barsettle visible false",
                "operation audit succeeded\n  tabsettle visible true\n  barsettle visible true", "operation refresh succeeded",
                "operation unaudit succeeded\n  operation refresh succeeded\n  active tab tabpageap");
        run("settled.json").shows(
                "paysettletype enable false", "voucherpl enable false",
                "operation unsettle succeeded\n  flexpay enable true", "voucherpl enable true", "tm_rateswap#501.isbuysettle = false",
                "operation settle succeeded\n  flexpay enable false", "voucherpl enable false\n  operation refresh succeeded",
                "tm_rateswap#501.isbuysettle = true");
    }

    /** RSB-2: the settle date follows the start date; the tab builds the two capital rows and requires the settle fields. */
    @Test
    public void buildsTheSettlementCashFlows() {
        run("cashflow.json").shows(
                "startdate = 2026-03-04", "buysettledate = 2026-03-04",
                "\"tab\":\"tabsettle\"", "cftype_settle[0] = \"capital\"\n  cfdirect[0] = \"rec\"\n  cfcurrency_settle[0] = bd_currency#2(USD)\n"
                        + "  cfpayamount_settle[0] = 1000\n  cftype_settle[1] = \"capital\"\n  cfdirect[1] = \"pay\"\n"
                        + "  cfcurrency_settle[1] = bd_currency#3(EUR)\n  cfpayamount_settle[1] = 900",
                "paysettletype must input true\n  recsettletype must input true\n  buysettledate must input true",
                "buysettledate = 2026-03-10\n  cftype_settle[0] = \"capital\"");
    }

    /** RSB-2 checks: clearing the settle date keeps the rows; saving without the required settle fields fails. */
    @Test
    public void keepsTheRowsAndRequiresTheSettleFields() {
        run("cashflow_wrong.json").shows(
                "buysettledate = null\n>",
                "operation save failed: 请填写“付款结算方式”。 请填写“收款结算方式”。 请填写“清算日期”。",
                "settlecashflow.cfpayamount_settle = [1000, 900]");
    }

    /** RSB-3: account lists by leg currency, status, org type and settle type; the account fills the bank; changes clear what depends on them. */
    @Test
    public void choosesTheSettlementAccounts() {
        run("accounts.json").shows(
                "lookup on paybankacct lists [EUR-01, EUR-CHEQUE]", "lookup on paybankacct lists [EUR-01]", "lookup on recbankacct lists [USD-01]",
                "paybankacct = bd_accountbanks#81(EUR-01)\n  paybank = bd_finorginfo#86(ICBC)",
                "paysettletype = bd_settlementtype#91(JSFS02)\n  paybankacct = null\n  paybank = null",
                "counterparty = tm_counterparty#96(CP02)\n  paysettletype = null\n  recsettletype = null\n  recbankacct = null\n  recbank = null");
    }

    /** RSB-4: the spot rate from the price rule's quote by the P&L currency's side, the P&L amount, and the P&L currency list. */
    @Test
    public void requotesTheSpotRateAndPlAmount() {
        run("pl.json").shows(
                "reccurrency = bd_currency#3(EUR)", "plcurrency = bd_currency#3(EUR)",
                "pricerule = md_pricerule#22(PR03)", "fxquote = \"EUR/USD\"\n  spotrate = 1.082\n  plamt = 24.2144177449",
                "lookup on plcurrency lists [USD, EUR]",
                "plcurrency = bd_currency#2(USD)\n  spotrate = 1.08\n  plamt = 28");
    }

    /** RSB-5: the P&L converted into the org's base currency, recomputed with the rate, cleared and hidden in the base currency. */
    @Test
    public void convertsThePlIntoTheBaseCurrency() {
        run("base_pl.json").shows(
                "basecurrency = bd_currency#1(CNY)",
                "basefq = \"EUR/CNY\"\n  baseexrate = 7.8\n  baseplamt = 188.87245841022\n  basefq visible true",
                "baseexrate = 8\n  baseplamt = 193.7153419592",
                "plcurrency = bd_currency#1(CNY)", "basefq = \"\"\n  baseexrate = 0\n  baseplamt = 0\n  basefq visible false");
    }

    /** RSB-4/RSB-5 checks: a price rule without a forex quote is reported by the spot rate and by the base conversion. */
    @Test
    public void refusesAPriceRuleWithoutForexQuote() {
        run("pl_wrong.json").shows(
                "plcurrency = bd_currency#2(USD)\n  error: 该定价规则没有设置外汇报价。\n  error: 该定价规则没有设置外汇报价。");
    }

    /** RSB-6: the voucher P&L of both legs in local currency, recomputed from an edited rate, hidden when a leg is the base currency. */
    @Test
    public void computesTheVoucherPl() {
        run("voucher.json").shows(
                "reclocalexrate = 7.15\n  paylocalexrate = 7.8\n  reclocalfq = \"USD/CNY\"\n  paylocalfq = \"EUR/CNY\"\n  voucherpl = 130\n"
                        + "  fieldsetpanelap3 visible true",
                "reclocalexrate = 7.2\n  voucherpl = 180",
                "paylocalexrate = 7\n  reclocalfq = \"\"\n  reclocalexrate = 0\n  paylocalfq = \"\"\n  paylocalexrate = 0\n  voucherpl = 0\n"
                        + "  fieldsetpanelap3 visible false");
    }
}
