/*
 * Drives one row of the optionsinfo entry on the FX option request note. It hooks the currency
 * lookups on opcurrin and opcurrout, the same way the forward form does. When a currency or amount
 * changes, opcurrency is set to the currency opposite the filled amount: opcurrout when opamtin is
 * filled, opcurrin when opamtout is filled. setOpDirAmt and setTradeDir keep opdirect and
 * tradedirect consistent with each other and with the filled amount. Changing opquote toggles and
 * empties exerate, and changing opcurrency empties the fee bounds. Dates and fee bounds are
 * checked with inherited helpers, keyed by the edited row.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;

/**
 * @Description: 外汇期权请求单插件
 */
public class ReqNoteOptionsEdit extends RequestNoteEdit implements BeforeF7SelectListener {
    /**
     * Both controls are used without a null check, so this form must contain opcurrin and
     * opcurrout for the lookup filter in beforeF7Select to apply.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit opcurrin = this.getView().getControl("opcurrin");
        opcurrin.addBeforeF7SelectListener(this);

        BasedataEdit opcurrout = this.getView().getControl("opcurrout");
        opcurrout.addBeforeF7SelectListener(this);
    }
    //字段值改变时
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry is read. Its row index is the optionsinfo row the
        // handlers below update.
        ChangeData changeData = e.getChangeSet()[0];
        // 获取当前行号
        int focusRow = changeData.getRowIndex();
        switch (name) {
            case "opbustype":
                setDeftCurrency("optionsinfo", changeData);
                break;
            case "opcurrin":
                doAfterCurrChange(focusRow,"opamtin", "opcurrin","opcurrout","opquote");
                // When the filled amount is opamtin, opcurrency becomes opcurrout. When both
                // amounts are filled, the second assignment runs last, so opcurrency ends up as
                // opcurrin.
                if(EmptyUtil.isNoEmpty(getModel().getValue("opamtin",focusRow))){
                    getModel().setValue("opcurrency",getModel().getValue("opcurrout",focusRow),focusRow);
                }
                if(EmptyUtil.isNoEmpty(getModel().getValue("opamtout",focusRow))){
                    getModel().setValue("opcurrency",getModel().getValue("opcurrin",focusRow),focusRow);
                }
                break;
            case "opcurrout":
                doAfterCurrChange(focusRow,"opamtout", "opcurrin","opcurrout","opquote");
                // This repeats the opcurrin logic, so opcurrency follows whichever currency side
                // was just changed.
                if(EmptyUtil.isNoEmpty(getModel().getValue("opamtin",focusRow))){
                    getModel().setValue("opcurrency",getModel().getValue("opcurrout",focusRow),focusRow);
                }
                if(EmptyUtil.isNoEmpty(getModel().getValue("opamtout",focusRow))){
                    getModel().setValue("opcurrency",getModel().getValue("opcurrin",focusRow),focusRow);
                }
                break;
            case "opamtin":
                clearAmount(focusRow,"opamtin","opamtout");
                if(EmptyUtil.isNoEmpty(getModel().getValue("opamtin",focusRow))){
                    // With opamtin filled, a buy tradedirect yields opdirect call and a sell
                    // yields put.
                    setOpDirAmt(focusRow,"call","put");

                    // Setting opcurrency leads to the opcurrency case below, which empties
                    // opfeebottom and opfeetop.
                    getModel().setValue("opcurrency",getModel().getValue("opcurrout",focusRow),focusRow);
                }
                break;
            case "opamtout":
                clearAmount(focusRow,"opamtout","opamtin");
                if(EmptyUtil.isNoEmpty(getModel().getValue("opamtout",focusRow))){
                    // This mirrors the opamtin case. With opamtout filled, buy yields opdirect
                    // put, sell yields call, and opcurrency becomes opcurrin.
                    setOpDirAmt(focusRow,"put","call");
                    getModel().setValue("opcurrency",getModel().getValue("opcurrin",focusRow),focusRow);
                }
                break;
            case "opdirect":
                if(EmptyUtil.isNoEmpty(getModel().getValue("opamtin",focusRow))){
                    // With opamtin filled, setTradeDir maps call to tradedirect buy and put to
                    // sell. With opamtout filled, call maps to sell and put to buy. If both
                    // amounts are filled, the opamtout mapping runs last and wins.
                    setTradeDir(focusRow, "opamtin","buy","sell");
                }
                if(EmptyUtil.isNoEmpty(getModel().getValue("opamtout",focusRow))){
                    setTradeDir(focusRow,"opamtout","sell","buy");
                }
                break;
            case "opquote":
                setExeRateEnable(focusRow,"opquote","exerate");
                // The execution rate is emptied after every quotation change, even when the field
                // stays enabled.
                getModel().setValue("exerate",null,focusRow);
                break;
            case "opbizdate":
                setDeliveryDateByBizDate("opbizdate","opdeliverydate",focusRow);
                break;
            case "opdeliverydate":
                checkDelDate(focusRow,"opbizdate","opdeliverydate");
                break;
            case "opcurrency":
                this.getModel().setValue("opfeebottom", null, focusRow);
                this.getModel().setValue("opfeetop", null,focusRow);
                break;
            case "opfeebottom":
                checkRate(focusRow,"opfeebottom","opfeetop","opfeebottom");
                break;
            case "opfeetop":
                checkRate(focusRow,"opfeebottom","opfeetop","opfeetop");
                break;
            default: break;
        }
    }

    //根据标价方式,控制期权执行汇率的可编辑性
    private void setExeRateEnable(int focusRow, String quotName, String rate) {
        // An empty quotation disables exerate on that row only; any filled value enables it.
        if(EmptyUtil.isEmpty(getModel().getValue(quotName, focusRow))){
            getView().setEnable(false, focusRow, rate);
        }else {
            getView().setEnable(true, focusRow, rate);
        }
    }

    //根据交易方向,设置期权方向
    private void setOpDirAmt(int focusRow, String buyOpDir,String sellOpDir) {
        // A filled tradedirect takes priority and decides opdirect. Only when tradedirect is empty
        // is the direction worked out the other way, from an existing opdirect.
        String tradedir = (String)getModel().getValue("tradedirect", focusRow);
        if(EmptyUtil.isNoEmpty(tradedir)){
            if("buy".equals(tradedir)){
                this.getModel().setValue("opdirect",buyOpDir, focusRow);
            }else if("sell".equals(tradedir)) {
                this.getModel().setValue("opdirect",sellOpDir, focusRow);
            }
        }else{
            String opdir = (String)getModel().getValue("opdirect", focusRow);
            if(EmptyUtil.isNoEmpty(opdir)){
                // opamtin is checked before opamtout, so when both amounts are filled the opamtin
                // mapping is used.
                if(EmptyUtil.isNoEmpty(getModel().getValue("opamtin", focusRow))){
                    setTradeDir(focusRow, "opamtin","buy","sell");
                }else  if(EmptyUtil.isNoEmpty(getModel().getValue("opamtout", focusRow))){
                    setTradeDir(focusRow,"opamtout","sell","buy");
                }
            }
        }

    }

    //根据期权方向,设置交易方向
    private void setTradeDir(int focusRow, String opAmt,String callTradeDir,String putTradeDir) {
        String opdir = (String)getModel().getValue("opdirect", focusRow);
        // Both the given amount and opdirect must be filled. An opdirect other than call or put
        // leaves tradedirect unchanged.
        if(EmptyUtil.isNoEmpty(getModel().getValue(opAmt, focusRow)) && EmptyUtil.isNoEmpty(opdir)){
            if("call".equals(opdir)){
               getModel().setValue("tradedirect", callTradeDir, focusRow);
            }else if("put".equals(opdir)) {
                getModel().setValue("tradedirect",putTradeDir, focusRow);
            }
        }

    }

    /**
     * The same rule as the forward form, using opbustype: selling while picking opcurrin, or
     * buying while picking opcurrout, passes "in". Every other combination, including an empty
     * opbustype, passes "not in".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit)evt.getSource()).getKey();
        if("opcurrin".equals(key) || "opcurrout".equals(key)){
            String busType = (String)getModel().getValue("opbustype");
            if((ForexBizTypeEnum.sell.getValue().equals(busType)&&"opcurrin".equals(key))
                    ||(ForexBizTypeEnum.buy.getValue().equals(busType)&&"opcurrout".equals(key))){
                getCurrType(evt,"in");
            }else {
                getCurrType(evt,"not in");
            }
        }
    }
}
