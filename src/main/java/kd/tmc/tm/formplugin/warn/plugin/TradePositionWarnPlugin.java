/*
 * Collects the parameters of an early-warning condition: amount, dimension, currency and fxquote
 * fields, plus a filter grid over the tm_forex entity. When the form opens, beforeBindData resets
 * the grid to an empty condition with a fixed set of fields and copies saved custom params into
 * the model. afterBindData then restores the saved grid condition, so it has to run after that
 * reset. checkCustomParams reports the first empty field, and getCustomParams writes the fields
 * and the grid condition back under the same keys the bind methods read. Product-type lookups
 * inside the grid are limited to four forex product types through beforeF7Select.
 */
package kd.tmc.tm.formplugin.warn.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnConditionForm;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradePositionWarnPlugin extends AbstractFormPlugin implements IEarlyWarnConditionForm, BeforeFilterF7SelectListener {


    @Override
    public Map<String, Object> getCustomParams() {

        FilterGrid filterGrid = getView().getControl("filtergridap");
        //获取筛选控件的状态
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // The grid condition is serialized to JSON so it can travel as a single map value.
        // afterBindData reads it back with FilterCondition.class.
        FilterCondition condition = (FilterCondition) filterGridState.getFilterCondition();
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("amount", getModel().getValue("amount"));
        dataMap.put("dimension",getModel().getValue("dimension"));
        // Values are stored as the model holds them, but on reopening beforeBindData applies
        // currency and fxquote only if they arrive as JSON objects with an "id".
        dataMap.put("currency", getModel().getValue("currency"));
        dataMap.put("fxquote", getModel().getValue("fxquote"));
        dataMap.put("filtergridap", SerializationUtils.toJsonString(condition));

        return dataMap;
    }

    @Override
    public EarlyWarnConditionCheckResult checkCustomParams() {
        // Fields are checked in the order currency, amount, dimension, fxquote, and only the first
        // empty one is reported. For example, if both currency and amount are empty, the message
        // names only currency. The label comes from the tm_positionwarn_param metadata, so the
        // message shows the field's display name.
        if (EmptyUtil.isEmpty(getModel().getValue("currency"))) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tm_positionwarn_param");
            return EarlyWarnConditionCheckResult.failure(ResManager.loadKDString("%s不能为空。", "SettleAdjustFarPlugin_3", "tmc-tm-formplugin", new Object[]{((IDataEntityProperty) dataEntityType.getProperties().get("currency")).getDisplayName().getLocaleValue()}));
        } else if ( EmptyUtil.isEmpty(getModel().getValue("amount"))) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tm_positionwarn_param");
            return EarlyWarnConditionCheckResult.failure(ResManager.loadKDString("%s不能为空。", "SettleAdjustFarPlugin_3", "tmc-tm-formplugin", new Object[]{((IDataEntityProperty) dataEntityType.getProperties().get("amount")).getDisplayName().getLocaleValue()}));
        }else if (EmptyUtil.isEmpty(getModel().getValue("dimension"))) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tm_positionwarn_param");
            return EarlyWarnConditionCheckResult.failure(ResManager.loadKDString("%s不能为空。", "SettleAdjustFarPlugin_3", "tmc-tm-formplugin", new Object[]{((IDataEntityProperty) dataEntityType.getProperties().get("dimension")).getDisplayName().getLocaleValue()}));
        }else if (EmptyUtil.isEmpty(getModel().getValue("fxquote"))) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tm_positionwarn_param");
            return EarlyWarnConditionCheckResult.failure(ResManager.loadKDString("%s不能为空。", "SettleAdjustFarPlugin_3", "tmc-tm-formplugin", new Object[]{((IDataEntityProperty) dataEntityType.getProperties().get("fxquote")).getDisplayName().getLocaleValue()}));
        }
        // Reached only when all four fields are non-empty.
        return EarlyWarnConditionCheckResult.success("");
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        //自定义参数
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String commonFilterStr = parameter.getCustomParam("filtergridap");
        // When no condition was saved, as on first opening, the grid keeps the empty condition
        // that initFilterControl set during beforeBindData.
        if (EmptyUtil.isEmpty(commonFilterStr)) {
            return;
        }
        FilterCondition commonFilter = SerializationUtils.fromJsonString(commonFilterStr, FilterCondition.class);
        filterGrid.SetValue(commonFilter);
    }

    /**
     * The grid offers only these fields, the number and name of protecttype, org and currency on
     * tm_forex.
     */
    private static List<String> filterFieldKeys = new ArrayList<>();
    static {
        filterFieldKeys.add("protecttype.number");
        filterFieldKeys.add("protecttype.name");
        filterFieldKeys.add("org.number");
        filterFieldKeys.add("org.name");
        filterFieldKeys.add("currency.number");
        filterFieldKeys.add("currency.name");
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The grid is initialized here, before afterBindData. Otherwise this reset would wipe out
        // the restored condition.
        this.initFilterControl();
        FormShowParameter parameter = getView().getFormShowParameter();
        getModel().setValue("amount", parameter.getCustomParam("amount"));
        getModel().setValue("dimension", parameter.getCustomParam("dimension"));
        // Any other value shape is ignored, and the field keeps its default.
        if ((parameter.getCustomParam("currency") instanceof JSONObject)) {
            getModel().setValue("currency", ((JSONObject)parameter.getCustomParam("currency")).get("id"));
        }
        if ((parameter.getCustomParam("fxquote") instanceof JSONObject)) {
            getModel().setValue("fxquote", ((JSONObject)parameter.getCustomParam("fxquote")).get("id"));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        // Without this registration beforeF7Select is never called for lookups opened from the
        // grid.
        filterGrid.addBeforeF7SelectListener(this);
    }

    private void initFilterControl() {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        //主类实体标识
        filterGrid.setEntityNumber("tm_forex");
        //主数据的条件设置为空
        filterGrid.SetValue(new FilterCondition());
        //筛选字段
        filterGrid.setFilterFieldKeys(filterFieldKeys);
        // Sends the new entity, the empty condition and the field list to the client view.
        this.getView().updateView("filtergridap");
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        // contains() matches both protecttype.number and protecttype.name.
        if (e.getFieldName().contains("protecttype")) {
            // Limits the lookup to the ids of the forex spot, forward, swap and option product
            // types.
            e.addCustomQFilter(new QFilter("id", "in", new Object[]{Long.valueOf(ProductTypeEnum.FOREXSPOT.getId()), Long.valueOf(ProductTypeEnum.FOREXFORWARD.getId()), Long.valueOf(ProductTypeEnum.FOREXSWAPS.getId()), Long.valueOf(ProductTypeEnum.FOREXOPTION.getId())}));
        }
    }
}
