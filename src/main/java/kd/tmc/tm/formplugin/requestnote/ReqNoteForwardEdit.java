/*
 * Drives one row of the forwardinfo entry on the deliverable forward request note. It hooks the
 * currency lookups on currencytypein and currencytypeout, and routes each property change to
 * helpers inherited from RequestNoteEdit, passing this form's field keys. Changing fobizdate
 * refreshes all three delivery dates, and editing a delivery date or a rate bound re-runs the
 * matching inherited check. Toggling isoptionaltraction clears the delivery fields of the mode not
 * in use. Before a currency lookup opens, businesstype and the side being picked decide whether
 * getCurrType receives "in" or "not in".
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;

/**
 * @Description: 远期外汇请求单(可交割)插件
 */
public class ReqNoteForwardEdit extends RequestNoteEdit implements BeforeF7SelectListener {

    /**
     * Both controls are used without a null check, so this form must contain currencytypein and
     * currencytypeout. Registering here is what makes beforeF7Select below run for them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit currency = this.getView().getControl("currencytypein");
        currency.addBeforeF7SelectListener(this);

        BasedataEdit currout = this.getView().getControl("currencytypeout");
        currout.addBeforeF7SelectListener(this);
    }

    //字段值改变时
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry is used. Its row index names the forwardinfo row being
        // edited, and every helper below works on that row.
        ChangeData changeData = e.getChangeSet()[0];
        // 获取当前行号
        int focusRow = changeData.getRowIndex();
        switch (name) {
            case "businesstype":
                // The whole ChangeData is passed, not just the row, so the inherited helper can
                // read the new businesstype value.
                setDeftCurrency("forwardinfo", changeData);
                break;
            case "currencytypein":
                // The two currency cases differ only in the amount key passed: amountin for the
                // incoming currency and amountout for the outgoing one.
                doAfterCurrChange(focusRow,"amountin", "currencytypein","currencytypeout","exchangequotation");
                break;
            case "currencytypeout":
                doAfterCurrChange(focusRow,"amountout", "currencytypein","currencytypeout","exchangequotation");
                break;
            case "amountin":
                // The edited amount goes first and its counterpart second; amountout below passes
                // them in the opposite order.
                clearAmount(focusRow,"amountin","amountout");
            break;
            case "amountout":
                clearAmount(focusRow,"amountout","amountin");
                break;
            case "exchangequotation" :
                // The rate-range fields are toggled from the quotation value first. Both bounds
                // are then emptied, because values entered under the old quotation convention no
                // longer apply.
                setRateEnable(focusRow,"exchangequotation", "expectratebottom", "expectratetop");
                // 当标价方式更改后，对参考汇率字段清空
                this.getModel().setValue("expectratebottom",null,focusRow);
                this.getModel().setValue("expectratetop",null,focusRow);
                break;
            case "fobizdate":
                // 交易日期更改，交付日期也同时更新
                setDeliveryDateByBizDate("fobizdate", "deliverydate",focusRow);
                // All three delivery dates are refreshed whether or not isoptionaltraction is set,
                // so both delivery modes follow the new fobizdate.
                setDeliveryDateByBizDate("fobizdate", "deliverystartdate",focusRow);
                setDeliveryDateByBizDate("fobizdate", "deliveryenddate",focusRow);
                break;
            case "deliverydate":
                checkDelDate(focusRow,"fobizdate", "deliverydate");

                break;
            case "deliverystartdate":
            case "deliveryenddate":
                // A change to either end of the delivery window re-checks both the start and the
                // end against fobizdate.
                checkDelDate(focusRow,"fobizdate", "deliverystartdate");
                checkDelDate(focusRow,"fobizdate", "deliveryenddate");
                break;
            case "expectratetop":
                // The third argument names the field just edited, so checkRate can tell which
                // bound moved.
                checkRate(focusRow,"expectratebottom", "expectratetop","expectratetop");

                break;
            case "expectratebottom":
                checkRate(focusRow,"expectratebottom", "expectratetop","expectratebottom");
                break;
            case "isoptionaltraction":
                // True means the delivery window is in use, so the single deliverydate is cleared.
                // False clears the start and end pair, leaving only one delivery form on the row.
                boolean op= (Boolean)this.getModel().getValue("isoptionaltraction", focusRow);
                if(op){
                    this.getModel().setValue("deliverydate",null,focusRow);
                }else{
                    this.getModel().setValue("deliverystartdate",null,focusRow);
                    this.getModel().setValue("deliveryenddate",null,focusRow);
                }
                break;
            default: break;
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // If the user is selling and picks currencytypein, or buying and picks currencytypeout,
        // the lookup is built with "in". The other side, and any other businesstype value, uses
        // "not in". For example, with sell, currencytypeout gets "not in".
        String key = ((BasedataEdit)evt.getSource()).getKey();
        if("currencytypein".equals(key) || "currencytypeout".equals(key)){
            String busType = (String)getModel().getValue("businesstype");
            if((ForexBizTypeEnum.sell.getValue().equals(busType)&&"currencytypein".equals(key))
                    ||(ForexBizTypeEnum.buy.getValue().equals(busType)&&"currencytypeout".equals(key))){
                getCurrType(evt,"in");
            }else {
                getCurrType(evt,"not in");
            }
        }
    }
}
