/*
 * Derives the forex option's settlement date from bizdate plus settledelay working days plus term,
 * and then derives the adjusted settlement date, adjexpiredate and premiumdate from it. It also
 * limits the adjexpiredate picker to dates between bizdate and the adjusted settlement date. The
 * adjusted settlement date must be computed before calAdjustExpireDate and setAdjexpireDateRange,
 * because both read it. A hand-edited settlement date runs the other way: callTerm recomputes
 * settledelay and term.
 */
package kd.tmc.tm.formplugin.forxoption;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.helper.CalendarHelper;

/**
 * @description:外汇期权调期
 */
public class ForxOptionAdjustPlugin extends AbstractTmcBillEdit  {
    /**
     * Records intermediate dates at info level while the chain runs.
     */
    private static Log logger = LogFactory.getLog(ForxOptionAdjustPlugin.class);
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A new bill with an empty reqnoteno gets the full chain. Any other bill only has the
        // adjexpiredate picker limits set again, since they come from the bill's current bizdate
        // and adjusted settlement date.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW))
        {
            if(EmptyUtil.isNoEmpty(this.getModel().getValue("reqnoteno")))
            {
                return;
            }
            //通过业务日期加交割延期天数及期限计算交割日
            this.callSettleDate();

            //调整交割日
            this.callAdjustSettleDate();

            //调整失效日期范围
            this.setAdjexpireDateRange();

            //计算权利金日
            this.calculatePremiumDate();
        }else
        {
            //调整失效日期范围
            this.setAdjexpireDateRange();

        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String propName =args.getProperty().getName();
        switch (propName){
            // Each input here moves the settlement date, so the whole chain reruns in dependency
            // order.
            case "bizdate":
            case "settledelay":
            case "term":
            case "dateadjustmethod":
                this.callSettleDate();
                //调整交割日
                this.callAdjustSettleDate();

                //计算失效日期
                this.calAdjustExpireDate();

                //计算权利金日
                this.calculatePremiumDate();

                //调整失效日期范围
                this.setAdjexpireDateRange();
                break;
            // A calendar change only re-adjusts the settlement date in this branch.
            case "workcalendar":
            case "workingplan":
                this.callAdjustSettleDate();
                break;

            case "settledate":
                // settledelay is read before callTerm, which may rewrite it. premiumdate depends
                // only on bizdate and settledelay, so it is recomputed only when the delay
                // actually changed.
                int oldSettleDelay=(int)getModel().getValue("settledelay");
                //通过交割日反算期限
                this.callTerm();
                //调整交割日
                this.callAdjustSettleDate();
                //计算失效日期
                this.calAdjustExpireDate();
                int newSettleDelay=(int)getModel().getValue("settledelay");
                if(oldSettleDelay!=newSettleDelay)
                {
                    //计算权利金日
                    this.calculatePremiumDate();
                }
                break;
            // When the adjusted date changes, the expiry date and the upper limit of its picker
            // follow.
            case "adjustsettledate":
                //计算失效日期
                this.calAdjustExpireDate();
                //调整失效日期范围
                this.setAdjexpireDateRange();
                break;
            default:
                break;
        }

    }

