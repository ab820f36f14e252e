/*
 * Fills in the empty bizapp (business app) field on three kinds of hpdi records, each taking its
 * value from the record it references. Trigger mappings take it from their entity object,
 * payroll-act schemes from the trigger mapping on their first entry, and payroll-act templates
 * from the scheme on their first entry. execute runs these steps in that order because each step
 * reads the bizapp that the step before it saved.
 */
package kd.swc.hpdi.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * HPDI 后台应用升级类
 *
 */
public class HPDICloudCollaBizAppUpdateHelper {

    /**
     * Holder-class singleton: INSTANCE is created when Load is first used, which is the first
     * getInstance call.
     */
    static class Load {
        private static final HPDICloudCollaBizAppUpdateHelper INSTANCE = new HPDICloudCollaBizAppUpdateHelper();
    }

    public static HPDICloudCollaBizAppUpdateHelper getInstance() {
        return Load.INSTANCE;
    }

    private HPDICloudCollaBizAppUpdateHelper() {
    }

    /**
     * The order is required: payRollActUpdate reads trigger-mapping bizapp written by
     * triggerCollaUpdate, and payRollActTplUpdate reads scheme bizapp written by payRollActUpdate.
     */
    public void execute() {
        triggerCollaUpdate();
        payRollActUpdate();
        payRollActTplUpdate();
    }

    // 触发映射
    private void triggerCollaUpdate() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_triggercolla");
        // 获取数据
        QFilter filter = QFilter.isNotNull("entityobject").and(QFilter.emptyOrNotExists("bizapp"));
        DynamicObject[] queryDatas =
                helper.query("id,entityobject,entityobject.bizappid,bizapp", new QFilter[]{filter});
        if (queryDatas == null || queryDatas.length == 0) {
            return;
        }

        // 对象id
        Set<String> objectSet = Arrays.stream(queryDatas).map(item -> item.getString("entityobject.id"))
                .collect(Collectors.toSet());

        SWCDataServiceHelper objectOrm = new SWCDataServiceHelper("bos_entityobject");
        DynamicObject[] apps =
                objectOrm.query("id,number,bizappid", new QFilter[]{new QFilter("id", "in", objectSet)});
        if (apps == null || apps.length == 0) {
            return;
        }

        // Maps entity-object id to app id, drops objects without an app, and keeps the first value
        // if an id repeats.
        Map<String, String> objectAppMap =
                Arrays.stream(apps).filter(item -> SWCStringUtils.isNotEmpty(item.getString("bizappid.id")))
                        .collect(Collectors.toMap(item -> item.getString("id"), item -> item.getString("bizappid.id"), (k1, k2) -> k1));


        // 设置值
        for (DynamicObject triggerColla : queryDatas) {
            String entityObjectId = triggerColla.getString("entityobject.id");
            // A trigger whose entity object has no app gets bizapp set to null, so it still
            // matches the filter on later runs.
            triggerColla.set("bizapp", objectAppMap.get(entityObjectId));
        }

        // Saves every loaded trigger mapping in one call, including those left with a null bizapp.
        helper.save(queryDatas);
    }

    // 轧账方案-方案方案(节点规则中的触发映射)
    private void payRollActUpdate(){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_payrollact");

        // 获取数据
        DynamicObject[] queryDatas = helper.query("id,bizapp,triggercolla.bizapp",
                new QFilter[]{QFilter.emptyOrNotExists("bizapp")});
        if (queryDatas == null || queryDatas.length == 0) {
            return;
        }

        // 触发映射id
        Set<Long> triggerIds = new HashSet<>(queryDatas.length);
        for (DynamicObject queryData : queryDatas) {
            DynamicObjectCollection entryEntity = queryData.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            Set<Long> tempIds =
                    entryEntity.stream().map(item -> item.getLong("triggercolla.id")).collect(Collectors.toSet());
            triggerIds.addAll(tempIds);
        }

        SWCDataServiceHelper triggerCollaHelper = new SWCDataServiceHelper("hpdi_triggercolla");
        DynamicObject[] triggers =
                triggerCollaHelper.query("id,number,bizapp", new QFilter[]{new QFilter("id", "in", triggerIds)});
        // When no referenced trigger mapping is found, the method returns without saving any
        // scheme.
        if (triggers == null || triggers.length == 0) {
            return;
        }

        Map<Long, String> triggerAppMap = Arrays.stream(triggers)
                .filter(item -> SWCStringUtils.isNotEmpty(item.getString("bizapp.id")))
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("bizapp.id"), (k1, k2) -> k1));

        for (DynamicObject queryData : queryDatas) {
            DynamicObjectCollection entryEntity = queryData.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            // Only the first entry's trigger decides the scheme's app; entries after it are used
            // only to collect ids, and a null or 0 id leaves bizapp unchanged.
            Long triggerCollaId = entryEntity.get(0).getLong("triggercolla.id");
            if (triggerCollaId == null || triggerCollaId == 0L) {
                continue;
            }
            // A trigger that is missing from the map, or has no app, sets bizapp to null.
            queryData.set("bizapp", triggerAppMap.get(triggerCollaId));
        }

        helper.save(queryDatas);
    }

    // 轧账模板-方案方案(节点映射中的薪酬方案)
    private void payRollActTplUpdate(){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_payrollactgtpl");

        // 获取数据
        DynamicObject[] queryDatas = helper.query("id,bizapp,payrollact.bizapp",
                new QFilter[]{QFilter.emptyOrNotExists("bizapp")});
        if (queryDatas == null || queryDatas.length == 0) {
            return;
        }

        // 方案id
        Set<Long> triggerIds = new HashSet<>(queryDatas.length);
        for (DynamicObject queryData : queryDatas) {
            DynamicObjectCollection entryEntity = queryData.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            // Ids of 0 are filtered out here, so they are never sent to the scheme query; the list
            // is named triggerIds but holds payroll-act scheme ids.
            Set<Long> tempIds =
                    entryEntity.stream().filter(item -> item.getLong("payrollact.id") != 0L).map(item -> item.getLong("payrollact" +
                            ".id")).collect(Collectors.toSet());
            triggerIds.addAll(tempIds);
        }

        SWCDataServiceHelper payRollActHelper = new SWCDataServiceHelper("hpdi_payrollact");
        DynamicObject[] payRollActs =
                payRollActHelper.query("id,number,bizapp", new QFilter[]{new QFilter("id", "in", triggerIds)});
        if (payRollActs == null || payRollActs.length == 0) {
            return;
        }

        Map<Long, String> payRollActAppMap = Arrays.stream(payRollActs)
                .filter(item -> SWCStringUtils.isNotEmpty(item.getString("bizapp.id")))
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("bizapp.id"),
                        (k1, k2) -> k1));

        for (DynamicObject queryData : queryDatas) {
            DynamicObjectCollection entryEntity = queryData.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            // Unlike payRollActUpdate, there is no 0 check here: a first entry with id 0 finds no
            // map entry, so bizapp is set to null.
            Long payRollActId = entryEntity.get(0).getLong("payrollact.id");
            queryData.set("bizapp", payRollActAppMap.get(payRollActId));
        }

        // Saves all loaded templates, whether or not an app was found for them.
        helper.save(queryDatas);
    }

}
