// Stand-in for the host platform's main entity type: head fields, entries, primary key and app.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String extendName;

    private String appId;

    private LocaleString displayName;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getExtendName() {
        return extendName != null ? extendName : getName();
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(getName());
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public ISimpleProperty getPrimaryKey() {
        DynamicProperty id = getProperty("id");
        return id != null ? id : new DynamicProperty("id", Long.class);
    }

    /** The head entity under its own name, then every entry and sub-entry under its key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collectEntities(this, entities);
        return entities;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntityType itemType = ((EntryProp) property).getItemType();
                entities.put(property.getName(), itemType);
                collectEntities(itemType, entities);
            }
        }
    }
}