    /**
     * If the model has a term property, the term is added after the delay; otherwise the
     * settlement date is just the delayed date. bizdate becomes the settlement picker's minimum
     * date.
     */
    private void callSettleDate()
    {
        Date bizdate=(Date)getModel().getValue("bizdate");
        logger.info("[bizdate] = "+bizdate);
        if(!EmptyUtil.isEmpty(bizdate))
        {
            int settleDelay=(int)getModel().getValue("settledelay");
            DynamicObjectCollection wc=CalendarHelper.get(getModel());
            Date settleDate=TradeBusinessHelper.callSettleDelayDate(wc, bizdate, settleDelay);
            if(getModel().getProperty("term") != null)
            {
                String term=(String)getModel().getValue("term");
                settleDate = TermUtils.getDateByBaseDate4ymd(term, settleDate);
            }
            ((DateEdit)this.getControl("settledate")).setMinDate(bizdate);
            logger.info("[settleDate0] = "+settleDate);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "settledate", settleDate);
        }
    }
    private void callAdjustSettleDate()
    {
        Date settleDate=(Date)getModel().getValue("settledate");
        logger.info("[settleDate1] = "+settleDate);
        if(EmptyUtil.isNoEmpty(settleDate))
        {
            AdjustMethodEnum adjustmethod=AdjustMethodEnum.valueOf((String)getModel().getValue("dateadjustmethod"));
            DynamicObjectCollection wc=CalendarHelper.get(getModel());
            // The time of day is dropped before the calendar adjustment.
            Date ad_settleDate=TradeBusinessHelper.callAdjustSettleDate(wc,TcDateUtils.truncateDate(settleDate), adjustmethod);
            logger.info("[ad_settleDate] = "+ad_settleDate);

            this.getModel().setValue("adjustsettledate",ad_settleDate);
        }
    }
    /**
     * The expiry date is the adjusted settlement date moved back settledelay days along the
     * calendar, and it is set only when the model has an adjexpiredate property.
     */
    private void calAdjustExpireDate()
    {
        Date ad_settleDate=(Date)getModel().getValue("adjustsettledate");
        IDataEntityProperty property = this.getModel().getProperty("adjexpiredate");
        int settleDelay=(int)getModel().getValue("settledelay");
        if(EmptyUtil.isNoEmpty(ad_settleDate)&&EmptyUtil.isNoEmpty(property))
        {
            DynamicObjectCollection wc=CalendarHelper.get(getModel());
            getModel().setValue("adjexpiredate", TradeBusinessHelper.callSettleDelayDate(wc,ad_settleDate, -settleDelay));
        }
    }
    /**
     * premiumdate is bizdate moved forward settledelay days along the work calendar.
     */
    private void calculatePremiumDate(){
        Date bizdate=(Date)getModel().getValue("bizdate");
        int settleDelay=(int)getModel().getValue("settledelay");
        if(EmptyUtil.isNoEmpty(bizdate))
        {
            DynamicObjectCollection wc=CalendarHelper.get(getModel());
            Date premiumDate=TradeBusinessHelper.callSettleDelayDate(wc, bizdate, settleDelay);
            getModel().setValue("premiumdate",premiumDate);
        }
    }
    /**
     * Each limit is applied only when its source date is present.
     */
    private void setAdjexpireDateRange()
    {
        Date bizdate=(Date)getModel().getValue("bizdate");
        DateEdit dateEdit = ((DateEdit)this.getControl("adjexpiredate"));
        if(bizdate!=null) {
            dateEdit.setMinDate(bizdate);
        }
        Date adjustSettleDate = (Date) getModel().getValue("adjustsettledate");
        if (adjustSettleDate != null) {
            dateEdit.setMaxDate(adjustSettleDate);
        }
    }
    /**
     * The term is always measured from bizdate plus two days. If the settlement date is on or
     * before that offset, settledelay becomes the count callSettleDelayDay returns for bizdate to
     * settledate; otherwise settledelay is reset to 2.
     */
    private void callTerm(){
        Date settleDate = (Date) getModel().getValue("settledate");
        Date bizDate = (Date) getModel().getValue("bizdate");
        if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(settleDate)) {
            DynamicObjectCollection wc = CalendarHelper.get(getModel());
            Date offsetDate = TradeBusinessHelper.callSettleDelayDate(wc, bizDate, 2);
            if (!settleDate.after(offsetDate)) {
                int offset_new = TradeBusinessHelper.callSettleDelayDay(wc, bizDate, settleDate);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "settledelay", offset_new);
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "settledelay", 2);
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", TcDateUtils.getDiffYMD(offsetDate, settleDate));
        }
    }

}
