// Stand-in for the host platform's entity metadata: types built from the plain entity-fields.txt resources.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

import standin.MetadataLines;

/**
 * Each line of a classpath resource "entity-fields.txt": {@code entity field type [argument|-] [display name]},
 * an entry's fields as {@code entry.field}; {@code entity @name displayName} names the entity and
 * {@code entity @model ...} gives its model. Every type starts with "id" and the declared
 * fields, and learns a property for each further field its records are given (as the host's types
 * hold every field the code sets).
 */
public class EntityMetadataCache {

    private static final String RESOURCE = "entity-fields.txt";

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static volatile Map<String, List<String[]>> declared;

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::build);
    }

    /** The words after "@model" on the entity's line ({@code history} or {@code query main joined.field}), or null. */
    public static String[] model(String entity) {
        for (String[] line : declared().getOrDefault(entity, new ArrayList<>())) {
            if (line[1].equals("@model")) {
                return Arrays.copyOfRange(line, 2, line.length);
            }
        }
        return null;
    }

    /** Forgets the types built so far and what they learned; the store's reset calls it. */
    public static void clear() {
        TYPES.clear();
    }

    /** The property a type learns from a value given to one of its records. */
    public static DynamicProperty learnedProperty(String name, Object value) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return new MulBasedataProp(name, null);
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectType rowType = ((DynamicObjectCollection) value).getDynamicObjectType();
            return new EntryProp(name, rowType instanceof EntityType ? (EntityType) rowType : new EntityType(name));
        } else if (value instanceof DynamicObject) {
            return new BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName());
        } else if (value instanceof ILocaleString) {
            return new MuliLangTextProp(name);
        } else if (value instanceof Boolean) {
            return new BooleanProp(name);
        } else if (value instanceof BigDecimal) {
            return new DecimalProp(name);
        } else if (value instanceof Integer) {
            return new IntegerProp(name);
        } else if (value instanceof Date) {
            return new DateTimeProp(name);
        } else if (value instanceof String) {
            return new TextProp(name);
        }
        return new DynamicProperty(name, value.getClass());
    }

    private static MainEntityType build(String entity) {
        MainEntityType type = new MainEntityType(entity);
        type.addProperty(new DynamicProperty("id", Long.class));
        for (String[] line : declared().getOrDefault(entity, new ArrayList<>())) {
            String field = line[1];
            String argument = line.length > 3 && !"-".equals(line[3]) ? line[3] : null;
            if (field.equals("@name")) {
                type.setDisplayName(new LocaleString(line[2]));
            } else if (!field.equals("@model")) {
                DynamicObjectType owner = type;
                String[] path = field.split("\\.");
                for (int i = 0; i < path.length - 1; i++) {
                    owner = ((EntryProp) owner.getProperty(path[i])).getItemType();
                }
                DynamicProperty property = property(path[path.length - 1], line[2], argument);
                if (line.length > 4) {
                    property.setDisplayName(new LocaleString(line[4]));
                }
                owner.addProperty(property);
            }
        }
        return type;
    }

    private static DynamicProperty property(String name, String kind, String argument) {
        switch (kind) {
            case "text":
                return new TextProp(name);
            case "muilang":
                return new MuliLangTextProp(name);
            case "int":
                return new IntegerProp(name);
            case "long":
                return new DynamicProperty(name, Long.class);
            case "decimal":
                return new DecimalProp(name);
            case "bool":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "basedata":
                return new BasedataProp(name, argument);
            case "mulbasedata":
                return new MulBasedataProp(name, argument);
            case "combo":
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : argument == null ? new String[0] : argument.split(",")) {
                    String[] valueName = item.split("=", 2);
                    items.add(new ValueMapItem(valueName[0], new LocaleString(valueName.length > 1 ? valueName[1] : valueName[0])));
                }
                return new ComboProp(name, items);
            case "entry":
                EntityType itemType = new EntityType(name);
                itemType.addProperty(new DynamicProperty("id", Long.class));
                return new EntryProp(name, itemType);
            default:
                throw new IllegalArgumentException("unknown field type in " + RESOURCE + ": " + kind);
        }
    }

    private static Map<String, List<String[]>> declared() {
        if (declared == null) {
            synchronized (EntityMetadataCache.class) {
                if (declared == null) {
                    declared = load();
                }
            }
        }
        return declared;
    }

    private static Map<String, List<String[]>> load() {
        Map<String, List<String[]>> lines = new LinkedHashMap<>();
        for (String line : MetadataLines.read(RESOURCE)) {
            String[] parts = line.split("\\s+", 5);
            lines.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts);
        }
        return lines;
    }
}
