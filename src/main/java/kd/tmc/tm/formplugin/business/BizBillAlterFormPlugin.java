/*
 * Drives the modal tm_businessbill_modify dialog. On bind it copies the parent's custom params
 * into its fields, makes the shown date and any received rate mandatory, and bounds the selectable
 * dates using values read from the parent view's model. On btnok it packs the dates and any
 * non-empty rates into a map, returns it to the parent and closes, which is what lets the parent
 * continue the alteration.
 */
package kd.tmc.tm.formplugin.business;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.BizOperateEnum;

public class BizBillAlterFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        // The keys match the ones closedCallBack reads; at most four entries are put, two dates
        // and two rates.
        Map<String, Object> data = new HashMap<>(4);
        if ((boolean)this.getModel().getValue("isdaterange")) {
            data.put("deydate_start", this.getModel().getValue("deydate_start"));
            data.put("deydate_end", this.getModel().getValue("deydate_end"));
        } else {
            data.put("deydate", this.getModel().getValue("deydate"));
        }
        // 展期汇率
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("deferexrate"))) {
            data.put("deferexrate", this.getModel().getValue("deferexrate"));
        }
        // 提前汇率
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("maudateexrate"))) {
            data.put("maudateexrate", this.getModel().getValue("maudateexrate"));
        }
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getModel().setValue("operate", this.getView().getFormShowParameter().getCustomParams().get("operate"));
        this.getModel().setValue("isdaterange", this.getView().getFormShowParameter().getCustomParams().get("isdaterange"));
        // isdaterange comes from the parent and decides whether the range control or the
        // single-date control is filled and made mandatory.
        if ((boolean)this.getModel().getValue("isdaterange")) {
            this.getModel().setValue("deydate_start", this.getView().getFormShowParameter().getCustomParams().get("deydate_start"));
            this.getModel().setValue("deydate_end", this.getView().getFormShowParameter().getCustomParams().get("deydate_end"));
            ((DateRangeEdit) this.getControl("deydaterange")).setMustInput(true);
        } else {
            this.getModel().setValue("deydate", this.getView().getFormShowParameter().getCustomParams().get("deydate"));
            ((DateEdit) this.getControl("deydate")).setMustInput(true);
        }
        // Each rate field becomes mandatory only when the parent sent a value for it, so the rate
        // of the other operate group stays optional and empty.
        this.getModel().setValue("deferexrate", this.getView().getFormShowParameter().getCustomParams().get("deferexrate"));
        if(EmptyUtil.isNoEmpty(this.getModel().getValue("deferexrate"))) {
            ((DecimalEdit) this.getControl("deferexrate")).setMustInput(true);
        }
        this.getModel().setValue("maudateexrate", this.getView().getFormShowParameter().getCustomParams().get("maudateexrate"));
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("maudateexrate"))) {
            ((DecimalEdit) this.getControl("maudateexrate")).setMustInput(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (BizOperateEnum.defer.getValue().equals(this.getModel().getValue("operate"))
                || BizOperateEnum.defer_n.getValue().equals(this.getModel().getValue("operate"))
                || BizOperateEnum.defer_f.getValue().equals(this.getModel().getValue("operate"))) {
            // For defer operations the earliest selectable date is derived from the parent's
            // date_src through TcDateUtils.getNextDay, applied to whichever date control
            // isdaterange selects.
            Date deyDate = (Date) this.getView().getParentView().getModel().getValue("date_src");
            Date minDate = TcDateUtils.getNextDay(deyDate, 1);

            boolean isDateRange = (boolean) this.getModel().getValue("isdaterange");

            if (isDateRange) {
                DateRangeEdit edit = this.getView().getControl("deydaterange");
                edit.setMinDate(minDate);
            } else {
                DateEdit edit = this.getView().getControl("deydate");
                edit.setMinDate(minDate);
            }
        }

        if (BizOperateEnum.maudate.getValue().equals(this.getModel().getValue("operate"))
                || BizOperateEnum.maudate_n.getValue().equals(this.getModel().getValue("operate"))
                || BizOperateEnum.maudate_f.getValue().equals(this.getModel().getValue("operate"))) {
            // For maudate operations the parent's bizdate is the lower bound. An upper bound is
            // set only when getDeyDateSrc_ForexFwd finds a date; otherwise the date stays
            // unbounded above.
            Date bizDate = (Date) this.getView().getParentView().getModel().getValue("bizdate");
            Date rightDate = getDeyDateSrc_ForexFwd();

            boolean isDateRange = (boolean) this.getModel().getValue("isdaterange");
            if (isDateRange) {
                DateRangeEdit edit = this.getView().getControl("deydaterange");
                edit.setMinDate(bizDate);
                if (EmptyUtil.isNoEmpty(rightDate)) {
                    edit.setMaxDate(TcDateUtils.getLastDay(rightDate, 1));
                }
            } else {
                DateEdit edit = this.getView().getControl("deydate");
                edit.setMinDate(bizDate);
                if (EmptyUtil.isNoEmpty(rightDate)) {
                    edit.setMaxDate(TcDateUtils.getLastDay(rightDate, 1));
                }
            }

        }
    }

    /**
     * Prefers the parent's enddate_src and falls back to date_src. It returns null when both are
     * empty, which the caller checks before setting a maximum.
     */
    protected Date getDeyDateSrc_ForexFwd() {
        Date deyDate = (Date) this.getView().getParentView().getModel().getValue("enddate_src");
        if (EmptyUtil.isEmpty(deyDate)) {
            deyDate = (Date) this.getView().getParentView().getModel().getValue("date_src");
        }
        return deyDate;
    }

}
