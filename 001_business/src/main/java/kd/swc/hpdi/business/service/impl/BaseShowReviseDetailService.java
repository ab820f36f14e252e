/*
 * Builds the modal pages that show how records of one entity were revised. The entity's key,
 * caption name and base columns come from three abstract methods. `showSingle` loads the before
 * and after records of one revise detail and builds field, before and after rows, with red on
 * revised values. `showMulti` loads every business record named by a revise log and builds one row
 * per record, with fixed action and type columns in front and hidden id columns behind. Each path
 * calls a subclass hook on the rows before they are written as JSON custom parameters of the form.
 */
package kd.swc.hpdi.business.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.EmpInfoReviseHelper;
import kd.swc.hpdi.business.service.IShowReviseDetailService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

import org.apache.commons.collections4.MapUtils;

@SuppressWarnings("all")
public abstract class BaseShowReviseDetailService implements IShowReviseDetailService {
    /**
     * Entity key used both for metadata lookups and for the business-data queries.
     */
    abstract String entityNumber();

    /**
     * Display name put into the `{0}` slot of both page captions.
     */
    abstract String entityName();

    /**
     * Base column list; fields named in revise details but missing from it are appended after it.
     */
    abstract List<String> entityShowField();

    /**
     * Hook for subclasses to adjust the single detail page data before it is shown.
     */
    protected void beforeShowSingleDetailPage(List<Map<String, Object>> entryData, List<Map<String, Object>> entryTitle, Map<Long, Map<String, Object>> reviseDetailMap) {

    }

    /**
     * Hook for subclasses to adjust the multi detail page data before it is shown.
     */
    protected void beforeShowMultiDetailPage(List<Map<String, Object>> entryData, List<Map<String, Object>> entryTitle) {
    }

    /**
     * Secondary ordering of rows with the same revise type; subclasses may override.
     */
    protected int compareMultiData(Map<String, Object> o1, Map<String, Object> o2) {
        // Zero keeps rows of equal revise type in their query order, because the sort in
        // `showMulti` runs on an ordered stream and is stable.
        return 0;
    }

    /**
     * Resource project id passed to every `ResManager.loadKDString` call in this class.
     */
    public static final String SWC_HPDI_BUSINESS = "swc-hpdi-business";

