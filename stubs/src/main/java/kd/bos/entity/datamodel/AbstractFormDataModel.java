// Stand-in for the host platform's form data model: holds the record, fires field and row events to the plug-ins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * A field belongs to the entry whose type declares it (entity metadata); a field set or read with a
 * row index that no type declares belongs to "entryentity". A value given as an id for a reference
 * field is turned into the referenced record by the resolver the view hands in.
 */
public class AbstractFormDataModel implements IDataModel {

    private static final String DEFAULT_ENTRY = "entryentity";

    private final DynamicObject dataEntity;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Integer> currentRows = new HashMap<>();

    private BiFunction<String, Object, Object> referenceResolver = (field, value) -> value;

    private boolean init;

    private boolean dataChanged;

    public AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setReferenceResolver(BiFunction<String, Object, Object> referenceResolver) {
        this.referenceResolver = referenceResolver;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub: the record always holds its entries, so
     * both overloads return the same object, whereas the host uses the flag to choose whether
     * entry data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entry a field lives in, or null for a head field. */
    public String getEntryOf(String key, boolean withRow) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        if (type.getProperties().containsKey(key)) {
            return null;
        }
        if (type instanceof MainEntityType) {
            for (Map.Entry<String, EntityType> entity : ((MainEntityType) type).getAllEntities().entrySet()) {
                if (entity.getValue() != type && entity.getValue().getProperties().containsKey(key)) {
                    return entity.getKey();
                }
            }
        }
        return withRow ? DEFAULT_ENTRY : null;
    }

    private DynamicObject rowOf(String key, int rowIndex, boolean withRow) {
        String entry = getEntryOf(key, withRow);
        if (entry == null) {
            return dataEntity;
        }
        int row = withRow ? rowIndex : getEntryCurrentRowIndex(entry);
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        DynamicObject row = rowOf(key, -1, false);
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = rowOf(key, rowIndex, true);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = getEntryOf(key, false);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry), false);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        setValue(key, value, rowIndex, true);
    }

    private void setValue(String key, Object value, int rowIndex, boolean withRow) {
        DynamicObject row = rowOf(key, rowIndex, withRow);
        if (row == null) {
            return;
        }
        Object newValue = referenceResolver.apply(key, value);
        Object oldValue = row.get(key);
        if (init) {
            row.set(key, newValue);
            return;
        }
        if (sameValue(oldValue, newValue)) {
            return;
        }
        IDataEntityProperty property = row.getDataEntityType().getProperties().get(key);
        PropertyChangedArgs args = new PropertyChangedArgs(
            property != null ? property : new DynamicProperty(key, Object.class),
            new ChangeData[] {new ChangeData(row, Math.max(rowIndex, 0), oldValue, newValue)});
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforePropertyChanged(args);
        }
        row.set(key, newValue);
        dataChanged = true;
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean sameValue(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return Objects.equals(oldValue, newValue);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    private DynamicObject newEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType type = rows.getDynamicObjectType();
        IDataEntityProperty property = dataEntity.getDataEntityType().getProperties().get(entryKey);
        if (type == null && property instanceof EntryProp) {
            type = ((EntryProp) property).getItemType();
        }
        return new DynamicObject(type != null ? type : new EntityType(entryKey));
    }

    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.max(0, Math.min(rowIndex, rows.size()));
        DynamicObject row = newEntryRow(entryKey);
        rows.add(index, row);
        currentRows.put(entryKey, index);
        fireAfterAddRow(entryKey, new RowDataEntity[] {new RowDataEntity(index, row)});
        return index;
    }

    private void fireAfterAddRow(String entryKey, RowDataEntity[] added) {
        if (init) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty property = dataEntity.getDataEntityType().getProperties().get(entryKey);
        EntryProp entryProp = property instanceof EntryProp ? (EntryProp) property
            : new EntryProp(entryKey, new EntityType(entryKey));
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp, added);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    /**
     * Rows are removed here without any row-deleted event reaching the plug-ins, unlike the host's
     * model, which raises delete-row events to its listeners.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                dataChanged = dataChanged || !init;
            }
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = dataChanged || !init;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[setter.getCount()];
        RowDataEntity[] added = new RowDataEntity[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = newEntryRow(entryKey);
            for (String field : setter.getFields()) {
                row.set(field, referenceResolver.apply(field, setter.getValue(field, i)));
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        fireAfterAddRow(entryKey, added);
        return indexes;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    /**
     * This stub always reports the data as loaded, whereas the host's model reports whether its
     * data has actually been loaded yet.
     */
    @Override
    public boolean isDataLoaded() {
        return true;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }
}
