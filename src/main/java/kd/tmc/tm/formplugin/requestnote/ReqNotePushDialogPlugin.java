/*
 * Shows the entry rows of one foreign-exchange request note so the user can pick rows and amounts
 * to push into trade bills. The rows are filled once when the dialog is created, and every row is
 * selected after binding. Amount edits are checked against each row's remaining pushable amount
 * before they post back. The OK button is blocked when no row is selected. Clicking it builds a
 * ReqNote2ForexPushParam from the selected rows, returns it to the parent page as a JSON string
 * and closes the dialog.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.constant.ParamKeyConst;
import kd.tmc.tm.common.entity.ReqNote2ForexPushParam;
import kd.tmc.tm.common.helper.ReqNoteHelper;
import kd.tmc.tm.common.validator.Validator;

/**
 * 外汇申请单下推交易单弹窗。
 */
public class ReqNotePushDialogPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		// 注册界面事件
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 未传入申请单ID时不做处理
		if (!(getView().getFormShowParameter().getCustomParams()
				.containsKey(ParamKeyConst.REQ_NOTE_ID))) {
			return;
		}

		// 只加载当前申请单
		Object reqNoteId = getView().getFormShowParameter().getCustomParam(ParamKeyConst.REQ_NOTE_ID);
		// producttype is dereferenced right after this validation with no null check, so billno
		// and producttype must be present on the loaded note.
		DynamicObject reqBill = BusinessDataServiceHelper.loadSingle(reqNoteId, "tm_reqnote");

		Validator.validateAndThrowException(reqBill, "billno", "producttype");

		// 给产品类型赋值
		DynamicObject productType = reqBill.getDynamicObject("producttype");
		String productTypeId = productType.getString("id");
		getModel().setValue("producttype", productType);
		// The entry collection and every source field name below are looked up by productTypeId,
		// so spot, forward and swap notes all map onto the same dialog columns.
		String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);

		// 复制申请单分录信息到弹窗界面
		DynamicObjectCollection list = reqBill.getDynamicObjectCollection(entryEntityProp);
		for (DynamicObject row : list) {
			// For swaps only rows whose end is not "farend" are copied, so one push covers the
			// near end only.
			if (ProductTypeEnum.FOREXSWAPS.getId().equals(productTypeId)) {
				// 掉期做单次下推，过滤远端
				if ("farend".equals(row.get("end"))) {
					continue;
				}
			}

			// The index returned here addresses every setValue for this row.
			int index = getModel().createNewEntryRow("entryentity");
			if (ProductTypeEnum.FOREXSWAPS.getId().equals(productTypeId)) {
				getModel().setValue("swapdir", row.get("end"), index);
			}
			if (ProductTypeEnum.FOREXFORWARD.getId().equals(productTypeId)) {
				getModel().setValue("isdaterange", row.get("isoptionaltraction"), index);
				getModel().setValue("deliverydate_start", row.get("deliverystartdate"), index);
				getModel().setValue("deliverydate_end", row.get("deliveryenddate"), index);
			}
			// rowid keeps the source entry id, which click() uses as the key in the push
			// parameter.
			getModel().setValue("rowid", row.get("id"), index);
			getModel().setValue("bizdate", row.get(ReqNoteHelper.bizDateProp(productTypeId)), index);
			getModel().setValue("deliverydate", row.get(ReqNoteHelper.deliveryDateProp(productTypeId)), index);
			getModel().setValue("biztype", row.get(ReqNoteHelper.bizTypeProp(productTypeId)), index);
			getModel().setValue("buycurrency", row.get(ReqNoteHelper.buyCurrencyProp(productTypeId)), index);
			getModel().setValue("sellcurrency", row.get(ReqNoteHelper.sellCurrencyProp(productTypeId)), index);

			// 申请金额不为空时，以剩余可下推金额作为默认值，否则为0
			String buyAmountProp = ReqNoteHelper.buyAmountProp(productTypeId);
			String sellAmountProp = ReqNoteHelper.sellAmountProp(productTypeId);

			// Both amount columns default to the same remaining amount when the source has both.
			// Example: buy amount filled, sell amount empty, remaining 1000 gives buyamount 1000
			// and sellamount 0.
			Object restAmt = row.get((ReqNoteHelper.restAmtProp(productTypeId)));
			getModel().setValue("buyamount",
					EmptyUtil.isNoEmpty(row.get(buyAmountProp)) ? restAmt : BigDecimal.ZERO, index);

			getModel().setValue("sellamount",
					EmptyUtil.isNoEmpty(row.get(sellAmountProp)) ? restAmt : BigDecimal.ZERO, index);

			getModel().setValue("currency", row.get(ReqNoteHelper.currencyProp(productTypeId)), index);
			// restamt is the upper bound that beforeFieldPostBack and click() compare entered
			// amounts against.
			getModel().setValue("restamt", restAmt, index);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Each pass calls selectRows again with the array filled so far, so the last call selects
		// every row. With 3 rows it passes {0,1,2}.
		if (getModel().getEntryRowCount("entryentity") != 0) {
			int[] arr = new int[getModel().getEntryRowCount("entryentity")];
			for (int i = 0; i < getModel().getEntryRowCount("entryentity"); i++) {
				arr[i] = i;
				((EntryGrid) getView().getControl("entryentity")).selectRows(arr, 0);// 默认全选
			}
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();

		// 确定拉取数据，系统进行下一步操作
		if ("btnok".equals(key)) {
			// 如果没有勾选一行可用的数据，则进行提示
			int[] selectRows = ((EntryGrid) getView().getControl("entryentity")).getSelectRows();
			// Cancelling here stops click() from running with an empty selection.
			if (selectRows.length == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "ReqNoteBaseEdit_4", "tmc-tm-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		// 确定下推动作，向父页面返回要下推的数据行
		int[] selectRows = ((EntryGrid) getView().getControl("entryentity")).getSelectRows();

		ReqNote2ForexPushParam param = new ReqNote2ForexPushParam();
		// Selected rows missing rowid or restamt are skipped without any message.
		for (int i : selectRows) {
			if (EmptyUtil.isEmpty(getModel().getValue("rowid", i)) || EmptyUtil.isEmpty(getModel().getValue("restamt", i))) {
				continue;
			}
			long rowId = (long) getModel().getValue("rowid", i);
			DynamicObject currency = (DynamicObject) getModel().getValue("currency", i);
			DynamicObject buyCurrency = (DynamicObject) getModel().getValue("buycurrency", i);
			DynamicObject sellCurrency = (DynamicObject) getModel().getValue("sellcurrency", i);
			BigDecimal buyAmount = (BigDecimal) getModel().getValue("buyamount", i);
			BigDecimal sellAmount = (BigDecimal) getModel().getValue("sellamount", i);
			BigDecimal restAmt = (BigDecimal) getModel().getValue("restamt", i);

			// The side being checked is the one whose currency equals the row's currency. If that
			// side's amount exceeds restamt, the whole push stops and nothing is returned.
			// Example: currency USD, buy currency USD, buyamount 1200, restamt 1000 shows the tip.
			if ((currency != null && buyCurrency != null && currency.getLong("id") == buyCurrency.getLong("id"))
					&& buyAmount.compareTo(restAmt) > 0
					|| (currency != null && sellCurrency != null && currency.getLong("id") == sellCurrency.getLong("id"))
					&& sellAmount.compareTo(restAmt) > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("选定行的录入金额大于可下推金额，请重新输入。",
						"ReqNotePushDialogPlugin_3", "tmc-tm-formplugin", new Object[0]));
				return;
			}

			// When both buy and sell currency equal the row currency, the sell block runs second
			// and overwrites the buy direction and amount for the same rowId.
			if ((currency != null && buyCurrency != null && currency.getLong("id") == buyCurrency.getLong("id"))
					&& buyAmount.compareTo(restAmt) <= 0) {
				param.getRowIdSet().add(rowId);
				param.getRowId2dirMap().put(rowId, "buy");
				param.getRowId2AmountMap().put(rowId, buyAmount);
			}
			if ((currency != null && sellCurrency != null && currency.getLong("id") == sellCurrency.getLong("id"))
					&& sellAmount.compareTo(restAmt) <= 0) {
				param.getRowIdSet().add(rowId);
				param.getRowId2dirMap().put(rowId, "sell");
				param.getRowId2AmountMap().put(rowId, sellAmount);
			}
		}

		// This is reached when no selected row had a currency matching its buy or sell side.
		if (EmptyUtil.isEmpty(param.getRowIdSet())) {
			this.getView().showTipNotification(ResManager.loadKDString("选定行的可下推金额等于0，无法下推交易单。",
					"ReqNotePushDialogPlugin_2", "tmc-tm-formplugin", new Object[0]));
			return;
		}

		// producttype was set on the model in afterCreateNewData.
		DynamicObject productType = (DynamicObject) getModel().getValue("producttype");
		String productTypeId = productType.getString("id");
		param.setProductTypeId(productTypeId);
		param.validate();

		String paramStr = SerializationUtils.toJsonString(param);
		getView().returnDataToParent(paramStr);
		getView().close();
	}

	public void beforeFieldPostBack(BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
		Control source = (Control) beforeFieldPostBackEvent.getSource();
		String key = source.getKey();
		int rowIndex = beforeFieldPostBackEvent.getRowIndex();

		switch (key) {
		case "buyamount":
		case "sellamount":
			Object value = beforeFieldPostBackEvent.getValue();
			// The posted value arrives as a String, and an empty value counts as zero.
			BigDecimal amount = EmptyUtil.isNoEmpty(value) ? new BigDecimal((String) value) : BigDecimal.ZERO;
			BigDecimal restAmt = (BigDecimal) getModel().getValue("restamt", rowIndex);
			if (restAmt == null) {
				restAmt = BigDecimal.ZERO;
			}
			// Both checks can fire for one edit. Cancelling and then calling updateView restores
			// the previous value on screen. Example: restamt 500 and input "600" fails the second
			// check. A null restamt is treated as 0, so any positive input is rejected.
			if (amount.compareTo(BigDecimal.ZERO) <= 0) {
				getView().showTipNotification(ResManager.loadKDString("请输入大于0的金额。", "ReqNotePushDialogPlugin_0", "tmc-tm-formplugin", new Object[0]));
				beforeFieldPostBackEvent.setCancel(true);
				getView().updateView(key, rowIndex);
			}
			if (EmptyUtil.isNoEmpty(amount) && amount.compareTo(restAmt) > 0) {
				getView().showTipNotification(ResManager.loadKDString("不能超出可下推金额，请重新录入。", "ReqNotePushDialogPlugin_1", "tmc-tm-formplugin", new Object[0]));
				beforeFieldPostBackEvent.setCancel(true);
				getView().updateView(key, rowIndex);
			}
			break;
		default:
			break;
		}
	}
}
