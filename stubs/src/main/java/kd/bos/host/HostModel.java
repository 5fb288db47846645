/*
 * Part of the stand-in host: the data model of an open form. setValue converts the value to the
 * field's kind and, when it really changes, tells every plug-in of the form through propertyChanged
 * (not between beginInit and endInit). A field name not on the header is looked up in the entries;
 * without a row it means the entry's current row.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * One data object backs the model, and the change flag is set by hand on each edit. While the init
 * counter is above zero, propertyChanged and afterAddRow are held back; beginInit and endInit nest
 * as a count.
 */
public class HostModel implements IDataModel {
    private final MainEntityType type;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private boolean changed;
    private int init;

    public HostModel(MainEntityType type, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        this.data = new DynamicObject(type);
    }

    public void load(DynamicObject data) {
        this.data = data;
        this.changed = false;
        currentRows.clear();
    }

    /** The entry a field belongs to, or null for a header field. */
    public String entryOf(String field) {
        if (type.getProperty(field) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(field) != null) {
                return p.getName();
            }
        }
        return null;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry.toLowerCase(), row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry.toLowerCase());
        return row != null ? row : (getEntryRowCount(entry) > 0 ? 0 : -1);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = data;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
        } else {
            row = -1;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (Values.same(old, now)) {
            return;
        }
        Transcript.line(key + (row >= 0 ? "[" + row + "]" : "") + " = " + Values.show(now));
        changed = true;
        if (init == 0) {
            DynamicProperty p = target.getDataEntityType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(target, row, old, now)});
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry.toLowerCase());
    }

    /** Removes one row of an entry. */
    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
        changed = true;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] created = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            created[i] = rows.size();
            added[i] = new RowDataEntity(created[i], rows.addNew());
        }
        changed = true;
        if (init == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getProperty(entry), added);
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.afterAddRow(args);
            }
        }
        return created;
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : ((EntryProp) type.getProperty(entry)).getItemType().getProperty(key);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
