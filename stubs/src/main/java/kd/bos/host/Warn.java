/*
 * Part of the stand-in host: the early-warning engine. A scheme's metadata names its "dataSource"
 * (class) and "dataSourceId", its "messageCompiler", its "conditionForm" and its messages
 * ("singleMessage", "mergeMessage", with {field} placeholders). The condition is kept as JSON, as the
 * platform stores it, and read back as fastjson objects with whole numbers as Long.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnConditionForm;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultBillMessageCompiler;

/**
 * Drives one warning scheme through a fixed order. open records the scheme name and its condition,
 * as JSON, in two static fields, then shows the scheme's condition form. saveCondition replaces
 * that JSON once a condition-form plug-in's check passes. run rebuilds the context from the saved
 * JSON and asks the data source for its fields, filter and rows; if any row came back, it builds
 * one message per row and then a merged message. The scheme name is set only by open, so run needs
 * open first. gridLookup lists the numbers of the referenced records that pass every filter the
 * lookup event holds after its listeners have run.
 */
final class Warn {
    private static String scheme;
    private static String saved;

    private Warn() {
    }

    /** Opens the scheme's condition form on the saved condition. */
    static void open(String name, JSONObject params) {
        scheme = name;
        saved = params == null ? "{}" : params.toJSONString();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(Meta.form(name).getString("conditionForm"));
        param.getCustomParams().putAll(read(saved));
        Forms.view(param, null).open(null);
    }

    /** Saves the condition of the form in front, if its check passes. */
    static void saveCondition(HostView view) {
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof IEarlyWarnConditionForm) {
                EarlyWarnConditionCheckResult check = ((IEarlyWarnConditionForm) p).checkCustomParams();
                if (!check.isSuccess()) {
                    Transcript.line("condition refused: " + check.getMessage());
                    return;
                }
                saved = JSON.toJSONString(stored(((IEarlyWarnConditionForm) p).getCustomParams()));
                Transcript.line("condition saved " + saved);
            }
        }
    }

    /** Runs the scheme on the saved condition: the message fields, the data, then the messages. */
    static void run() {
        JSONObject meta = Meta.form(scheme);
        IEarlyWarnDataSource source = create(meta.getString("dataSource"));
        String id = meta.getString("dataSourceId");
        Transcript.line("message fields " + source.getSingleMessageFieldTree(id).getChildren() + ", merged "
                + source.getMergeMessageFieldTree(id).getChildren() + ", standard filter columns " + source.getCommonFilterColumns(id));
        EarlyWarnContext context = new EarlyWarnContext(read(saved), new EarlyWarnElement(id));
        DynamicObjectCollection data = source.getData(id, source.buildFilter(id, new FilterCondition(), context), context);
        context.setData(data);
        Transcript.line("warning data: " + data.size() + " rows");
        for (DynamicObject row : data) {
            Transcript.line("row org=" + Values.show(row.get("org")) + " protecttype=" + Values.show(row.get("protecttype"))
                    + " amount=" + Values.show(row.get("amount")));
        }
        if (data.isEmpty()) {
            return;
        }
        DefaultBillMessageCompiler compiler = create(meta.getString("messageCompiler"));
        String single = meta.getString("singleMessage");
        for (DynamicObject row : data) {
            String text = compiler.getSingleMessage(single, placeholders(single), row, context);
            Transcript.line("message (" + context.getEarlyWarn().getDataSourceId() + "): " + text);
        }
        String merge = meta.getString("mergeMessage");
        Transcript.line("merged message: " + compiler.getMergeMessage(merge, placeholders(merge), context));
    }

    /** The user opens the lookup of a filter-grid field on the form in front. */
    static void gridLookup(HostView view, String field) {
        JSONObject controls = view.meta.getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            if (!"filtergrid".equals(controls.getString(key))) {
                continue;
            }
            FilterGrid grid = view.getControl(key);
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(grid, field);
            for (BeforeFilterF7SelectListener l : grid.getBeforeF7SelectListeners()) {
                l.beforeF7Select(e);
            }
            List<QFilter> filters = new ArrayList<>(e.getQfilters());
            filters.addAll(e.getCustomQFilters());
            DynamicProperty p = Meta.type(grid.getEntityNumber()).getProperty(field.split("\\.")[0]);
            List<String> offered = new ArrayList<>();
            for (DynamicObject record : Store.rows(p.getRefEntity())) {
                boolean ok = true;
                for (QFilter f : filters) {
                    ok &= f.test(record);
                }
                if (ok) {
                    offered.add(record.getString("number"));
                }
            }
            Transcript.line("lookup on " + field + " lists " + offered);
        }
    }

    /** A condition value as stored: a reference as {id, number, name}. */
    private static Object stored(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            JSONObject ref = new JSONObject(new LinkedHashMap<>());
            ref.put("id", d.getPkValue());
            ref.put("number", d.get("number"));
            ref.put("name", d.get("name"));
            return ref;
        }
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put(e.getKey().toString(), stored(e.getValue()));
            }
            return out;
        }
        return v;
    }

    /** Stored JSON read back, whole numbers as Long. */
    private static JSONObject read(String json) {
        return (JSONObject) longs(JSON.parseObject(json));
    }

    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                e.setValue(longs(e.getValue()));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, longs(a.get(i)));
            }
        }
        return v;
    }

    private static List<String> placeholders(String expression) {
        List<String> fields = new ArrayList<>();
        Matcher m = Pattern.compile("\\{([\\w.]+)\\}").matcher(expression);
        while (m.find()) {
            fields.add(m.group(1));
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("class " + className, e);
        }
    }
}