    /**
     * Builds the single-record page from `reviseDetId`, `reviseBoId`, `reviseBeforeId`,
     * `reviseAfterId` and `reviseType` in the map.
     */
    @Override
    public Optional<FormShowParameter> showSingle(Map<String, Object> reviseMap) {
        Long reviseDetId = MapUtils.getLong(reviseMap, "reviseDetId");
        Long reviseBoId = MapUtils.getLong(reviseMap, "reviseBoId");
        // The result is keyed by business-object id, so the entry for `reviseBoId` holds this
        // detail's reasons, descriptions and revised field set.
        Map<Long, Map<String, Object>> reviseDetailMap = EmpInfoReviseHelper.getInstance()
                .queryReviseFieldDetailMapByDetId(reviseDetId);
        List<Map<String, Object>> entryDataList = getSingleDataEntry(reviseMap,reviseDetailMap);
        // A missing entry falls back to an empty map, so the bill data becomes empty and no reason
        // or description is shown.
        Map<String, Object> billData = getReviseDescData(MapUtils.getObject(reviseDetailMap, reviseBoId, Collections.emptyMap()));
        List<Map<String, Object>> showSinglePagetTitle = getShowSinglePageTitle();
        // The hook runs before serialisation, so changes it makes to the rows or columns reach the
        // page.
        beforeShowSingleDetailPage(entryDataList,showSinglePagetTitle,reviseDetailMap);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("{0}修订详情",
                "BaseShowReviseDetailService_0", SWC_HPDI_BUSINESS, entityName()));
        formShowParameter.setStatus(OperationStatus.VIEW);
        // Each page input is passed as a JSON string custom parameter; `fieldParamMaps` carries
        // the column descriptors.
        formShowParameter.setCustomParam("billData", JSON.toJSONString(billData));
        formShowParameter.setCustomParam("entryData", JSON.toJSONString(entryDataList));
        formShowParameter.setCustomParam("fieldParamMaps", JSON.toJSONString(showSinglePagetTitle));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hpdi_empsigledetail");
        return Optional.of(formShowParameter);
    }

    /**
     * Joins the detail's reason and description lists with commas, e.g. reasons ["a","b"] become
     * "a,b"; an empty or absent detail gives an empty map.
     */
    private Map<String, Object> getReviseDescData(Map<String, Object> reviseDetails) {
        if (CollectionUtils.isEmpty(reviseDetails)) {
            return Collections.emptyMap();
        }
        Map<String, Object> result = new HashMap<>(16);
        List<String> reasonList = new ArrayList<>(10);
        List<String> descList = new ArrayList<>(10);
        // The values are cast to `List<String>` and copied into fresh lists; an absent key
        // contributes nothing, so it joins to "".
        reasonList.addAll((List<String>) MapUtils.getObject(reviseDetails, REVISE_REASON, Collections.emptyList()));
        descList.addAll((List<String>) MapUtils.getObject(reviseDetails, REVISE_DESC, Collections.emptyList()));
        result.put(REVISE_REASON, String.join(",", reasonList));
        result.put(REVISE_DESC, String.join(",", descList));
        return result;
    }

    private static final String REVISE_DESC = "reviseDesc";

    private static final String REVISE_REASON = "reviseReason";

    /**
     * Builds the multi-record page for all revise details of the log given by `reviseLogId`.
     */
    @Override
    public Optional<FormShowParameter> showMulti(Map<String, Object> reviseParam) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("{0}修订详情",
                "BaseShowReviseDetailService_0", SWC_HPDI_BUSINESS, entityName()));
        formShowParameter.setStatus(OperationStatus.VIEW);
        Long reviseLogId = MapUtils.getLong(reviseParam, REVISE_LOG_ID);
        Map<Long, Map<String, Object>> reviseDetailMap = EmpInfoReviseHelper.getInstance()
                .queryReviseFieldDetailMapByLogId(reviseLogId);
        // Revised field names from all details widen the column set beyond `entityShowField()`.
        Set<String> reviseFields = EmpInfoReviseHelper.getInstance().getAllReviseFields(reviseDetailMap);
        // Column order is: action and type columns, then entity fields, then description, reason
        // and id columns.
        List<String> fields = getAllShowFields(reviseFields);
        List<Map<String, Object>> multiEntryData = getMultiEntryData(reviseParam, fields, reviseDetailMap);
        List<Map<String, Object>> multiEntryTitle = getMultiEntryTitle(fields);
        // The hook sees the rows before sorting, so the order it leaves among them does not
        // survive the sort.
        beforeShowMultiDetailPage(multiEntryData,multiEntryTitle);
        // Rows are ordered by revise type first (add, revise, unrevised, delete) and then by
        // `compareMultiData` within one type.
        List<Map<String, Object>> sortedEntryData = multiEntryData.stream().sorted((o1, o2) -> {
            Map<String, Object> data1 = (Map<String, Object>) MapUtils.getMap(o1, DATA);
            String revisetype1 = MapUtils.getString(data1, REVISE_ENTRY_TYPE);
            Map<String, Object> data2 = (Map<String, Object>) MapUtils.getMap(o2, DATA);
            String revisetype2 = MapUtils.getString(data2, REVISE_ENTRY_TYPE);
            int compare = compareReviseType(revisetype1, revisetype2);
            if (compare==0){
                return compareMultiData(data1, data2);
            }else {
                return compare;
            }
        }).collect(Collectors.toList());

        formShowParameter.setCustomParam("entryData", JSON.toJSONString(sortedEntryData));


        formShowParameter.setCustomParam("fieldParamMaps", JSON.toJSONString(multiEntryTitle));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hpdi_dynamicentry");
        // The extra plugin is attached to the modal page.
        formShowParameter.addCustPlugin("kd.swc.hpdi.formplugin.web.msgreceive.ReviseDetailEdit");
        return Optional.of(formShowParameter);
    }


    /**
     * Loads every business record whose primary key is a revise-after id, or the bo id where no
     * after id exists.
     */
    protected DynamicObject[] queryMultiBizData(Map<String, Object> map, Map<Long, Map<String, Object>> reviseDetailMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber());
        // The primary-key property name is read from metadata, not assumed to be "id".
        String keyNumber = dataEntityType.getPrimaryKey().getName();

        return helper.query(SWCHisBaseDataHelper.getSelectProperties(entityNumber()),
                new QFilter[]{
                        new QFilter(keyNumber, "in", getAllReviseAfterId(reviseDetailMap))
                });
    }

    /**
     * Collects one id per detail entry; an empty map gives an empty list, so the `in` filter
     * matches nothing.
     */
    protected List<Long> getAllReviseAfterId(Map<Long, Map<String, Object>> reviseDetailMap) {
        if (CollectionUtils.isEmpty(reviseDetailMap)) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(10);
        reviseDetailMap.forEach((boId, dataMap) -> {
            Long tempId = MapUtils.getLong(dataMap, REVISE_AFTER_ID);
            Long reviseBoId = MapUtils.getLong(dataMap, REVISE_BO_ID);
            // A null or zero after id falls back to the entry's `_$reviseboid`; e.g. after id 0
            // with bo id 42 adds 42.
            if (tempId != null && tempId != 0) {
                result.add(tempId);
            } else {
                result.add(reviseBoId);
            }
        });
        return result;
    }

    private static final String REVISE_BO_ID = "_$reviseboid";

    private static final String REVISE_LOG_ID = "reviseLogId";


    /**
     * Wraps the entity columns with the fixed front and back keys so data rows and titles share
     * one field order.
     */
    private List<String> getAllShowFields(Set<String> others) {
        List<String> fields = Lists.newArrayList(getMultiPreEntryField());
        fields.addAll(entityShowField(others));
        fields.addAll(getMultiSufEntryField());
        return fields;
    }

    /**
     * Keeps the subclass columns first and appends other names in the set's iteration order,
     * skipping any already listed.
     */
    private List<String> entityShowField(Set<String> others) {
        List<String> result = new ArrayList<>(entityShowField());
        if (CollectionUtils.isEmpty(others)){
            return result;
        }
        Set<String> tempSet = new HashSet<>(result);
        for (String other : others) {
            if (tempSet.contains(other)) {
                continue;
            }
            result.add(other);
        }
        return result;
    }

    /**
     * 比较 修订类型 的大小 用于排序
     */
    private int compareReviseType(String revisetype1, String revisetype2) {
        // Unknown or null types score 0 and so sort before every known type.
        Map<String, Integer> scoreMap = ImmutableMap.of("0", 1, "5", 2, "-99", 3, "1", 4);
        // Score difference; e.g. "0" vs "1" gives 1 − 4 = −3, so an added row sorts before a
        // deleted one.
        return MapUtils.getInteger(scoreMap, revisetype1, 0) - MapUtils.getInteger(scoreMap, revisetype2, 0);

    }


    /**
     * Turns each queried record into a row holding its field values, the revise metadata columns
     * and a colour map.
     */
    private List<Map<String, Object>> getMultiEntryData(Map<String, Object> reviseParam, List<String> fields, Map<Long, Map<String, Object>> reviseDetailMap) {
        String entityNumber = entityNumber();
        Long reviseLogId = MapUtils.getLong(reviseParam, REVISE_LOG_ID,0L);
        // Maps bo id to revise detail id; it feeds the hidden `_$revisedetid` column.
        Map<Long, Long> reviseDetIdMap = EmpInfoReviseHelper.getInstance().queryReviseDetMap(reviseLogId);
        DynamicObject[] dynamicObjects = queryMultiBizData(reviseParam, reviseDetailMap);
        // No records means no rows, and only the fixed titles appear.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(10);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        for (DynamicObject dynamicObject : dynamicObjects) {

            Map<String, Object> dataMap = new HashMap<>(16);

            // The record's `boid` links it back to its revise detail entry; a record without one
            // gets an empty detail.
            long boId = dynamicObject.getLong("boid");
            Map<String, Object> reviseObjectMap = (Map<String, Object>) MapUtils.getMap(reviseDetailMap, boId, Collections.emptyMap());
            Set<String> reviseFields = (Set<String>) MapUtils.getObject(reviseObjectMap, REVISE_FIELDS, Collections.emptySet());

            for (String field : fields) {
                // Names with no property in the entity metadata are skipped here; columns set
                // explicitly below get their values there.
                IDataEntityProperty property = (IDataEntityProperty) properties.get(field);
                if (property == null) {
                    continue;
                }
                Object value = EmpInfoReviseHelper.getInstance().getObjectValue(dynamicObject, property);
                // Null values are left out of the row map instead of being stored as null.
                if (value == null) {
                    continue;
                }
                dataMap.put(field, value);
            }

            // A record whose selected fields are all null or unmapped produces no row.
            if (CollectionUtils.isEmpty(dataMap)) {
                continue;
            }
            // A record with no revise type defaults to "-99", which the type column shows as
            // unrevised.
            String reviseType = MapUtils.getString(reviseObjectMap, REVISE_ENTRY_TYPE, "-99");

            dataMap.put("_$viewdetail", ResManager.loadKDString("查看详情", "BaseShowReviseDetailService_1", SWC_HPDI_BUSINESS));
            dataMap.put(REVISE_ENTRY_TYPE, reviseType);
            dataMap.put(REVISE_BEFORE_ID, MapUtils.getLong(reviseObjectMap, REVISE_BEFORE_ID));
            dataMap.put(REVISE_AFTER_ID, MapUtils.getLong(reviseObjectMap, REVISE_AFTER_ID));
            dataMap.put(ENTITY_NUMBER, entityNumber);
            // The bo id is stored as a string.
            dataMap.put(REVISE_BO_ID, String.valueOf(boId));
            dataMap.put(REVISE_DET_ID, MapUtils.getLong(reviseDetIdMap, boId));

            List<String> reviseReason = (List<String>) MapUtils.getObject(reviseObjectMap, REVISE_REASON, Collections.emptyList());
            dataMap.put(REVISE_ENTRY_REASON, String.join(",", reviseReason));
            List<String> reviseDesc = (List<String>) MapUtils.getObject(reviseObjectMap, REVISE_DESC, Collections.emptyList());
            dataMap.put(REVISE_ENTRY_DESC, String.join(",", reviseDesc));

            Map<String, String> renderColor = new HashMap<>(16);
            // For type "5" every revised field is painted red, with the revised names as keys.
            if ("5".equals(reviseType)) {
                renderColor.putAll(reviseFields.stream().collect(Collectors.toMap(t -> t, t -> "#ff0000", (o, n) -> n)));
            }
            // Add, delete and revise rows also paint the type column red; unrevised rows have no
            // colour.
            if ("0".equals(reviseType) || "1".equals(reviseType) || "5".equals(reviseType)) {
                renderColor.put(REVISE_ENTRY_TYPE, "#ff0000");
            }
            // Unrevised rows have no stored before or after id, so both point at the record's own
            // bo id.
            if ("-99".equals(reviseType)) {
                dataMap.put(REVISE_BEFORE_ID, String.valueOf(boId));
                dataMap.put(REVISE_AFTER_ID, String.valueOf(boId));
            }
            // `ImmutableMap.of` rejects null values; both maps here are always non-null. The row
            // map itself stays mutable for the hook.
            result.add(ImmutableMap.of(DATA, dataMap, "renderColor", renderColor));
        }

        return result;
    }


    /**
     * Builds one column descriptor per field that exists as an entity property, then adds the
     * fixed front and back columns.
     */
    private List<Map<String, Object>> getMultiEntryTitle(List<String> fields) {
        // From `showMulti` the list always holds the fixed keys, so this empty return is not
        // reached on that path.
        if (CollectionUtils.isEmpty(fields)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber());
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (String field : fields) {
            IDataEntityProperty property = (IDataEntityProperty) properties.get(field);
            if (property == null) {
                continue;
            }
            String name = property.getDisplayName().getLocaleValue();
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(16);
            // The branch order decides each column's kind; a property matching none of these types
            // becomes TEXT.
            if (property instanceof BasedataProp) {
                tempMap.put(DATA_TYPE, "BASEDATA");
                tempMap.put("baseEntityId", ((BasedataProp) property).getBaseEntityId());
            } else if (property instanceof ComboProp) {
                tempMap.put(DATA_TYPE, "COMBO");
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                List<Map<String, String>> pairs = new ArrayList<>(10);
                for (ValueMapItem comboItem : comboItems) {
                    Map<String, String> pair = new HashMap<>(16);
                    pair.put("key", comboItem.getValue());
                    pair.put("value", comboItem.getName().getLocaleValue());
                    pairs.add(pair);
                }
                tempMap.put("pairs", pairs);
            } else if (property instanceof BooleanProp) {
                tempMap.put(DATA_TYPE, "COMBO");
                // Boolean fields show as a two-option combo keyed "true" and "false".
                tempMap.put("pairs", ImmutableList.of(ImmutableMap.of("key", "true", "value", ResManager.loadKDString("是", "BaseShowReviseDetailService_2", SWC_HPDI_BUSINESS)), ImmutableMap.of("key", "false", "value", ResManager.loadKDString("否", "BaseShowReviseDetailService_3", SWC_HPDI_BUSINESS))));
            } else if (property instanceof DateProp) {
                tempMap.put(DATA_TYPE, "DATETIME");
            } else {
                tempMap.put(DATA_TYPE, "TEXT");
            }
            tempMap.put("name", name);
            tempMap.put("key", field);
            result.add(tempMap);
        }

        // Front titles are inserted at index 0 so the action and type columns lead, matching the
        // data field order.
        result.addAll(0, getMultiPreEntryTitle());
        result.addAll(getMultiSufEntryTitle());
        return result;
    }

    private static final String DATA_TYPE = "dataType";

    /**
     * Reads the before and after records of one revise and lays each shown field out as a
     * before/after pair.
     */
    private List<Map<String, Object>> getSingleDataEntry(Map<String, Object> reviseMap, Map<Long, Map<String, Object>> reviseDetailMap) { 
        Long reviseBeforeId = MapUtils.getLong(reviseMap, "reviseBeforeId");
        Long reviseAfterId = MapUtils.getLong(reviseMap, "reviseAfterId");
        Long reviseBoId = MapUtils.getLong(reviseMap, "reviseBoId");
        MapUtils.getLong(reviseMap, "reviseDetId");
        String reviseType = MapUtils.getString(reviseMap, "reviseType");
        String entityNumber = entityNumber();
        SWCDataServiceHelper helper= new SWCDataServiceHelper(entityNumber);
        List<String> reviseFields = entityShowField(EmpInfoReviseHelper.getInstance().getAllReviseFields(reviseDetailMap));
        // Both records come back from one query; when before and after ids are equal, one record
        // fills both columns.
        DynamicObject[] query = helper.query(String.join(",", reviseFields), new QFilter[]{new QFilter("id", "in", new Long[]{reviseAfterId, reviseBeforeId})});
        if (query == null || query.length == 0) {
            return Collections.emptyList();
        }
        // Rows are field names and columns are "revisebefore" or "reviseafter", so each value can
        // be looked up by field and side.
        Table<String, String, Object> table = HashBasedTable.create();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (DynamicObject object : query) {
            long id = object.getLong("id");
            // Each returned record is tested against both ids, so it may fill the before column,
            // the after column or both.
            boolean isAfter = Long.valueOf(id).equals(reviseAfterId);
            boolean isBefore = Long.valueOf(id).equals(reviseBeforeId);
            final String afterColumnName = "reviseafter";
            final String beforeColumnName = "revisebefore";
            if (isBefore || isAfter) {
                for (String field : reviseFields) {
                    IDataEntityProperty property = (IDataEntityProperty) properties.get(field);
                    // A field with no entity property still gets empty cells, so it keeps its row
                    // in the output.
                    if (property == null) {
                        if (isBefore) {
                            table.put(field, beforeColumnName, "");
                        }
                        if (isAfter) {
                            table.put(field, afterColumnName, "");
                        }
                        continue;
                    }
                    Object objectValue = EmpInfoReviseHelper.getInstance().getDisplayValueByProp(object, property);
                    // Null display values become "", so every cell the loop reaches is non-null.
                    if (objectValue == null) {
                        objectValue = "";
                    }
                    if (isBefore) {
                        table.put(field, beforeColumnName, objectValue);
                    }
                    if (isAfter) {
                        table.put(field, afterColumnName, objectValue);
                    }
                }
            }

        }
        // An empty table means neither record matched, and the page gets no rows.
        if (table.isEmpty()) {
            return Collections.emptyList();
        }

        // The bo id picks this revise's detail entry, whose revised field set drives the
        // highlighting.
        return parseEntryList(reviseFields, table, properties, reviseType, MapUtils.getObject(reviseDetailMap, reviseBoId, Collections.emptyMap()));

    }

    private static final String DATA = "data";

    private static final String REVISE_FIELDS = "reviseFields";

    /**
     * Emits one row per field in `reviseFields` order, with missing before or after cells shown as
     * "".
     */
    private static List<Map<String, Object>> parseEntryList(List<String> reviseFields, Table<String, String, Object> table, DataEntityPropertyCollection properties, String reviseType, Map<String, Object> reviseDetailMap) {
        List<Map<String, Object>> entryDataList = new ArrayList<>(10);
        // The revised field set of this detail; an absent entry leaves it empty and no row is
        // highlighted.
        Set<String> hrReviseFields = (Set<String>) MapUtils.getObject(reviseDetailMap, REVISE_FIELDS, Collections.emptySet());
        for (String field : reviseFields) {
            Object after = table.get(field, "reviseafter");
            if (after == null) {
                after = "";
            }
            Object before = table.get(field, "revisebefore");
            if (before == null) {
                before = "";
            }
            IDataEntityProperty property = (IDataEntityProperty) properties.get(field);
            // A field without a property shows its raw key as the label.
            String fieldName = (property == null ? field : property.getDisplayName().getLocaleValue());
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put(DATA, ImmutableMap.of("fieldName", fieldName, "field", field, "reviseafter", after, "revisebefore", before));

            entryDataList.add(tempMap);
            // Only the after value of a revised field is painted red, and only when the type is
            // not "0", "1" or "-99"; e.g. type "5" is painted, and so is a null type.
            boolean isRenDerColor = !hrReviseFields.contains(field) || "0".equals(reviseType)
                    || "1".equals(reviseType) || "-99".equals(reviseType);
            if (isRenDerColor) {
                continue;
            }
            tempMap.put("renderColor", ImmutableMap.of("reviseafter", "#ff0000"));
        }
        return entryDataList;
    }

    /**
     * Three text columns whose keys match the keys of the row data built in `parseEntryList`.
     */
    private List<Map<String, Object>> getShowSinglePageTitle() {
        return ImmutableList.of(ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("字段名", "BaseShowReviseDetailService_4", SWC_HPDI_BUSINESS), "key", "fieldName"),
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("修订前", "BaseShowReviseDetailService_5", SWC_HPDI_BUSINESS), "key", "revisebefore"),
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("修订后", "BaseShowReviseDetailService_6", SWC_HPDI_BUSINESS), "key", "reviseafter")
        );
    }

    /**
     * The `_$` keys name the synthetic row columns, kept apart from entity field names.
     */
    private static final String REVISE_ENTRY_TYPE = "_$revisetype";

    private static final String REVISE_DET_ID = "_$revisedetid";

    private static final String ENTITY_NUMBER = "_$entitynumber";

    private static final String REVISE_ENTRY_DESC = "_$revisedesc";

    private static final String REVISE_ENTRY_REASON = "_$revisereason";

    private static final String REVISE_BEFORE_ID = "_$revisebeforeid";

    private static final String REVISE_AFTER_ID = "_$reviseafterid";

    /**
     * Trailing columns: description and reason are visible, and the id and entity-number columns
     * are marked hidden but still carried in each row.
     */
    private ImmutableList<ImmutableMap<String, Object>> getMultiSufEntryTitle() {
        return ImmutableList.of(
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("修订描述", "BaseShowReviseDetailService_7", SWC_HPDI_BUSINESS), "key", REVISE_ENTRY_DESC),
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("修订原因", "BaseShowReviseDetailService_8", SWC_HPDI_BUSINESS), "key", REVISE_ENTRY_REASON),
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("修订记录后ID", "BaseShowReviseDetailService_9", SWC_HPDI_BUSINESS), "key", REVISE_AFTER_ID, "isHidden", "1"),
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("修订记录前ID", "BaseShowReviseDetailService_10", SWC_HPDI_BUSINESS), "key", REVISE_BEFORE_ID, "isHidden", "1"),
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("修订记录详情ID", "BaseShowReviseDetailService_11", SWC_HPDI_BUSINESS), "key", REVISE_DET_ID, "isHidden", "1"),
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("修订实体BOID", "BaseShowReviseDetailService_12", SWC_HPDI_BUSINESS), "key", REVISE_BO_ID, "isHidden", "1"),
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("修订实体编码", "BaseShowReviseDetailService_13", SWC_HPDI_BUSINESS), "key", ENTITY_NUMBER, "isHidden", "1")
        );
    }

    /**
     * Leading columns: a fixed hyperlink action column and a type combo whose keys match the type
     * strings used for sorting and colouring.
     */
    private ImmutableList<ImmutableMap<String, Object>> getMultiPreEntryTitle() {
        return ImmutableList.of(
                ImmutableMap.of(DATA_TYPE, "TEXT", "name", ResManager.loadKDString("操作列", "BaseShowReviseDetailService_14", SWC_HPDI_BUSINESS), "key", "_$viewdetail", "isHyperLink", "1", "isFixed", "1"),
                ImmutableMap.of(DATA_TYPE, "COMBO", "name", ResManager.loadKDString("修订类型", "BaseShowReviseDetailService_15", SWC_HPDI_BUSINESS), "key", REVISE_ENTRY_TYPE,
                        "pairs", ImmutableList.of(ImmutableMap.of("key", "0", "value", ResManager.loadKDString("新增", "BaseShowReviseDetailService_16", SWC_HPDI_BUSINESS, entityName())), ImmutableMap.of("key", "1", "value", ResManager.loadKDString("删除", "BaseShowReviseDetailService_17", SWC_HPDI_BUSINESS, entityName())), ImmutableMap.of("key", "5", "value", ResManager.loadKDString("修订", "BaseShowReviseDetailService_18", SWC_HPDI_BUSINESS, entityName())), ImmutableMap.of("key", "-99", "value", ResManager.loadKDString("未修订", "BaseShowReviseDetailService_19", SWC_HPDI_BUSINESS)))
                )
        );
    }

    /**
     * Placeholders that give the front columns their place in the shared field order.
     */
    private List<String> getMultiPreEntryField() {
        return ImmutableList.of("_$viewdetail", REVISE_ENTRY_TYPE);
    }

    /**
     * Placeholders for the back columns, in the order the row data expects.
     */
    private List<String> getMultiSufEntryField() {
        return ImmutableList.of(REVISE_ENTRY_DESC, REVISE_ENTRY_REASON, REVISE_BEFORE_ID, REVISE_AFTER_ID, ENTITY_NUMBER);
    }
}
