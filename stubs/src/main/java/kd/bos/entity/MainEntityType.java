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

    private LocaleString displayName;

    public MainEntityType() {
        super(null);
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The form id; the stand-in's forms are named like their entities. */
    public String getExtendName() {
        return getName();
    }

    /** The app of an entity is the prefix of its key ("hpdi" for "hpdi_bizdata"). */
    public String getAppId() {
        String name = getName();
        return name == null || name.indexOf('_') < 0 ? null : name.substring(0, name.indexOf('_'));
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
