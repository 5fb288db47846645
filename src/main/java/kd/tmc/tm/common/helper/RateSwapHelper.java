/*
 * Supports interest rate swap forms. It reads the parameter that allows a zero fixed rate, checks
 * that a term is a whole multiple of a payment frequency, and fills the first fixing date of the
 * pay or receive leg. Term texts such as 1y6m are parsed by one regex into months and days, and
 * both the multiple check and the first payment date depend on that parsing. The two legs share
 * field names, with the receive leg prefixed rec, and each leg's calendar is chosen by the form's
 * calendartype.
 */
package kd.tmc.tm.common.helper;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.CalendarTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;

/**
 * @description： 利率互换帮助类
 */
public class RateSwapHelper {

    /** 期限或付息频率文本，如 6m、1y、2w、1y2m3d */
    private static final Pattern TERM = Pattern.compile("(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)w)?(?:(\\d+)d)?", Pattern.CASE_INSENSITIVE);

    /**
     * 应用参数：固定利率是否允许为0（参数记录 tm_parameter，number 为 fixedrate_allowzero，value 为是否允许），未设置时不允许
     */
    public static boolean isFixedInterestRateAllowZero() {
        DynamicObject param = QueryServiceHelper.queryOne("tm_parameter", "value",
                new QFilter[]{new QFilter("number", "=", "fixedrate_allowzero")});
        return param != null && param.getBoolean("value");
    }

    /**
     * 期限是否为付息频率的整数倍：两者都按年月计（折成月）或都按周日计（折成日）时比较，否则视为非整数倍
     */
    public static boolean isIntMultiple(String term, String frequency) {
        int[] t = monthsAndDays(term);
        int[] f = monthsAndDays(frequency);
        // Text that cannot be parsed on either side is never counted as a multiple.
        if (t == null || f == null) {
            return false;
        }
        // For month-only terms, 1y against 6m is 12 % 6 = 0, which is true, and 1y against 5m is
        // 12 % 5 = 2, which is false. f[0] > 0 rules out division by zero.
        if (t[1] == 0 && f[1] == 0 && f[0] > 0) {
            return t[0] % f[0] == 0;
        }
        // For terms in weeks and days, 2w against 7d is 14 % 7 = 0, which is true. Mixing units,
        // as in 1y against 2w, falls through to false.
        if (t[0] == 0 && f[0] == 0 && f[1] > 0) {
            return t[1] % f[1] == 0;
        }
        return false;
    }

    /**
     * 计算付息方（isPay）或收息方浮动利率的第一次确认日 firstfixeddate / recfirstfixeddate：
     * 利率重置类型为前置（forward）时以起息日为基准，后置（delay）时以第一个付息日为基准
     * （前端存根期间的首次付款日，否则起息日加付息频率），再按该端工作日历移动重置偏移（rateresetoffset）个工作日。
     * 固定利率端或要素不全时没有确认日。
     *
     * @param fireEvent 是否以值改变事件写入（否则静默写入）
     * @param clear     没有确认日时是否清空原值
     */
    public static void calFirstComfirmDate(IDataModel model, IFormView view, boolean isPay, boolean fireEvent, boolean clear) {
        // Pay leg fields have no prefix and receive leg fields start with rec, while the calendar
        // fields use pay and rec instead.
        String leg = isPay ? "" : "rec";
        String key = leg + "firstfixeddate";
        Date date = null;
        Date valueDate = (Date) model.getValue(leg + "valuedate");
        // A fixed-rate leg or a missing value date leaves date null.
        if (RateTypeEnum.rate_float.getValue().equals(model.getValue(leg + "ratetype")) && valueDate != null) {
            Object resetType = model.getValue(leg + "rateresettype");
            Date base = null;
            // Any reset type other than forward or delay leaves base null, so no date is derived.
            if (ConfigPayTypeEnum.forward.getValue().equals(resetType)) {
                base = valueDate;
            } else if ("delay".equals(resetType)) {
                base = firstPayDate(model, leg, valueDate);
            }
            // For delay with frequency 6m, the base is the value date plus six months; base and
            // offset then go to TradeBusinessHelper with the leg's calendars.
            if (base != null) {
                int offset = (Integer) model.getValue(leg + "rateresetoffset");
                date = TradeBusinessHelper.callSettleDelayDate(calendars(model, isPay), base, offset);
            }
        }
        // When nothing was derived and clear is false, the old value stays; with clear true, the
        // field is set to null.
        if (date == null && !clear) {
            return;
        }
        // setValue raises change events, and the other path writes the value without property
        // change events.
        if (fireEvent) {
            model.setValue(key, date);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, key, date);
        }
    }

    /** 第一个付息日：前端存根期间的首次付款日，否则起息日加付息频率；频率不是期限文本时为空 */
    private static Date firstPayDate(IDataModel model, String leg, Date valueDate) {
        Date stubDate = (Date) model.getValue(leg + "firstpaycopdate");
        // A front stub whose first payment date is filled takes precedence over the frequency.
        if ((Boolean) model.getValue(leg + "stub") && "front".equals(model.getValue(leg + "stubtype")) && stubDate != null) {
            return stubDate;
        }
        String frequency = (String) model.getValue(leg + "payfrequency");
        // Running the regex first keeps unparseable frequencies away from TermUtils, and they give
        // null, so no fixing date is derived.
        return monthsAndDays(frequency) == null ? null : TermUtils.getDateByBaseDate4ymd(frequency, valueDate);
    }

    /** 该端的工作日历：按日历类型取工作计划或工作日历 */
    private static DynamicObjectCollection calendars(IDataModel model, boolean isPay) {
        // calendartype is shared by both legs and only the prefix differs, giving names such as
        // payworkingplan or recworkcalendar.
        String kind = CalendarTypeEnum.WORKING_PLAN.getValue().equals(model.getValue("calendartype")) ? "workingplan" : "workcalendar";
        return (DynamicObjectCollection) model.getValue((isPay ? "pay" : "rec") + kind);
    }

    /** 期限折成 {月数, 日数}，不是期限文本时为 null */
    private static int[] monthsAndDays(String term) {
        // Every regex group is optional and the units must come in y, m, w, d order. Empty text
        // would still match, so blank input is rejected explicitly, and 6m1y does not match.
        Matcher m = term == null ? null : TERM.matcher(term.trim());
        if (m == null || term.trim().isEmpty() || !m.matches()) {
            return null;
        }
        // A year counts as 12 months and a week as 7 days, so 1y2m3d gives {14, 3} and 2w gives
        // {0, 14}.
        return new int[]{12 * amount(m, 1) + amount(m, 2), 7 * amount(m, 3) + amount(m, 4)};
    }

    private static int amount(Matcher m, int group) {
        // An unmatched optional group counts as zero.
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }
}
