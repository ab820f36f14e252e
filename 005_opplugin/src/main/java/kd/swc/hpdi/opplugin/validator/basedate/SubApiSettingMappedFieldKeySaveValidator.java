/*
 * Checks the API entries of an external-interface setting before save and raises fatal errors for
 * conflicts among them. validateField makes one pass with processData over the entry rows, which
 * fills four collections supplied by the caller and returns an API id to name map; four show
 * methods then turn those collections into messages in a fixed order. Converting entries are
 * checked for a shared target object and for repeated output field keys within one entry.
 * Non-converting entries are checked for output field keys shared among them, and any entry with
 * input rows is checked for having every input source blank.
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 外部接口配置-校验对应字段标识是否存在重复数据
 *
 */
public class SubApiSettingMappedFieldKeySaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateField(dataEntity);
        }
    }

    /**
     * 校验对应字段标识
     */
    private void validateField(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection entryEntities = data.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        // The four collections start empty and are filled only by processData, so they must be
        // created here and handed in before any show method reads them.
        Map<String, List<Long>> sameObjectData = new HashMap<>(entryEntities.size());
        Map<String, List<Long>> sameFieldData = new HashMap<>(entryEntities.size());
        Map<Long, Set<String>> sameObjectFieldData = new HashMap<>(entryEntities.size());
        List<Long> showInputFieldSource = new ArrayList<>(entryEntities.size());

        // idNameMap keeps the last name seen for each API id, and every message below resolves ids
        // through it.
        Map<Long, String> idNameMap = this.processData(entryEntities, sameObjectData, sameFieldData, sameObjectFieldData, showInputFieldSource);
        this.showSameObjectDataError(dataEntity, sameObjectData, idNameMap);
        this.showSameFieldDataError(dataEntity, sameFieldData, idNameMap);
        this.showSameObjectFieldDataError(dataEntity, sameObjectFieldData, idNameMap);
        this.showInputFieldSourceError(dataEntity, showInputFieldSource, idNameMap);
    }

    private void showInputFieldSourceError(ExtendedDataEntity dataEntity, List<Long> showInputFieldSource,
                                           Map<Long, String> idNameMap) {
        if (CollectionUtils.isEmpty(showInputFieldSource)) {
            return;
        }
        // One message per recorded id; an id is recorded once for each entry whose input rows all
        // had blank sources.
        showInputFieldSource.stream().forEach(apiId -> {
            this.addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("“{0}”中请求参数的“来源字段”不允许全部为空，请修改后再试。", "SubApiSettingMappedFieldKeySaveValidator_2", "swc-hpdi-opplugin",
                            idNameMap.get(apiId)));
        });
    }

    private void showSameObjectFieldDataError(ExtendedDataEntity dataEntity, Map<Long, Set<String>> sameObjectFieldData, Map<Long, String> idNameMap) {
        if (CollectionUtils.isEmpty(sameObjectFieldData)) {
            return;
        }
        // Each API id gets one message listing its repeated keys comma-separated; output keys x,
        // y, x, y, y give the set {x, y} and a single message, with order following the HashSet.
        sameObjectFieldData.forEach((apiId, fields) -> {
            this.addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("“{0}”中存在相同的对应字段标识“{1}”，请修改后再试。", "SubApiSettingMappedFieldKeySaveValidator_1", "swc-hpdi-opplugin",
                            idNameMap.get(apiId), fields.stream().collect(Collectors.joining(","))));
        });
    }

    private void showSameFieldDataError(ExtendedDataEntity dataEntity, Map<String, List<Long>> sameFieldData, Map<Long, String> idNameMap) {
        if (CollectionUtils.isEmpty(sameFieldData)) {
            return;
        }
        sameFieldData.forEach((fieldNumber, ids) -> {
            // A key used only once among non-converting entries leaves a list of size 1 and raises
            // no error.
            if (ids.size() <= 1) {
                return;
            }
            this.addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("“{0}”中存在相同的对应字段标识“{1}”，请修改后再试。", "SubApiSettingMappedFieldKeySaveValidator_1", "swc-hpdi-opplugin",
                            ids.stream().distinct().map(item -> idNameMap.get(item)).collect(Collectors.joining("”、“")), fieldNumber));
        });
    }

    /**
     * 存在多次转换相同的业务对象
     */
    private void showSameObjectDataError(ExtendedDataEntity dataEntity, Map<String, List<Long>> sameObjectData, Map<Long, String> idNameMap) {
        if (CollectionUtils.isEmpty(sameObjectData)) {
            return;
        }
        sameObjectData.forEach((objectNumber, ids) -> {
            // A target object used by just one converting entry is allowed; entries A and B both
            // targeting object O give [A, B] and one message naming both.
            if (ids.size() <= 1) {
                return;
            }
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}不允许转换成同一个业务对象，请修改后再试。", "SubApiSettingMappedFieldKeySaveValidator_0", "swc-hpdi-opplugin",
                    ids.stream().map(item -> "“" + idNameMap.get(item) + "”").collect(Collectors.joining("、"))));
        });
    }

    private Map<Long, String> processData(DynamicObjectCollection entryEntities, Map<String, List<Long>> sameObjectData,
                                          Map<String, List<Long>> sameFieldData,
                                          Map<Long, Set<String>> sameObjectFieldData,
                                          List<Long> showInputFieldSource) {
        Map<Long, String> idNameMap = new HashMap<>(entryEntities.size());
        for (DynamicObject entryEntity : entryEntities) {
            // Entries with no API chosen read as id 0 and are skipped entirely, so their rows are
            // never checked and no name is mapped for them.
            long apiId = entryEntity.getLong("apideploy.id");
            if (apiId == 0) {
                continue;
            }
            // The blank-source check runs before the branch, so it applies to converting and
            // non-converting entries alike.
            this.processInputFieldSource(entryEntity, showInputFieldSource);
            boolean isConvertObject = entryEntity.getBoolean("isconvertobject");
            String objectNumber = entryEntity.getString("targetobject.number");
            String apiName = entryEntity.getString("apideploy.name");
            idNameMap.put(apiId, apiName);
            if (isConvertObject) {
                List<Long> longs = sameObjectData.computeIfAbsent(objectNumber, item -> new ArrayList<>(10));
                longs.add(apiId);
                DynamicObjectCollection outputSubEntry = entryEntity.getDynamicObjectCollection("outputsubentryentity");
                if (CollectionUtils.isEmpty(outputSubEntry)) {
                    continue;
                }
                Set<String> fieldSet = new HashSet<>(outputSubEntry.size());
                for (DynamicObject dynamicObject : outputSubEntry) {
                    String mapFieldKey = dynamicObject.getString("mapfieldkey");
                    // Set.add returns false for a key already seen, so only the second and later
                    // occurrences are recorded under this API id; keys are not compared across
                    // entries in this branch.
                    if (fieldSet.add(mapFieldKey)) {
                        continue;
                    }

                    Set<String> fields = sameObjectFieldData.computeIfAbsent(apiId, item -> new HashSet<>(16));
                    fields.add(mapFieldKey);
                }
                // Skipping the code below means converting entries never contribute to
                // sameFieldData.
                continue;
            }
            DynamicObjectCollection outputSubEntry = entryEntity.getDynamicObjectCollection("outputsubentryentity");
            if (CollectionUtils.isEmpty(outputSubEntry)) {
                continue;
            }
            for (DynamicObject dynamicObject : outputSubEntry) {
                String mapFieldKey = dynamicObject.getString("mapfieldkey");
                // Keys from all non-converting entries share one map, so the same key in two APIs
                // groups both ids under it.
                List<Long> longs = sameFieldData.computeIfAbsent(mapFieldKey, item -> new ArrayList<>(16));
                longs.add(apiId);
            }
        }
        return idNameMap;
    }

    private void processInputFieldSource(DynamicObject entryEntity, List<Long> showInputFieldSource) {
        DynamicObjectCollection inputSubEntry = entryEntity.getDynamicObjectCollection("inputsubentryentity");
        // With no input rows nothing is recorded; only an entry having at least one input row can
        // fail this check.
        if (CollectionUtils.isEmpty(inputSubEntry)) {
            return;
        }
        boolean isAllEmtry = true;
        for (DynamicObject dynamicObject : inputSubEntry) {
            String fieldSource = dynamicObject.getString("fieldsource");
            // The loop stops at the first non-empty source, so one filled row clears the whole
            // entry.
            if (!SWCStringUtils.isEmpty(fieldSource)) {
                isAllEmtry = false;
                break;
            }
        }
        if (isAllEmtry) {
            // The id is read again from the entry; processData has already skipped zero ids, so
            // the value added here is never 0.
            showInputFieldSource.add(entryEntity.getLong("apideploy.id"));
        }
    }
}
