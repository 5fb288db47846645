/* Stand-in for the host platform's data model of a form. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void deleteEntryData(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    int createNewEntryRow(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    IDataEntityProperty getProperty(String key);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    /** Starts writing values without change events. */
    void beginInit();

    void endInit();
}
