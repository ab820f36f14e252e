// Stand-in for the host platform's record type: values by field name under an entity type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private transient Object parent;

    /** The values as last loaded from or saved to the store (the host's clean state); null before. */
    private transient Map<String, Object> savedValues;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType();
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** Stand-in only: the store marks the record clean after loading or saving it. */
    public void markSaved() {
        savedValues = new java.util.HashMap<>(values);
    }

    /**
     * Stand-in only: whether the value of this field may differ from the stored one, as the host's
     * dirty flags tell. Unchanged plain values (text, numbers, booleans, null) of a clean record
     * are not; everything else is.
     */
    public boolean isChanged(String name) {
        Object value = values.get(name);
        boolean plain = value == null || value instanceof String || value instanceof Number || value instanceof Boolean;
        return savedValues == null || !plain || !savedValues.containsKey(name) || savedValues.get(name) != value;
    }

    /** The values held, by field name (flat "a.b" keys on query rows); the store reads them. */
    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (row != null) {
                    row.setParent(this);
                }
            }
        }
        if (value != null && name.indexOf('.') < 0 && !type.getProperties().containsKey(name)) {
            type.addProperty(EntityMetadataCache.learnedProperty(name, value));
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk != null ? pk : 0L;
    }

    /** Reads a field; a dotted name is a flat key of that name or a walk through references and entries. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null) {
            return defaultValue(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            return walk(get(name.substring(0, dot)), name.substring(0, dot), name.substring(dot + 1));
        }
        if (name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    private Object defaultValue(IDataEntityProperty property) {
        Class<?> propertyType = property.getPropertyType();
        if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            return getDynamicObjectCollection(property.getName());
        }
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class) {
            return 0L;
        }
        return null;
    }

    private Object walk(Object value, String head, String rest) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            String first = rest.split("\\.")[0];
            if (!ref.values.containsKey(first) && !ref.values.containsKey(rest)) {
                ref = DataStore.resolve(ref);
            }
            return ref == null ? null : ref.get(rest);
        }
        if (value instanceof Collection) {
            Collection<?> rows = (Collection<?>) value;
            return rows.isEmpty() ? null : walk(rows.iterator().next(), head, rest);
        }
        if (value == null) {
            return null;
        }
        if ("id".equals(rest)) {
            return value;
        }
        IDataEntityProperty property = type.getProperties().get(head);
        if (property instanceof BasedataProp) {
            DynamicObject ref = DataStore.find(((BasedataProp) property).getBaseEntityId(), value);
            return ref == null ? null : ref.get(rest);
        }
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        } else if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        } else if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            String text = ((String) value).trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return false;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim());
        }
        return BigDecimal.ZERO;
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Date || value == null) {
            return (Date) value;
        } else if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim().replace('T', ' ');
        if (text.isEmpty()) {
            return null;
        }
        if (text.length() > 19) {
            text = text.substring(0, 19);
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject || value == null) {
            return (DynamicObject) value;
        }
        IDataEntityProperty property = type.getProperties().get(name);
        if (property instanceof BasedataProp) {
            DynamicObject ref = DataStore.find(((BasedataProp) property).getBaseEntityId(), value);
            if (ref != null) {
                ref = DataStore.copy(ref);
                values.put(name, ref);
            }
            return ref;
        }
        return null;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        LocaleString text = value == null ? new LocaleString() : new LocaleString(value.toString());
        if (!name.contains(".")) {
            values.put(name, text);
        }
        return text;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    /** The live collection under this name; an absent one is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value == null && name.indexOf('.') > 0 && !values.containsKey(name)) {
            Object walked = get(name);
            return walked instanceof DynamicObjectCollection ? (DynamicObjectCollection) walked
                    : new DynamicObjectCollection();
        }
        IDataEntityProperty property = type.getProperties().get(name);
        DynamicObjectCollection rows;
        if (property instanceof EntryProp) {
            rows = new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
        } else if (property instanceof MulBasedataProp) {
            rows = new MulBasedataDynamicObjectCollection(new EntityType(name), this);
        } else {
            rows = new DynamicObjectCollection(new EntityType(name), this);
        }
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
