/*
 * Fills in the scene of collaboration task rules that have none, taking it from the payroll group
 * that their entries reference. execute first loads hpdi_taskrule records whose scene id is 0 and
 * gathers the nonzero payrollactg ids from their entryentity rows. It then loads those
 * hsas_payrollactg records and maps each id to its scene id. A second pass over the same rules
 * sets scene from the first entry whose group has a nonzero scene, and all changed rules are saved
 * in one call. The helper is a singleton created on first getInstance call through the Load holder
 * class.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 协同规则任务升级 场景字段升级
 */
public class TaskRuleUpdateSceneHelper {

    static class Load {
        private static TaskRuleUpdateSceneHelper INSTANCE = new TaskRuleUpdateSceneHelper();
    }

    public static TaskRuleUpdateSceneHelper getInstance() {
        return Load.INSTANCE;
    }

    private TaskRuleUpdateSceneHelper() {
    }
    
    /**
     * requestContext and customParam are not read; the method returns early when no rule lacks a
     * scene or none of the referenced groups is found.
     */
    public void execute(RequestContext requestContext, Map<String, Object> customParam) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hpdi_taskrule");
        DynamicObject[] taskRuleObject = orm.query("id,scene.id,payrollactg.id",new QFilter[]{new QFilter("scene.id", "=", 0L)});
        if (taskRuleObject ==null || taskRuleObject.length == 0) {
            return;
        }
        List<Long> payRollActGIdList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : taskRuleObject) {
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            for (DynamicObject entry : entryEntity) {
                long payRollActGId = entry.getLong("payrollactg.id");
                if (payRollActGId == 0) {
                    continue;
                }
                payRollActGIdList.add(payRollActGId);
            }
        }
        SWCDataServiceHelper actgOrm = new SWCDataServiceHelper("hsas_payrollactg");
        DynamicObject[] payRollActObject = actgOrm.query("id,scene.id",new QFilter[]{new QFilter("id", "in", payRollActGIdList)});
        if (payRollActObject ==null || payRollActObject.length == 0) {
            return;
        }
        // If the same id appears twice, the merge function keeps the later scene value.
        Map<Long, Long> actSceneIdMap = Arrays.stream(payRollActObject).collect(Collectors.toMap(key -> key.getLong("id"), value -> value.getLong("scene.id"), (first, second) -> second));
        List<DynamicObject> saveObject = new ArrayList<>(10);
        for (DynamicObject dynamicObject : taskRuleObject) {
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            for (DynamicObject entry : entryEntity) {
                long payRollActGId = entry.getLong("payrollactg.id");
                if (payRollActGId == 0) {
                    continue;
                }
                Long sceneId = actSceneIdMap.get(payRollActGId);
                // A group that was not returned by the query, or has no scene, leaves the rule
                // untouched for this entry and the loop tries the next one.
                if (sceneId == null || sceneId == 0) {
                    continue;
                }
                dynamicObject.set("scene", sceneId);
                saveObject.add(dynamicObject);
                // Stopping at the first usable entry means each rule is set once and added to
                // saveObject once; scenes on later entries are ignored.
                break;
            }
        }
        orm.save(saveObject.toArray(new DynamicObject[0]));
    }
}
