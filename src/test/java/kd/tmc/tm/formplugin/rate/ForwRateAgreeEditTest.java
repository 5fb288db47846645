package kd.tmc.tm.formplugin.rate;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForwRateAgreeEditTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "rate/data.json", "rate/" + scenario);
    }

    /** FRA-1: a currency change refills the market and the work calendar with the currency's defaults; the list shows its markets. */
    @Test
    public void defaultsTheMarketAndCalendarOfTheCurrency() {
        run("fra_calendars.json").shows(
                "currency = bd_currency#2(USD)", "market = tbd_market#43(NY-DEF)", "workcalendar = tbd_workcalendar#52(USD)",
                "lookup on market lists [NY, LDN, NY-DEF]");
    }

    /** FRA-2: startdate = bizdate + settledelay days; an edited startdate gives the delay back and moves the FRA dates. */
    @Test
    public void derivesTheStartDate() {
        run("fra_dates.json").shows(
                "settledelay = 4", "startdate = 2026-01-06",
                "startdate = 2026-01-08", "settledelay = 6", "settledate = 2026-05-08", "enddate = 2026-11-08");
    }

    /** FRA-3: "3-9" gives the dates and "6m"; edited dates give the loan period and the FRA, cleared and locked off whole months. */
    @Test
    public void keepsTheFraAndDatesConsistent() {
        run("fra_dates.json").shows(
                "fra = \"3-9\"", "settledate = 2026-04-06", "loanperiod = \"6m\"", "enddate = 2026-10-06",
                "loanperiod = \"1y\"", "enddate = 2027-04-06", "fra = \"3-15\"",
                "enddate = 2026-10-20", "loanperiod = \"6m14d\"", "fra enable false", "fra = \"\"",
                "settledate = 2026-05-06", "loanperiod = \"5m14d\"",
                "enddate = 2026-11-06", "loanperiod = \"6m\"", "fra enable true", "fra = \"4-10\"");
    }

    /** FRA-2 and FRA-3 checks: each wrong value is cleared with its message. */
    @Test
    public void refusesInconsistentDates() {
        run("fra_refused.json").shows(
                "fra = \"3x9\"", "fra = \"\"", "error: FRA数据需满足i-j格式。",
                "fra = \"9-3\"", "fra = \"\"", "error: FRA后面的数值需要大于前面的数值。",
                "enddate = 2026-04-06", "enddate = null", "error: 合约贷款到期日必须大于合约结算日期。",
                "settledate = 2026-10-07", "settledate = null", "error: 合约贷款到期日必须大于合约结算日期。",
                "settledate = 2026-01-06", "settledate = null", "error: 合约结算日期必须大于远期合约开始日。",
                "loanperiod = \"6mm\"", "tip: 期限格式不正确", "loanperiod = \"\"",
                "startdate = 2026-01-01", "startdate = null", "error: 远期合约开始日必须大于等于交易日期。");
    }

    /** FRA-4: the adjusted dates follow the method and the calendars; a calendar type clears the other kind. */
    @Test
    public void adjustsTheDatesToBusinessDays() {
        run("fra_calendars.json").shows(
                "dateadjustmethod = \"no_adjust\"", "adjustsettledate = 2026-04-06", "adjustenddate = 2026-10-06",
                "dateadjustmethod = \"modify_forward\"", "adjustsettledate = 2026-04-07",
                "workcalendar = tbd_workcalendar#52(USD)", "adjustsettledate = 2026-04-06", "adjustenddate = 2026-10-07",
                "calendartype = \"workingplan\"", "indexcalendar = null",
                "workingplan = [50, 51]", "adjustsettledate = 2026-04-07", "adjustenddate = 2026-10-06",
                "calendartype = \"tbdcalendar\"", "referrateworkingplan = []");
    }

    /** FRA-4 check: more than four reference calendars are reverted with a tip. */
    @Test
    public void refusesMoreThanFourReferenceCalendars() {
        run("fra_calendars.json").shows(
                "referrateworkingplan = [50, 51, 52, 53, 54]", "referrateworkingplan = [50, 51]", "tip: 所选日历数量应小于或等于4个。");
    }

    /** FRA-5: bizrestamt = amount on a new bill and on every amount change. */
    @Test
    public void keepsTheRemainingAmountEqualToTheAmount() {
        run("fra_dates.json").shows("> open tm_forwrateagree", "bizrestamt = 1000000", "amount = 2000000", "bizrestamt = 2000000");
    }
}
