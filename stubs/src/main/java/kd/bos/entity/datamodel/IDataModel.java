// Stand-in for the host platform's form data model: the record a form edits, its values and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void setDataChanged(boolean dataChanged);

    boolean isDataLoaded();

    void beginInit();

    void endInit();
}
