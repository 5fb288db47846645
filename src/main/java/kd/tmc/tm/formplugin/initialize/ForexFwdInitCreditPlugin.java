/*
 * Lets a forex-forward initialization bill pick a credit limit through the "credituse" F7 field.
 * Before the picker opens, the bill gets an id if it has none, its required fields are checked,
 * and a CreditLimitUseBean built from them is passed as the "KEY_F7PARAM" custom parameter. The
 * picker's JSON reply comes back through the "creditLimit" close callback and sets credituse.
 * Changing the counterparty, pair or amount clears the chosen limit. The credit fields are only
 * enabled while the counterparty's partyType is "bd_finorginfo"; this is applied on bind, on copy
 * and when the counterparty changes.
 */
package kd.tmc.tm.formplugin.initialize;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ForexFwdInitCreditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
    	BasedataEdit credit = this.getView().getControl("credituse");
        credit.addBeforeF7SelectListener(this);
    }
    
    @Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
    	String key = e.getProperty().getName();
    	if (StringUtils.equals(key, "credituse")) {
            // A lookup from typed text is cancelled, so a limit can only be chosen from the opened
            // list, where the custom parameter below is supplied.
            if ("getLookUpList".equals(e.getSourceMethod())){
                this.getView().showTipNotification(ResManager.loadKDString("请打开列表选择。","ForexCreditUsePlugin_4",
                		"tmc-tm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            
            Long id = (Long)this.getModel().getValue("id");
            
            // A new bill has no id yet, but the use bean needs one as its pkId, so an id is
            // generated and written back to the model first.
            if(id == null || id.equals(0L)) {
            	id = DB.genLongId(this.getModel().getDataEntityType().getName());
            	this.getModel().setValue("id", id);
            }
            // 校验是否可以选择额度
            if (!this.validate()) {
                e.setCancel(true);
                return;
            }
            // 调用加载授信额度方法，单据占用
            CreditLimitUseBean useBean = getUseBean(id);
            // 展示参数
            FormShowParameter showParameter = e.getFormShowParameter();
            // getUseBean returns null when the counterparty is not a financial institution; its
            // tip has already been shown by then.
            showParameter.setCustomParam("KEY_F7PARAM", useBean);
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            // The "creditLimit" action id is what closedCallBack matches on to accept the picker's
            // result.
            showParameter.setCloseCallBack(new CloseCallBack(this, "creditLimit"));
        }
    }
    
    // 校验
    private boolean validate() {
        // 授信类别
        if (EmptyUtil.isEmpty(this.getModel().getValue("creditvariety"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择授信类别。","ForexCreditUsePlugin_0",
                    "tmc-tm-formplugin", new Object[0]));
            return false;
        }
        // 交易对手
        if (EmptyUtil.isEmpty(this.getModel().getValue("counterparty"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择交易对手。","ForexCreditUsePlugin_1",
                    "tmc-tm-formplugin", new Object[0]));
            return false;
        }
        // 交易主体
        if (EmptyUtil.isEmpty(this.getModel().getValue("org"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择交易主体。","ForexFwdInitCreditPlugin_0",
                    "tmc-tm-formplugin", new Object[0]));
            return false;
        }
      	//币对
        if (EmptyUtil.isEmpty(this.getModel().getValue("currency"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择货币对。","ForexFwdInitCreditPlugin_1",
                    "tmc-tm-formplugin", new Object[0]));
            return false;
        }
        // 交易金额
        if (this.getModel().getEntryRowCount("entry_bs") == 2 && !EmptyUtil.isEmpty(this.getModel().getValue("amount_bs", 0))) {
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请先录入交易金额。","ForexFwdInitCreditPlugin_2",
                "tmc-tm-formplugin", new Object[0]));
        return false;
    }
    
    // 回调
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        final Object returnData = event.getReturnData();
        // Only a String reply is parsed, so closing the picker without choosing anything leaves
        // credituse unchanged.
        if ("creditLimit".equals(event.getActionId()) && returnData instanceof String) {
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
            getModel().setValue("credituse", res.getCreditLimitId());
        }
    }
    
    // 监听数据改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
    	String propName = args.getProperty().getName();
    	// Any change that affects the amount or the party makes the earlier limit stale, so it is
    	// cleared. A counterparty change also re-applies the enabling rule.
    	switch (propName) {
	    	case "counterparty":
	    		getModel().setValue("credituse", null); // 清空授信占用
	    		this.setEnable();
	    		break;
	    		
	    	case "pair":
	    	case "amount_bs":
	    		getModel().setValue("credituse", null); // 清空授信占用
	    		break;
	    		
	    	case "creditvariety":
	    		// Clearing the credit category clears the limit, but switching to another category
	    		// keeps it.
	    		if (EmptyUtil.isEmpty(getModel().getValue("creditvariety"))) {//授信类别
		            getModel().setValue("credituse", null);//授信占用
		        }
	    		break;
    	}
    }
    
    // 复制
    @Override
    public void afterCopyData(EventObject e) {
    	// A copied bill must not reuse the source bill's category or limit, so both are cleared
    	// before the enabling rule runs.
    	getModel().setValue("creditvariety", null);//授信类别
        getModel().setValue("credituse", null);//授信占用
        setEnable();
    }
    
    private void setEnable() {
    	DynamicObject counterparty = (DynamicObject) getModel().getValue("counterparty");// 交易对手
        // A missing counterparty yields an empty partyType, which disables and clears the credit
        // fields.
        String partyType = EmptyUtil.isNoEmpty(counterparty) ? counterparty.getString("partyType") : "";

        if ("bd_finorginfo".equals(partyType)) {
            getView().setEnable(true, new String[]{"creditvariety", "credituse"});
        } else {
            getView().setEnable(false, new String[]{"creditvariety", "credituse"});
            getModel().setValue("creditvariety", null);//授信类别
	        getModel().setValue("credituse", null);//授信占用
        }
	}
    
    /**
     * 调用加载授信额度方法，单据占用
     * @param id 入参
     */
    private CreditLimitUseBean getUseBean(final Long id) {
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(id);
        // With preOccupy false, the bean is built for the bill's own use of the limit.
        useBean.setPreOccupy(false);
        String entityName = this.getModel().getDataEntityType().getName();
        useBean.setEntityName(entityName);
        useBean.setOrgId(((DynamicObject)getModel().getValue("org")).getLong("id"));
        DynamicObject counterparty = (DynamicObject)getModel().getValue("counterparty");
        String partyType = counterparty.getString("partyType");
        if (!"bd_finorginfo".equals(partyType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择类型为合作金融机构的交易对手。","ForexCreditUsePlugin_5",
            		"tmc-tm-formplugin", new Object[0]));
            return null;
        }
        // The counterparty's party id is looked up in bd_finorginfo. If no record is found, an
        // exception is thrown instead of sending an incomplete bean.
        QFilter qFilter = new QFilter("id", "=", counterparty.getDynamicObject("party").getPkValue());
        DynamicObject finOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo", "id", new QFilter[] { qFilter });
        if(finOrg == null) {
        	throw new KDBizException(ResManager.loadKDString("交易对手对应的合作金融机构不存在，请检查。", "ForexFwdInitCreditPlugin_3", "tmc-tm-formplugin", new Object[0])); 
        }
        useBean.setFinOrgId(finOrg.getLong("id"));
        useBean.setCurrencyId(((DynamicObject)getModel().getValue("currency")).getLong("id"));//币对
        useBean.setCreditTypeId(((DynamicObject)getModel().getValue("creditvariety")).getLong("id"));//授信类别
        // The amount from row 0 of entry_bs is used as both the maximum and the business amount,
        // at the ratio Constants.ONE_HUNDRED.
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount_bs", 0);
        useBean.setMaxAmt(amount);
        useBean.setCreditRatio(Constants.ONE_HUNDRED);
        useBean.setBizAmt(amount);
        DynamicObject creditLimit = (DynamicObject)this.getModel().getValue("credituse");
        // Passes any limit already chosen so the picker can start from it; without one, the id is
        // null.
        useBean.setCreditLimitId(creditLimit != null ? creditLimit.getLong("id") : null);
        return useBean;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setEnable();
    }
}
