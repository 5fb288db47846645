/*
 * Part of the stand-in host: bill conversion by a rule in the metadata folder: "source" and "target"
 * entities, "plugins", an optional "sourceEntry" (one target per entry row, else one per bill),
 * "fields" (target field -> source key, or "=text" for a constant) and "load" (more source keys the
 * plug-ins read). A source key is a header field, an entry field, "entry.id" or a path such as
 * "currency.number". The plug-ins' row conditions and filters limit the selected bills; targets are
 * saved when the push saves.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Convert {

    private Convert() {
    }

    /** Converts the selected source bills by the rule; returns the target bills. */
    public static List<DynamicObject> run(String ruleId, List<ListSelectedRow> selected, OperateOption option, boolean save) {
        JSONObject rule = Meta.form(ruleId);
        MainEntityType source = Meta.type(rule.getString("source"));
        MainEntityType target = Meta.type(rule.getString("target"));
        String entry = rule.getString("sourceEntry");
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        JSONArray classes = rule.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                p.setContext(source, target, option);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + classes.getString(i) + " of rule " + ruleId, e);
            }
        }
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(selected);
        for (AbstractConvertPlugIn p : plugins) {
            p.beforeBuildRowCondition(condition);
        }
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            pks.add(row.getPrimaryKeyValue());
        }
        List<QFilter> filters = new ArrayList<>(Collections.singletonList(new QFilter("id", "in", pks)));
        filters.addAll(condition.getCustQFilters());
        BeforeGetSourceDataEventArgs before = new BeforeGetSourceDataEventArgs(filters);
        for (AbstractConvertPlugIn p : plugins) {
            p.beforeGetSourceData(before);
        }
        JSONObject fields = rule.getJSONObject("fields") == null ? new JSONObject() : rule.getJSONObject("fields");
        Set<String> keys = new LinkedHashSet<>(Collections.singletonList("id"));
        if (entry != null) {
            keys.add(entry + ".id");
        }
        for (Object key : fields.values()) {
            if (!key.toString().startsWith("=")) {
                keys.add(key.toString().toLowerCase());
            }
        }
        JSONArray load = rule.getJSONArray("load");
        for (int i = 0; load != null && i < load.size(); i++) {
            keys.add(load.getString(i).toLowerCase());
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String key : keys) {
            fldProperties.put(key, new DynamicProperty(key, "text", null));
        }
        List<DynamicObject> rows = sourceRows(source, entry, keys, filters);
        if (rows.isEmpty()) {
            Transcript.line("push of rule " + ruleId + " finds no source row" + (condition.getCustFilterDesc() == null ? "" : " meeting: " + condition.getCustFilterDesc()));
            return new ArrayList<>();
        }
        AfterGetSourceDataEventArgs after = new AfterGetSourceDataEventArgs(fldProperties, rows);
        for (AbstractConvertPlugIn p : plugins) {
            p.afterGetSourceData(after);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject bill = new DynamicObject(target);
            if (target.getProperty("billstatus") != null) {
                bill.set("billstatus", "A");
            }
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                String from = f.getValue().toString();
                bill.set(f.getKey(), from.startsWith("=") ? from.substring(1) : row.get(from.toLowerCase()));
            }
            ExtendedDataEntity data = new ExtendedDataEntity(bill);
            data.setValue("ConvertSource", new ArrayList<>(Collections.singletonList(row)));
            set.add(target.getName(), data);
            bills.add(bill);
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fldProperties);
        for (AbstractConvertPlugIn p : plugins) {
            p.afterFieldMapping(mapped);
        }
        for (DynamicObject bill : bills) {
            if (save) {
                Store.save(target.getName(), bill);
            }
            Transcript.line((save ? "push saves " : "push gives ") + show(bill));
        }
        return bills;
    }

    private static List<DynamicObject> sourceRows(MainEntityType source, String entry, Set<String> keys, List<QFilter> filters) {
        List<DynamicObject> rows = new ArrayList<>();
        // Source bills come from the in-memory store, and each filter is tested here row by row,
        // where the platform reads them with a database query.
        for (DynamicObject record : Store.rows(source.getName())) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            } else {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                boolean ok = true;
                for (QFilter f : filters) {
                    ok &= f.test(path -> QFilter.resolve(from(source, entry, record, entryRow, path), strip(entry, path)));
                }
                if (!ok) {
                    continue;
                }
                DynamicObject row = new DynamicObject(null);
                for (String key : keys) {
                    List<Object> values = QFilter.resolve(from(source, entry, record, entryRow, key), strip(entry, key));
                    row.set(key, Values.key(values.isEmpty() ? null : values.get(0)));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Whether a source key is read from the entry row or from the bill. */
    private static DynamicObject from(MainEntityType source, String entry, DynamicObject record, DynamicObject entryRow, String key) {
        String head = key.toLowerCase().split("\\.")[0];
        if (entry == null || entryRow == null || source.getProperty(head) != null && !head.equals(entry)) {
            return record;
        }
        DynamicObjectType rowType = ((EntryProp) source.getProperty(entry)).getItemType();
        return head.equals(entry) || rowType.getProperty(head) != null ? entryRow : record;
    }

    private static String strip(String entry, String key) {
        String k = key.toLowerCase();
        return entry != null && k.startsWith(entry + ".") ? k.substring(entry.length() + 1) : k;
    }

    /** The bill's filled header fields by name, for the transcript. */
    static String show(DynamicObject bill) {
        StringBuilder b = new StringBuilder(bill.getDataEntityType().getName() + ":");
        java.util.TreeMap<String, IDataEntityProperty> byName = new java.util.TreeMap<>();
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            byName.put(p.getName(), p);
        }
        for (IDataEntityProperty p : byName.values()) {
            Object v = bill.get(p.getName());
            Object k = Values.key(v);
            boolean empty = k == null || "".equals(k) || Boolean.FALSE.equals(k) || k instanceof List && ((List<?>) k).isEmpty()
                    || k instanceof Number && Values.toDecimal(k).signum() == 0;
            if (!empty && !"id".equals(p.getName())) {
                b.append(' ').append(p.getName()).append('=').append(Values.show(v));
            }
        }
        return b.toString();
    }
}
