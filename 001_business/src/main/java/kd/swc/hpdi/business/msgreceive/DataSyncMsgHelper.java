/*
 * Fetches records of another salary service by entity and id, rebuilds them as local entities and
 * replaces the local copies in one new transaction. syncData walks the message entries and passes
 * each to getSyncTargetData, which calls a remote business service. The results go to
 * transformToHpdiData, which builds target objects through copy and addEntity, and then to
 * saveSyncDataWithTransaction, which deletes and re-saves them by id. The static ENTITYMAP, filled
 * once at class load, links each source entity number to its local one. The query methods return
 * empty lists on empty input or on a failed query.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

public class DataSyncMsgHelper {

    /**
     * Log output is recorded under the HPDICollaMsgServiceHelper class name rather than this
     * class.
     */
    private static final Log LOGGER = LogFactory.getLog(HPDICollaMsgServiceHelper.class);

    private DataSyncMsgHelper() {

    }

    /**
     * Holder class: the JVM initialises it on the first getInstance call, so the single instance
     * is created lazily and only once.
     */
    private static class Load {
        private static final DataSyncMsgHelper INSTANCE = new DataSyncMsgHelper();
    }

    public static final DataSyncMsgHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * Source entity number to local entity number. A source number missing from the map gives null
     * here, so transformToHpdiData returns null and syncData skips that entry.
     */
    @Deprecated
    private static final Map<String, String> ENTITYMAP = new HashMap<>();

    static {
        ENTITYMAP.put("hsas_payrollactg", "hpdi_payrollactg");
        ENTITYMAP.put("hsas_payrollact", "hpdi_payrollact");
        ENTITYMAP.put("hsas_triggercolla", "hpdi_triggercolla");
        ENTITYMAP.put("hsas_payrollactgtpl", "hpdi_payrollactgtpl");
    }

    /**
     * 某对象数据同步
     *
     * @param msg Map
     */
    @SuppressWarnings("unchecked")
    public void syncData(Map<String, Object> msg) {
        // Each entry in "data" is a map carrying "entityNumber" and "ids". A missing or empty list
        // means nothing is fetched or saved.
        List<Map<String, Object>> data = (List<Map<String, Object>>) msg.get("data");
        if (data == null || data.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> syncData = new HashMap<>(4);
        for (Map<String, Object> entityIdMap : data) {
            String entityNumber = (String) entityIdMap.get("entityNumber");
            List<Long> ids = (List<Long>) entityIdMap.get("ids");
            // A null result means the remote call failed or there was nothing to convert, and the
            // entry is skipped. Two entries mapping to the same target key overwrite each other.
            // For example, two "hsas_payrollact" entries leave only the second batch in syncData.
            List<DynamicObject> syncSourceData = getSyncTargetData(entityNumber, ids);
            if (syncSourceData != null) {
                syncData.put(ENTITYMAP.get(entityNumber), syncSourceData);
            }
        }
        saveSyncDataWithTransaction(syncData);
    }

    private void saveSyncDataWithTransaction(Map<String, List<DynamicObject>> syncData) {
        if (syncData == null || syncData.isEmpty()) {
            return;
        }
        // All target entities are written in one new transaction, separate from any caller
        // transaction. A failure rolls back every delete and save in the batch, is logged, and is
        // rethrown to the caller.
        TXHandle txHandle = TX.requiresNew();
        try {
            syncData.forEach((entityNumber, datas) -> {
                SWCDataServiceHelper dataOrm = new SWCDataServiceHelper(entityNumber);
                // These ids are the source ids set in transformToHpdiData. Deleting them before
                // the save replaces any existing rows with the same id instead of adding
                // duplicates.
                List<Long> ids = datas.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                dataOrm.delete(ids.toArray(new Long[0]));
                dataOrm.save(datas.toArray(new DynamicObject[0]));
            });
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error("[sync] save sync data error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据实体同步的id号，获取同步的目标数据
     *
     * @param entityNumber 源实体标识
     * @param ids 同步的id
     * @return 转换后的hpdi对象，失败时为null
     */
    @SuppressWarnings("unchecked")
    private List<DynamicObject> getSyncTargetData(String entityNumber, List<Long> ids) {
        // The remote result map is expected to hold "success", "message" and "data".
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeBizService("swc", "hsas", "IHSASService", "queryCollaDataByIds", new Object[] {entityNumber, ids});
        Boolean isSuccess = (Boolean) result.get("success");
        // On failure the message is logged at info level and null is returned, so syncData leaves
        // this entity out of the save.
        if (!isSuccess) {
            LOGGER.info("[sync]:getSyncSourceData error,{}", result.get("message"));
            return null;
        }
        List<DynamicObject> data = (List<DynamicObject>) result.get("data");
        // The target entity number is resolved from the source number here, so the built objects
        // have the local type.
        return transformToHpdiData(ENTITYMAP.get(entityNumber), data);
    }

    /**
     * 将其它服务实体对象转换为hpdi对象
     *
     * @param entityNumber 目标实体标识
     * @param datas 源数据
     * @return 转换后的对象，参数为空时为null
     */
    private List<DynamicObject> transformToHpdiData(String entityNumber, List<DynamicObject> datas) {
        if (SWCStringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(datas)) {
            return null;
        }
        SWCDataServiceHelper targetOrm = new SWCDataServiceHelper(entityNumber);
        List<DynamicObject> result = new ArrayList<>(datas.size());
        for (DynamicObject data : datas) {
            // The object starts empty of the target type. copy fills only the properties whose
            // names exist on both sides, compared without regard to case.
            DynamicObject dynamicObject = targetOrm.generateEmptyDynamicObject();
            copy(data, dynamicObject, null, null);
            // The id is set from the source after copying, so each saved row keeps its source id
            // whether or not copy transferred an id property.
            dynamicObject.set("id", data.getLong("id"));
            result.add(dynamicObject);
        }
        return result;
    }

    /**
     * 复制单据/主体，from->to<br>
     * 复制属性相同，主体中的分录,fromProperty->toProperty
     *
     * @param fromObj，来源单据/主体
     * @param toObj，目标单据/主体
     * @param ignoreKeys，不需要复制的属性,目标主体属性标识
     * @param transKeyMap，目标主体属性映射关系:fromProperty->toProperty
     */
    public void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys, Map<String, String> transKeyMap) {
        // Null objects or empty property lists end the copy with toObj left unchanged.
        if (fromObj == null || toObj == null) {
            return;
        }
        // 获取源单据/主体的属性集合
        DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
        if (fromPros == null || fromPros.size() == 0) {
            return;
        }
        // 获取目标单据/主体的属性集合
        DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
        if (toPros == null || toPros.size() == 0) {
            return;
        }
        // 分别收集'源单据/主体'和'目标单据/主体'的字段名（小写）
        HashSet<String> fromPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : fromPros) {
            fromPsSet.add(String.valueOf(pro.getName()).toLowerCase());
        }
        HashSet<String> toPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : toPros) {
            toPsSet.add(String.valueOf(pro.getName()).toLowerCase());
        }
        // 将'源单据/主体'中的字段属性遍历'目标单据/主体'
        for (IDataEntityProperty pro : fromPros) {
            // 取出原表单或分录字段名称
            String toProName = pro.getName();
            // 源字段名称
            String fromProName = toProName;
            // 如果定义了转换关系，使用转换后的目标字段名称
            if (transKeyMap != null && Objects.nonNull(transKeyMap.get(fromProName))) {
                // A mapping takes precedence over ignoreKeys, and ignoreKeys is matched against
                // the source name. For example, with transKeyMap {"a"->"b"} and ignoreKeys {"a"},
                // the value of a is still copied into b.
                toProName = transKeyMap.get(fromProName);
            } else if (ignoreKeys != null && ignoreKeys.contains(toProName)) { // 如果没有转换关系，但定义了'不复制'的关系,进行跳过
                continue;
            }
            // 如果属性在'源单据/主体'和'目标单据/主体'都存在,就进行数据的转移
            if (fromPsSet.contains(String.valueOf(fromProName).toLowerCase()) && toPsSet.contains(String.valueOf(toProName).toLowerCase())) {
                // The source name always comes from fromPros, so in practice this check depends on
                // whether the target has the (possibly mapped) name.
                addEntity(fromObj, toObj, ignoreKeys, transKeyMap, toProName, fromProName);
            }
        }
    }

    /**
     * 将源单据/主体的属性值转移到目标单据/主体
     *
     * @param fromObj 源单据/主体
     * @param toObj 目标单据/主体
     * @param ignoreKeys 不需要复制的属性,目标主体属性标识
     * @param transKeyMap 目标主体属性映射关系:fromProperty->toProperty
     * @param toProName 目标属性字段名
     * @param fromProName 源属性字段名
     * @return 源属性值
     */
    private Object addEntity(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys, Map<String, String> transKeyMap, String toProName, String fromProName) {
        // 获取'源单据/主体'中对应的字段属性值集合
        Object value = fromObj.get(fromProName);
        // 如果为分录类型,先将"目标单据/主体"中对应字段清除，再进行值的追加
        if (value instanceof DynamicObjectCollection) {
            // Each entry row is rebuilt as a new object of the target entry type and copied
            // recursively, so the same ignoreKeys and transKeyMap rules apply to nested entry
            // fields.
            DynamicObjectCollection formEntity = (DynamicObjectCollection) value;
            DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
            // If the target has no collection under this name, no rows are added, and the set
            // below is still called with null.
            if (toEntity != null) {
                // 清除目标主体分录
                toEntity.clear();
                // 获取目标主体分录类型
                DynamicObjectType entityType = toEntity.getDynamicObjectType();
                // 将原主体分录添加到目标主体
                for (final DynamicObject baseEntry : formEntity) {
                    // 根据类型创建新的分录
                    DynamicObject newEntry = new DynamicObject(entityType);
                    copy(baseEntry, newEntry, ignoreKeys, transKeyMap);
                    toEntity.add(newEntry);
                }
            }
            toObj.set(toProName, toEntity);
        } else {
            // Values that are not collections are set on the target exactly as read from the
            // source.
            toObj.set(toProName, value);
        }
        return value;
    }

    /**
     * 查询协同规则信息
     *
     * @param comboIds 组织融合+规则id
     * @return DynamicObject
     */
    public List<DynamicObject> queryCollaRuleData(List<String> comboIds) {
        // Delegates with properties set to null.
        return queryCollaRuleData(comboIds, null);
    }

    /**
     * 查询协同规则信息
     *
     * @param comboIds 组织融合+规则id
     * @param properties 指定查询字段，如果为空则查询所有字段
     * @return DynamicObject
     */
    public List<DynamicObject> queryCollaRuleData(List<String> comboIds, String properties) {
        if (CollectionUtils.isEmpty(comboIds)) {
            return Collections.emptyList();
        }
        // Rule ids are grouped by rule class so that queryMultiClassObject receives one id set per
        // class. Combo ids that parse to an empty map are skipped, and duplicate ids collapse
        // inside each set.
        Map<String, Set<Long>> param = new HashMap<>(16);
        for (String collaRuleId : comboIds) {
            Map<String, Object> objectMap = HPDICloudCollaHelper.getInstance().parseCollaRule(collaRuleId);
            if (CollectionUtils.isEmpty(objectMap)) {
                continue;
            }
            Set<Long> tempIds = param.computeIfAbsent(MapUtils.getString(objectMap, "collaRuleClass"), item -> new HashSet<>(16));
            tempIds.add(MapUtils.getLong(objectMap, "collaRuleId"));
        }
        Table<String, Long, DynamicObject> result = HPDICloudCollaHelper.getInstance().queryMultiClassObject(param, properties);
        // One object is returned per (class, id) cell the table holds, in the table's value order.
        return new ArrayList<>(result.values());
    }

    /**
     * 查询薪酬活动组套数据
     *
     * @param ids 协同ID
     * @return DynamicObject
     */
    public List<DynamicObject> queryPayRollActGroupTplData(List<Long> ids) {
        // Delegates with a fixed entity number. The two query methods below work the same way for
        // their own entities.
        return queryDataListById("hsbs_payrollactgtpl", ids);
    }

    /**
     * 查询薪酬流程触发协同数据
     *
     * @param ids 协同ID
     * @return DynamicObject
     */
    public List<DynamicObject> queryCollaTriggerData(List<Long> ids) {
        return queryDataListById("hsbs_triggercolla", ids);
    }

    /**
     * 查询薪酬活动数据
     *
     * @param ids 协同ID
     * @return DynamicObject
     */
    public List<DynamicObject> queryPayRollActData(List<Long> ids) {
        return queryDataListById("hsbs_payrollact", ids);
    }

    /**
     * 根据实体标识和id查询协同数据
     *
     * @param entityNumber 实体标识
     * @param ids 协同ID
     * @return 查询结果，参数为空或失败时为空集合
     */
    @SuppressWarnings("unchecked")
    private List<DynamicObject> queryDataListById(String entityNumber, List<Long> ids) {
        // An empty id list or blank entity number returns an empty list without a remote call.
        if (CollectionUtils.isEmpty(ids) || SWCStringUtils.isEmpty(entityNumber)) {
            return Collections.emptyList();
        }
        // A failed query is logged and yields an empty list, and a successful result without
        // "data" also yields an empty list, so callers never receive null here.
        Map<String, Object> result = HPDICloudCollaHelper.getInstance().queryCollaDataByIds(entityNumber, ids, Boolean.FALSE);
        Boolean isSuccess = (Boolean) result.get("success");
        if (!isSuccess) {
            LOGGER.info("[sync]:queryDataListById error,{}", result.get("message"));
            return Collections.emptyList();
        }
        return (List<DynamicObject>) result.getOrDefault("data", Collections.emptyList());
    }
}
