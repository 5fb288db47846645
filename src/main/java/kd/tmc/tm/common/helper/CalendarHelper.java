/*
 * Collects the working calendars that a trade uses into a new collection, taking them from either
 * a live form model or a loaded trade object. When calendartype is the working plan type, the
 * multi-select workingplan rows supply several calendars; otherwise the single workcalendar is
 * used. Both entry points share addPlans and add, which skip any value that is not a
 * DynamicObject.
 */
package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.tmc.fbp.common.enums.CalendarTypeEnum;

/**
 * @description： 交易日历帮助类
 */
public class CalendarHelper {

    /**
     * 表单上交易的工作日历：日历类型为工作计划时取多选的工作计划，否则取单个工作日历；从不返回 null
     */
    public static DynamicObjectCollection get(IDataModel model) {
        DynamicObjectCollection calendars = new DynamicObjectCollection();
        if (model == null) {
            return calendars;
        }
        // getProperty is checked first so that a form without the field is never read, and such a
        // form takes the workcalendar branch.
        Object type = model.getProperty("calendartype") == null ? null : model.getValue("calendartype");
        // A null type does not equal the working plan value, so the method falls through to the
        // single calendar.
        if (CalendarTypeEnum.WORKING_PLAN.getValue().equals(type)) {
            if (model.getProperty("workingplan") != null) {
                addPlans(calendars, model.getValue("workingplan"));
            }
        } else if (model.getProperty("workcalendar") != null) {
            add(calendars, model.getValue("workcalendar"));
        }
        return calendars;
    }

    /**
     * 交易单据的工作日历，取法同上；从不返回 null
     */
    public static DynamicObjectCollection get(DynamicObject tradeBill) {
        DynamicObjectCollection calendars = new DynamicObjectCollection();
        if (tradeBill == null) {
            return calendars;
        }
        // containsProperty plays the same role for objects that were loaded without these fields.
        Object type = tradeBill.containsProperty("calendartype") ? tradeBill.get("calendartype") : null;
        if (CalendarTypeEnum.WORKING_PLAN.getValue().equals(type)) {
            if (tradeBill.containsProperty("workingplan")) {
                addPlans(calendars, tradeBill.get("workingplan"));
            }
        } else if (tradeBill.containsProperty("workcalendar")) {
            add(calendars, tradeBill.get("workcalendar"));
        }
        return calendars;
    }

    private static void addPlans(DynamicObjectCollection calendars, Object rows) {
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                // Each multi-select row keeps the referenced calendar in fbasedataid.
                add(calendars, row.get("fbasedataid"));
            }
        }
    }

    private static void add(DynamicObjectCollection calendars, Object calendar) {
        // The instanceof test also filters out null, so an empty field adds nothing.
        if (calendar instanceof DynamicObject) {
            calendars.add((DynamicObject) calendar);
        }
    }
}
