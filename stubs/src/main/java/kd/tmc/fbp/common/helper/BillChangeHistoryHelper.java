/*
 * Stand-in for the shared treasury library's bill change history. A version of a bill is a record of
 * the history entity (fcs_changehistory): "billentity" and "billid" name the bill, "version" orders
 * its versions, "billinfo" holds the bill as it was (JSON), and "applyentity"/"applyid"/"applybillno"
 * the change request that followed it.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.host.HostView;
import kd.bos.host.Snapshots;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class BillChangeHistoryHelper {

    public static DynamicObject getChangeHistoryById(Long id, String historyEntity) {
        return Store.load(historyEntity, id);
    }

    /** The versions of a bill, oldest first. */
    public static List<DynamicObject> getChangeHistories(String billEntity, Object billId, String historyEntity) {
        List<DynamicObject> versions = new ArrayList<>();
        for (DynamicObject h : Store.rows(historyEntity)) {
            if (billEntity.equalsIgnoreCase(h.getString("billentity")) && Values.same(billId, h.get("billid"))) {
                versions.add(Store.load(historyEntity, h.getPkValue()));
            }
        }
        versions.sort((a, b) -> Values.compare(a.get("version"), b.get("version")));
        return versions;
    }

    /** The bill as the history record keeps it. */
    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        Object info = history.get("billinfo");
        JSONObject json = info instanceof JSONObject ? (JSONObject) info : JSON.parseObject(String.valueOf(info));
        return Snapshots.fromJson(history.getString("billentity"), json);
    }

    /** Whether the bill has a later version, and that version's bill (null for the latest). */
    public static Pair<Boolean, DynamicObject> getNextChangeHistory(DynamicObject history, String historyEntity) {
        for (DynamicObject h : getChangeHistories(history.getString("billentity"), history.get("billid"), historyEntity)) {
            if (Values.compare(h.get("version"), history.get("version")) > 0) {
                return Pair.of(Boolean.TRUE, deserializeBillInfo(h));
            }
        }
        return Pair.of(Boolean.FALSE, null);
    }

    /** Highlights the header fields whose value in the shown bill differs from the compared one. */
    public static void showChangePropForFormView(DynamicObject shown, DynamicObject compare, IFormView view) {
        for (IDataEntityProperty p : shown.getDataEntityType().getProperties()) {
            String kind = ((DynamicProperty) p).getKind();
            if (!"id".equals(p.getName()) && !"entry".equals(kind) && !Values.same(shown.get(p.getName()), compare.get(p.getName()))) {
                ((HostView) view).setState("highlighted", p.getName(), Boolean.TRUE);
            }
        }
    }

    /** Highlights the cells of an entry field that differ, rows matched by position. */
    public static void showChangePropForEntryGrid(DynamicObject shown, DynamicObject compare, String entryName, String entryKey, IFormView view) {
        DynamicObjectCollection rows = shown.getDynamicObjectCollection(entryName);
        DynamicObjectCollection others = compare.getDynamicObjectCollection(entryName);
        for (int i = 0; i < rows.size(); i++) {
            if (i >= others.size() || !Values.same(rows.get(i).get(entryKey), others.get(i).get(entryKey))) {
                ((HostView) view).setState("highlighted", entryKey + "[" + i + "]", Boolean.TRUE);
            }
        }
    }
}
