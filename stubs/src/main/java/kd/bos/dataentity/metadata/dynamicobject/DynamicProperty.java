// Stand-in for the host platform's field property: name, display name and value type of one field.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private LocaleString displayName;

    private Class<?> propertyType;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }
}
