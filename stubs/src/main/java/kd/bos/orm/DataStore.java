// Stand-in for the host platform's database of records: one in-memory table per entity, filtered by QFilter trees.
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * The store behind BusinessDataServiceHelper, SaveServiceHelper, ORM and SWCDataServiceHelper.
 * Rows are kept as copies under their entity key and primary key "id"; reads hand out copies.
 * See /work/tools/CORE_API.md.
 */
public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    /** Rows deleted since the last reset ("entity#pk"): a reference to one of them loads as null, as on the host. */
    private static final Set<String> DELETED = new HashSet<>();

    private static final int MAX_DEPTH = 4;

    static {
        PresetRows.saveAll();
    }

    private DataStore() {
    }

    /** Empties every table; the project's preset rows (PresetRows) come back. */
    public static synchronized void reset() {
        TABLES.clear();
        DELETED.clear();
        EntityMetadataCache.clear();
        PresetRows.saveAll();
    }

    /**
     * Inserts or updates rows of the entity (a row's own type name wins when it has one).
     * New rows and entry rows (id null/0/"") get ids, entry rows without "seq" their position,
     * set on the given objects too; an existing
     * row takes over the values the given object holds. Returns the primary keys.
     */
    public static synchronized Object[] save(String entity, DynamicObject[] rows) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row == null) {
                continue;
            }
            String name = entityOf(row, entity);
            assignIds(row, name);
            DynamicObject copy = copy(row, false, 0);
            Map<Object, DynamicObject> table = TABLES.computeIfAbsent(name, k -> new LinkedHashMap<>());
            Object key = key(row.getPkValue());
            DELETED.remove(name + "#" + key);
            DynamicObject stored = table.get(key);
            if (stored == null) {
                stored = new DynamicObject(EntityMetadataCache.getDataEntityType(name));
                table.put(key, stored);
            }
            // As the host's ORM, a record loaded or saved before writes only the fields changed since.
            for (Map.Entry<String, Object> value : copy.getValues().entrySet()) {
                if (row.isChanged(value.getKey())) {
                    stored.set(value.getKey(), value.getValue());
                }
            }
            row.markSaved();
            pks.add(row.getPkValue());
        }
        return pks.toArray();
    }

    public static synchronized void delete(String entity, Object[] pks) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        if (table != null && pks != null) {
            for (Object pk : pks) {
                if (table.remove(key(pk)) != null) {
                    DELETED.add(entity + "#" + key(pk));
                }
            }
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        int deleted = 0;
        Map<Object, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            for (Iterator<DynamicObject> it = table.values().iterator(); it.hasNext(); ) {
                DynamicObject row = it.next();
                if (matches(row, filters, Collections.emptyMap())) {
                    DELETED.add(entity + "#" + key(row.getPkValue()));
                    it.remove();
                    deleted++;
                }
            }
        }
        return deleted;
    }

    /** A copy of the stored row with this primary key, references refreshed; null when absent. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = find0(entity, pk);
        return stored == null ? null : clean(copy(stored, true, 0));
    }

    /** Copies of the rows that match all filters (null filters ignored), ordered, from start, at most top (<=0: all). */
    public static synchronized DynamicObject[] query(String entity, QFilter[] filters, String orderBy, int start, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(row, filters, Collections.emptyMap())) {
                found.add(row);
            }
        }
        sort(found, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (int i = Math.max(start, 0); i < found.size() && (top <= 0 || result.size() < top); i++) {
            result.add(clean(copy(found.get(i), true, 0)));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * Flat rows as a plain query gives them: keys exactly as selected ("a.b", "x as y"), references
     * as their ids. When entry fields are selected, also of an entry reached through a reference
     * ("ref.entryentity.f"), there is one row per entry row, and filters on that entry are checked
     * against that row.
     */
    public static synchronized DynamicObjectCollection queryFlat(String entity, String fields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> selected = parseFields(entity, fields);
        List<DynamicObject> heads = rows(entity);
        String entryKey = null;
        for (String[] field : selected) {
            for (int i = 0; entryKey == null && i < heads.size(); i++) {
                entryKey = entryOf(heads.get(i), own(heads.get(i), field[0]));
            }
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject head : heads) {
            List<DynamicObject> entries = entryKey == null ? Collections.singletonList(null) : lines(head, entryKey);
            for (DynamicObject entry : entries) {
                Map<String, DynamicObject> bound = entryKey == null ? Collections.emptyMap()
                        : Collections.singletonMap(entryKey, entry);
                if (matches(head, filters, bound)) {
                    found.add(new Object[]{head, bound});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(orderComparator(orderBy, o -> (DynamicObject) o[0], o -> boundOf(o)));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        for (Object[] pair : found) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            for (String[] field : selected) {
                List<Object> values = values((DynamicObject) pair[0], field[0], boundOf(pair));
                flat.getValues().put(field[1], flatValue(values.isEmpty() ? null : values.get(0)));
            }
            result.add(flat);
        }
        return result;
    }

    /** Number of matching rows; with a field, the number of distinct non-null values of it. */
    public static synchronized int count(String entity, String field, QFilter[] filters) {
        if (field == null) {
            int count = 0;
            for (DynamicObject row : rows(entity)) {
                if (matches(row, filters, Collections.emptyMap())) {
                    count++;
                }
            }
            return count;
        }
        Set<Object> distinct = new LinkedHashSet<>();
        for (DynamicObject row : queryFlat(entity, field, filters, null, 0)) {
            Object value = norm(row.get(field));
            if (value != null) {
                distinct.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value);
            }
        }
        return distinct.size();
    }

    /** A copy of the stored row of this entity and primary key, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = find0(entity, pk);
        return stored == null ? null : copy(stored, false, 0);
    }

    /**
     * The stored version (a copy) of a reference when its entity holds that id, null when that row was deleted,
     * else the reference itself.
     */
    public static synchronized DynamicObject resolve(DynamicObject ref) {
        DynamicObject stored = stored(ref);
        return stored == ref || stored == null ? stored : copy(stored, false, 0);
    }

    private static DynamicObject clean(DynamicObject loaded) {
        loaded.markSaved();
        return loaded;
    }

    /** A deep copy of the record: entries, references and texts copied. */
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, false, 0);
    }

    // ---- rows and copies ----

    private static List<DynamicObject> rows(String entity) {
        String[] model = EntityMetadataCache.model(entity);
        if (model != null && "query".equals(model[0])) {
            return joined(entity, model[1], model[2].split("\\."));
        }
        Map<Object, DynamicObject> table = TABLES.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    /** A query entity's rows: each row of main with, under the joined entity's key, each joined row whose field holds its id. */
    private static List<DynamicObject> joined(String entity, String main, String[] joinedField) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject head : rows(main)) {
            for (DynamicObject joined : rows(joinedField[0])) {
                if (eq(joined.get(joinedField[1]), head.getPkValue())) {
                    DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                    row.getValues().putAll(head.getValues());
                    row.getValues().put(joinedField[0], joined);
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static DynamicObject find0(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        return table == null || pk == null ? null : table.get(key(pk));
    }

    private static DynamicObject stored(DynamicObject ref) {
        String name = ref.getDataEntityType().getName();
        Object pk = ref.getValues().get("id");
        DynamicObject stored = name == null || pk == null ? null : find0(name, pk);
        return stored != null || pk != null && DELETED.contains(name + "#" + key(pk)) ? stored : ref;
    }

    /** The row type's entity key, unless it has none or is an entry type; then the given entity. */
    private static String entityOf(DynamicObject row, String entity) {
        DynamicObjectType type = row.getDataEntityType();
        String name = type.getName();
        boolean entryType = type instanceof EntityType && !(type instanceof MainEntityType);
        return name != null && !name.isEmpty() && !entryType || entity == null ? name : entity;
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d{1,18}")) {
            return Long.parseLong(((String) pk).trim());
        }
        return pk;
    }

    private static boolean isNewId(Object id) {
        return id == null || "".equals(String.valueOf(id).trim())
                || (id instanceof Number && ((Number) id).longValue() == 0L)
                || "0".equals(String.valueOf(id).trim());
    }

    private static void assignIds(DynamicObject row, String entity) {
        Object id = row.getValues().get("id");
        if (isNewId(id)) {
            row.set("id", DB.genLongId(entity));
        } else if (id instanceof Integer || id instanceof Short) {
            row.set("id", ((Number) id).longValue());
        }
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    seq++;
                    if (entry == null) {
                        continue;
                    }
                    assignIds(entry, entity);
                    if (!(value instanceof MulBasedataDynamicObjectCollection) && entry.getValues().get("seq") == null) {
                        entry.set("seq", seq);
                    }
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject src, boolean refresh, int depth) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> value : src.getValues().entrySet()) {
            copy.getValues().put(value.getKey(), copyValue(value.getValue(), copy, refresh, depth));
        }
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject owner, boolean refresh, int depth) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = rows instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add(row == null ? null : copy(row, refresh, depth));
            }
            return copy;
        } else if (value instanceof DynamicObject) {
            if (depth >= MAX_DEPTH) {
                return value;
            }
            DynamicObject ref = refresh ? stored((DynamicObject) value) : (DynamicObject) value;
            return ref == null ? null : copy(ref, refresh, depth + 1);
        } else if (value instanceof LocaleString) {
            LocaleString copy = new LocaleString();
            copy.putAll((LocaleString) value);
            return copy;
        } else if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }

    // ---- filters ----

    private static Map<String, DynamicObject> boundOf(Object[] pair) {
        @SuppressWarnings("unchecked")
        Map<String, DynamicObject> bound = (Map<String, DynamicObject>) pair[1];
        return bound;
    }

    /**
     * Whether the filters hold on the row with each entry they name joined once, as on the host: an entry
     * in bound on that entry row, any other on one of its rows.
     */
    private static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
        String entry = unboundEntry(row, filters, bound);
        if (entry != null) {
            for (DynamicObject line : lines(row, entry)) {
                Map<String, DynamicObject> joined = new HashMap<>(bound);
                joined.put(entry, line);
                if (matches(row, filters, joined)) {
                    return true;
                }
            }
            return false;
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !eval(row, filter, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** An entry that a condition of the filters reaches from the row and that bound does not hold yet; null if none. */
    private static String unboundEntry(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            List<QFilter> conditions = new ArrayList<>();
            if (filter != null) {
                conditions.add(filter);
                filter.getNests(true).forEach(nest -> conditions.add(nest.getFilter()));
            }
            for (QFilter condition : conditions) {
                String entry = entryOf(row, own(row, condition.getProperty()));
                if (entry != null && !bound.containsKey(entry)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The own condition, then each nest folded in from left to right. */
    private static boolean eval(DynamicObject row, QFilter filter, Map<String, DynamicObject> bound) {
        boolean result = test(row, filter, bound);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if ("or".equals(nest.getOp())) {
                result = result || eval(row, nest.getFilter(), bound);
            } else {
                result = result && eval(row, nest.getFilter(), bound);
            }
        }
        return result;
    }

    private static boolean test(DynamicObject row, QFilter filter, Map<String, DynamicObject> bound) {
        String cp = filter.getCP();
        Object expected = filter.getValue();
        for (Object actual : values(row, filter.getProperty(), bound)) {
            if (test(cp, actual, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(String cp, Object actual, Object expected) {
        switch (cp) {
            case "=":
            case "==":
                return eq(actual, expected);
            case "!=":
            case "<>":
                return !eq(actual, expected);
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case ">":
            case ">=":
            case "<":
            case "<=":
                Integer c = cmp(actual, expected);
                return c != null && (cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0);
            case "like":
                return like(actual, expected);
            case "not like":
                return !like(actual, expected);
            case QFilter.IS_NULL:
                return isEmpty(actual);
            case QFilter.IS_NOT_NULL:
                return !isEmpty(actual);
            case QFilter.EMPTY_OR_NOT_EXISTS:
                return isEmpty(actual) || eq(actual, 0);
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    /**
     * Every value the dotted path reaches from the row: entries fan out, references are followed.
     * A path may start with the row's own entity key ("hpdi_x.entryentity.f"); a number ("1") is itself.
     */
    private static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        if (path.matches("-?\\d+")) {
            return Collections.singletonList(path);
        }
        String own = own(row, path);
        String[] segments = own.split("\\.");
        for (Map.Entry<String, DynamicObject> entry : bound.entrySet()) {
            if (own.startsWith(entry.getKey() + ".")) {
                return walk(entry.getValue(), segments, entry.getKey().split("\\.").length);
            }
        }
        return walk(row, segments, 0);
    }

    /** The path without the row's own entity key in front ("hpdi_x.entryentity.f" gives "entryentity.f"). */
    private static String own(DynamicObject row, String path) {
        String name = row.getDataEntityType().getName();
        return name != null && path.startsWith(name + ".") ? path.substring(name.length() + 1) : path;
    }

    /** The entry a path reaches first from the row: "entryentity", or through a reference "ref.entryentity"; null if none. */
    private static String entryOf(DynamicObject row, String path) {
        String[] segments = path.split("\\.");
        if (segments.length > 1 && isEntry(row, segments[0])) {
            return segments[0];
        }
        Object ref = segments.length > 2 ? row.getValues().get(segments[0]) : null;
        DynamicObject target = ref instanceof DynamicObject ? stored((DynamicObject) ref) : null;
        return target != null && isEntry(target, segments[1]) ? segments[0] + "." + segments[1] : null;
    }

    /** The rows of the entry (as entryOf names it) of the row; one empty row when it has none. */
    private static List<DynamicObject> lines(DynamicObject row, String entry) {
        List<DynamicObject> lines = new ArrayList<>();
        for (Object line : walk(row, entry.split("\\."), 0)) {
            lines.add(line instanceof DynamicObject ? (DynamicObject) line : new DynamicObject());
        }
        return lines;
    }

    private static List<Object> walk(Object current, String[] segments, int index) {
        List<Object> result = new ArrayList<>();
        if (index == segments.length) {
            if (current instanceof Collection) {
                for (Object row : (Collection<?>) current) {
                    Object value = row instanceof DynamicObject && ((DynamicObject) row).getValues().containsKey("fbasedataid")
                            ? ((DynamicObject) row).get("fbasedataid") : row;
                    result.add(value);
                }
                if (result.isEmpty()) {
                    result.add(null);
                }
            } else {
                result.add(current);
            }
            return result;
        }
        if (!(current instanceof DynamicObject)) {
            result.add(null);
            return result;
        }
        DynamicObject row = stored((DynamicObject) current);
        if (row == null) {
            result.add(null);
            return result;
        }
        String rest = String.join(".", java.util.Arrays.copyOfRange(segments, index, segments.length));
        if (segments.length - index > 1 && row.getValues().containsKey(rest)) {
            result.add(row.getValues().get(rest));
            return result;
        }
        String segment = segments[index];
        Object value = row.getValues().containsKey(segment) ? row.getValues().get(segment) : row.get(segment);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                result.addAll(walk(item, segments, index + 1));
            }
            if (result.isEmpty()) {
                result.add(null);
            }
            return result;
        }
        if (value instanceof DynamicObject || index + 1 == segments.length) {
            return walk(value, segments, index + 1);
        }
        if (value != null && "id".equals(segments[index + 1]) && index + 2 == segments.length) {
            result.add(value);
            return result;
        }
        IDataEntityProperty property = row.getDataEntityType().getProperties().get(segment);
        if (value != null && property instanceof BasedataProp) {
            DynamicObject ref = find0(((BasedataProp) property).getBaseEntityId(), value);
            if (ref != null) {
                return walk(ref, segments, index + 1);
            }
        }
        result.add(null);
        return result;
    }

    private static Object flatValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        } else if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        } else if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    private static boolean isEmpty(Object value) {
        Object v = norm(value);
        return v == null || v instanceof String && ((String) v).trim().isEmpty()
                || v instanceof Collection && ((Collection<?>) v).isEmpty();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return null;
    }

    private static Boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = String.valueOf(value).trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Loose equality: '0', "0" and 0 are alike, ids compare across Long/int/String, null is like 0, false and "". */
    private static boolean eq(Object actual, Object expected) {
        Object a = norm(actual);
        Object b = norm(expected);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || isEmpty(other) || other instanceof BigDecimal && ((BigDecimal) other).signum() == 0
                    || Boolean.FALSE.equals(other);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            return x != null && x.equals(bool(b));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        String x = String.valueOf(a);
        String y = String.valueOf(b);
        return x.equals(y) || x.trim().isEmpty() && y.trim().isEmpty();
    }

    private static Integer cmp(Object actual, Object expected) {
        Object a = norm(actual);
        Object b = norm(expected);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean in(Object actual, Object expected) {
        for (Object candidate : asList(expected)) {
            if (eq(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean like(Object actual, Object pattern) {
        Object a = norm(actual);
        if (a == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(a)).matches();
    }

    // ---- fields and order ----

    /** Selected fields as {path, key}; "x as y" keys the value y. Null, empty or "*" selects the head fields. */
    private static List<String[]> parseFields(String entity, String fields) {
        List<String[]> selected = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            Set<String> names = new LinkedHashSet<>();
            names.add("id");
            names.addAll(EntityMetadataCache.getDataEntityType(entity).getFields().keySet());
            for (DynamicObject row : rows(entity)) {
                for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                    if (!(value.getValue() instanceof Collection)) {
                        names.add(value.getKey());
                    }
                }
            }
            for (String name : names) {
                selected.add(new String[]{name, name});
            }
            return selected;
        }
        for (String field : fields.split(",")) {
            String text = field.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            selected.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return selected;
    }

    private static boolean isEntry(DynamicObject row, String key) {
        Object value = row.getValues().get(key);
        return row.getDataEntityType().getProperties().get(key) instanceof EntryProp
                || value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection);
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(orderComparator(orderBy, o -> o, o -> Collections.emptyMap()));
        }
    }

    private static <T> Comparator<T> orderComparator(String orderBy, java.util.function.Function<T, DynamicObject> row,
            java.util.function.Function<T, Map<String, DynamicObject>> bound) {
        Comparator<T> comparator = (x, y) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> one = (x, y) -> {
                Object a = values(row.apply(x), words[0], bound.apply(x)).get(0);
                Object b = values(row.apply(y), words[0], bound.apply(y)).get(0);
                if (norm(a) == null || norm(b) == null) {
                    return norm(a) == null ? (norm(b) == null ? 0 : -1) : 1;
                }
                Integer c = cmp(a, b);
                return c == null ? 0 : c;
            };
            comparator = comparator.thenComparing(desc ? one.reversed() : one);
        }
        return comparator;
    }
}
