/* Stand-in for the shared treasury library's trade helpers: a currency's default market and calendar, settle delays, business-day adjustment. */
package kd.tmc.fbp.common.helper.business;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.wc.WorkdayCalDispatchHelper;
import kd.tmc.fbp.common.util.TcDateUtils;

public class TradeBusinessHelper {

    /** Fills the currency's default market: the tbd_market record of that currency flagged isdefault; none leaves it as it is. */
    public static void initMarketValue(IDataModel model, IFormView view, String marketKey, String currencyKey) {
        setFirst(model, marketKey, currencyKey, "tbd_market", new QFilter("isdefault", "=", Boolean.TRUE));
    }

    /** Fills the currency's work calendar: the first tbd_workcalendar record linked to that currency; none leaves it as it is. */
    public static void initWorkCalendar(IDataModel model, IFormView view, String currencyKey, String workCalendarKey) {
        setFirst(model, workCalendarKey, currencyKey, "tbd_workcalendar", null);
    }

    private static void setFirst(IDataModel model, String key, String currencyKey, String entity, QFilter more) {
        DynamicObject currency = (DynamicObject) model.getValue(currencyKey);
        if (currency == null) {
            return;
        }
        QFilter filter = new QFilter("currency", "=", currency.getPkValue());
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", more == null ? filter.toArray() : filter.and(more).toArray());
        if (found != null) {
            model.setValue(key, found.get("id"));
        }
    }

    /** The date moved to a business day by the method; unchanged if it is one, or for no method or no_adjust. */
    public static Date callAdjustSettleDate(DynamicObjectCollection calendars, Date date, AdjustMethodEnum method) {
        if (date == null || method == null || method == AdjustMethodEnum.no_adjust
                || WorkdayCalDispatchHelper.isWorkDay(calendars, date)) {
            return date;
        }
        Date next = WorkdayCalDispatchHelper.getNextWorkDate(calendars, date, 1);
        Date last = WorkdayCalDispatchHelper.getNextWorkDate(calendars, date, -1);
        switch (method) {
            case forward:
                return next;
            case backward:
                return last;
            case modify_forward:
                return month(next) == month(date) ? next : last;
            default:
                return month(last) == month(date) ? last : next;
        }
    }

    private static int month(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    /** The date moved by that many working days (backwards if negative); 0 keeps the date as it is. */
    public static Date callSettleDelayDate(DynamicObjectCollection calendars, Date date, int days) {
        if (date == null || days == 0) {
            return date;
        }
        return WorkdayCalDispatchHelper.getNextWorkDate(calendars, date, days);
    }

    public static Date callDelayAdjustSettleDate(DynamicObjectCollection calendars, Date date, int days, AdjustMethodEnum method) {
        return callAdjustSettleDate(calendars, callSettleDelayDate(calendars, date, days), method);
    }

    /**
     * The working days after from up to and including to; when to is before from, minus the working
     * days from to up to but excluding from. 0 if equal or either is null.
     */
    public static int callSettleDelayDay(DynamicObjectCollection calendars, Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        int diff = TcDateUtils.getDiffDays(from, to);
        int step = diff < 0 ? -1 : 1;
        Date start = TcDateUtils.truncateDate(from);
        int count = 0;
        for (int i = diff < 0 ? diff : 1; i <= (diff < 0 ? -1 : diff); i++) {
            if (WorkdayCalDispatchHelper.isWorkDay(calendars, TcDateUtils.getNextDay(start, i))) {
                count += step;
            }
        }
        return count;
    }
}
