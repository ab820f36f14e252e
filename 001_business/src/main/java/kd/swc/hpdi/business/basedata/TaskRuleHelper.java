/*
 * Builds, saves and evaluates the HR rule-engine policies that back task-orchestration rules. It
 * reads rule bills from an entity the caller names and turns one bill's entry rows into an
 * HRPolicyEntity. That policy runs in FullMatch mode and is scoped to the creating org with
 * subordinates. Policies are saved through the brm IBRMPolicyService: a policy is added or
 * modified depending on whether brm_policy_edit already holds its number, and its rule and scope
 * rows are tagged new, modify or delete first. The class also enables, disables, deletes and
 * reloads those policies. Through the singleton it combines rule-engine and verify-range results
 * into the set of collaboration rules that need manual verification, and it formats rule
 * conditions and groups collaboration-rule ids by entity type.
 */
package kd.swc.hpdi.business.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.swc.hpdi.business.msgreceive.DataSyncMsgHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hpdi.common.entity.HrUsableRangeEntity;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 任务编排规则辅助类
 * </p>
 */
public class TaskRuleHelper {

    /**
     * Business-type id paired with the collaboration-rule entity name that getCollaRuleType
     * returns for it; getCollaRuleType compares each Long constant with a primitive long, so the
     * value is unboxed there.
     */
    public static final Long PAYROLL_MANAGE_BIZ_TYPE=107010L;
    public static final String PAYROLL_BASEDATA_TYPE="hpdi_collarulesal";

    public static final Long SALARY_MANAGE_BIZ_TYPE=107020L;
    public static final String SALARY_BASEDATA_TYPE="hpdi_collarulecdm";
    
    public static final Long TAX_MANAGE_BIZ_TYPE=107030L;
    public static final String TAX_BASEDATA_TYPE="hpdi_collaruletax";
    
    public static final Long SOCIAL_MANAGE_BIZ_TYPE=107050L;
    public static final String SOCIAL_BASEDATA_TYPE="hpdi_collarulecsi";
    

    /**
     * Private so the only instance is the one held by Load; the static helpers need none, and only
     * instance methods such as isAllVerifyAndExePreError, success and error use it.
     */
    private TaskRuleHelper() {

    }

    /**
     * Holder class: the JVM initialises it on the first getInstance call, so the singleton is
     * created lazily and exactly once without explicit locking.
     */
    private static final class Load {
        private static TaskRuleHelper taskRuleHelper = new TaskRuleHelper();
    }

    public static final TaskRuleHelper getInstance() {
        return Load.taskRuleHelper;
    }

    /**
     * 根据msgSubId在对应的单据类型里查看是否是一对一
     *
     * @return
     */
    public static boolean isRuleExist(long createOrg, long msgsubscriberId, long selfId, String entityNumber) {
        // Returns true when some other row in entityNumber has the same subscriber and create org,
        // enable "1" and status "C", and also passes the BaseDataHisHelper history filter. Passing
        // the bill's own id as selfId keeps the bill from matching itself.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        QFilter filter1 = new QFilter("msgsubscriber", "=", msgsubscriberId);
        QFilter filter2 = new QFilter("enable", "=", "1");
        QFilter filter3 = new QFilter("createorg", "=", createOrg);
        QFilter filter4 = new QFilter("id", "!=", selfId);
        QFilter filter5 = new QFilter("status", "=", "C");
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        return helper.isExists(new QFilter[]{filter1, filter2, filter3, hisCurrFilter, filter4, filter5});

    }

    /**
     * 根据id查询数据
     *
     * @param ruleId
     * @param entityNumber
     * @return
     */
    public static DynamicObject getTaskRuleById(Object ruleId, String entityNumber) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        // Loads the listed fields, including the entry rows' collarule, for the single row whose
        // id equals ruleId; the selection also pulls the org name and subscriber id, number and
        // name so they can be read without a second query.
        return helper.queryOne("createorg,createorg.name,name,status,enable,msgsubscriber.id,msgsubscriber.number,msgsubscriber.name,entryentity.collarule", new QFilter[]{
                new QFilter("id", "=", ruleId),
        });
    }

    /**
     * 根据ids查询数据
     *
     * @param ruleIds
     * @param entityNumber
     * @return
     */
    public static DynamicObject[] getTaskRuleByIds(List<Object> ruleIds, String entityNumber) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        // Same field list as getTaskRuleById, but for every row whose id is in ruleIds; the result
        // order follows the query, not the order of ruleIds.
        return helper.query("createorg,createorg.name,name,status,enable,msgsubscriber.id,msgsubscriber.number,msgsubscriber.name,entryentity.collarule", new QFilter[]{
                new QFilter("id", "in", ruleIds),
        });
    }

    /**
     * 根据主体组织和消息接收方查询另外一条数据
     *
     * @return
     */
    public static DynamicObject getAnotherData(SWCDataServiceHelper helper, DynamicObject dynamicObject, String enableStatus) {

        // Matches rows other than the given one that share its create org (read from
        // createorg.masterid) and its subscriber, and that have the requested enable value, status
        // "C" and the history filter. The given object must have id, createorg.masterid and
        // msgsubscriber.id loaded. The caller picks enableStatus, so the same query can find
        // either an enabled or a disabled sibling.
        QFilter filter1 = new QFilter("id", "!=", dynamicObject.getLong("id"));
        QFilter filter2 = new QFilter("createorg", "=", dynamicObject.get("createorg.masterid"));
        QFilter filter3 = new QFilter("msgsubscriber.id", "=", dynamicObject.get("msgsubscriber.id"));
        QFilter filter4 = new QFilter("enable", "=", enableStatus);
        QFilter filter5 = new QFilter("status", "=", "C");
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        DynamicObject anotherObject = helper.queryOne("name,enable,msgsubscriber.number,modifier,modifytime,disabler,disabledate,entryentity.collarule.id",
                new QFilter[]{filter1, filter2, filter3, filter4, filter5, hisCurrFilter});
        return anotherObject;
    }

    public static Map<Long, String> getCollaRuleAppMap(Set<String> collaRuleComboIdSet) {
        // Loads collaboration-rule records for the given id strings through DataSyncMsgHelper and
        // maps each record's id to its template's business-app id; an empty result gives an
        // immutable empty map.
        List<DynamicObject> payRollActGroupData = DataSyncMsgHelper.getInstance().queryCollaRuleData(new ArrayList(collaRuleComboIdSet));
        if (CollectionUtils.isEmpty(payRollActGroupData)) {
            return Collections.emptyMap();
        }
        // Records without an app are left out. Collectors.toMap throws if two records share an id.
        return payRollActGroupData.stream()
                .filter(item -> SWCStringUtils.isNotEmpty(item.getString("payrollactgtpl.bizapp.id"))).collect(
                Collectors.toMap(item -> item.getLong("id"), item -> item.getString("payrollactgtpl.bizapp.id")));
    }

    /**
     * 查询hr root id
     *
     * @param defaultOrgId
     * @return
     */
    private static Long getHrRootId(Long defaultOrgId) {
        // Returns the HR root org id from OrgServiceUtil; getExePreRulePolicy stores it as the
        // create unit of the policy it builds.
        return OrgServiceUtil.getHRRootOrgId();
    }

    /**
     * 获取执行前置规则策略
     *
     * @param object
     * @return
     */
    public static HRPolicyEntity getExePreRulePolicy(DynamicObject object) {
        // Builds the rule-engine policy for one task-rule bill. Returns null when the bill has no
        // entry rows or none of them holds rulejson that parses, so callers must treat null as "no
        // policy to save".
        DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }
        List<HrRuleDesignEntity> entryRuleList = getEntryRuleList(entryEntity);
        if (CollectionUtils.isEmpty(entryRuleList)) {
            return null;
        }

        HRPolicyEntity verifyRangePolicy = new HRPolicyEntity();

        // 策略名称超过20个字符时截取前19个字符
        String policyName = object.getString("name");
        // Example: a 25-character name keeps characters 0 to 18 (19 characters), while a name of
        // exactly 20 characters is kept whole, because only lengths above 20 are cut.
        String subName = policyName.substring(0, policyName.length() > 20 ? 19 : policyName.length());

        // The bill must have scene.bizappid.id, scene.id and createorg.id loaded. The policy is
        // enabled only while the bill's status is "C" (see getCurrentEnable).
        verifyRangePolicy.setBizAppId(object.getString("scene.bizappid.id"));
        verifyRangePolicy.setScene(object.getLong("scene.id"));
        verifyRangePolicy.setCreateBu(getHrRootId(object.getLong("createorg.id")));
        verifyRangePolicy.setPolicyMode("FullMatch");
        verifyRangePolicy.setEnable(getCurrentEnable(object));

        // A linked policy (policy.id above 0) keeps its id and number. Otherwise the number comes
        // from the bill's policynumber field, and batchInsertOrUpdateHrPolicy adds the policy
        // unless brm_policy_edit already has that number.
        Long policyId = object.getLong("policy.id");
        if (null != policyId && policyId > 0) {
            verifyRangePolicy.setId(policyId);
            verifyRangePolicy.setNumber(object.getString("policy.number"));
        } else {
            verifyRangePolicy.setNumber(object.getString("policynumber"));
        }
        // The display name is the truncated bill name plus the policy number without its first
        // five characters; for example, number ABCDE0001 gives the suffix 0001. substring(5) needs
        // a number at least five characters long.
        verifyRangePolicy.setName(ResManager.loadKDString("{0}-人员范围-{1}", "TaskRuleHelper_2", "swc-hsas-business",
                subName, verifyRangePolicy.getNumber().substring(5)));

        // The scope is a single row: the bill's create org, including its subordinates.
        List<HrUsableRangeEntity> defaultEntryBuList = getDefaultEntryBuList(object);
        verifyRangePolicy.setEntryRuleList(entryRuleList);
        verifyRangePolicy.setEntryBuList(defaultEntryBuList);
        return verifyRangePolicy;
    }

    /**
     * 获取当前是否有效
     *
     * @param object
     * @return
     */
    public static Boolean getCurrentEnable(DynamicObject object) {
        // The comparison ignores case, so "c" also counts; any other status, or a null one, gives
        // false.
        return "C".equalsIgnoreCase(object.getString("status"));
    }

    /**
     * 转化json
     *
     * @param object
     * @return
     */
    public static String toJsonString(Object object) {
        // On IOException the object is logged at info level and an empty string is returned
        // instead of throwing, so an empty string is this method's failure signal.
        try {
            return SWCJSONUtils.toString(object);
        } catch (IOException e) {
            LOGGER.info("parse json error, data = {}", object);
        }
        return "";
    }

    /**
     * 获取执行策略的规则
     *
     * @param entryEntity
     * @return
     */
    private static List<HrRuleDesignEntity> getEntryRuleList(DynamicObjectCollection entryEntity) {
        // Rows with empty rulejson, or JSON that cast cannot parse, are skipped. ruleOrder counts
        // only the rows kept, so rows [json, empty, json] get orders 0 and 1.
        List<HrRuleDesignEntity> entryRuleList = new ArrayList<>(10);
        int index = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            String ruleJson = dynamicObject.getString("rulejson");
            if (SWCStringUtils.isEmpty(ruleJson)) {
                continue;
            }
            HrRuleDesignEntity rule = cast(ruleJson, HrRuleDesignEntity.class);
            if (null == rule) {
                continue;
            }
            String ruleNumber = dynamicObject.getString("rulenumber");

            // Every rule starts enabled and marked "new"; processRuleData later switches it to
            // "modify" when the stored policy already has a rule with this number.
            rule.setRuleEnable(Boolean.TRUE);
            rule.setRuleOrder(index++);
            rule.setModifyStatus("new");
            rule.setRuleNumber(ruleNumber);
            entryRuleList.add(rule);
        }
        return entryRuleList;
    }

    /**
     * json string 转为java对象
     *
     * @param ruleJson
     * @param clazz
     * @param <T>
     * @return
     */
    private static <T> T cast(String ruleJson, Class<T> clazz) {
        // The cast to T is unchecked. On IOException it logs the class and the JSON and returns
        // null, which getEntryRuleList uses to skip the row.
        try {
            return (T) SWCJSONUtils.cast(ruleJson, clazz);
        } catch (IOException e) {
            LOGGER.info("cast json string to object erro. clazz = {},ruleJson = {}", clazz, ruleJson);
        }
        return null;
    }

    /**
     * 获取策略的默认人员范围
     *
     * @param object
     * @return
     */
    public static List<HrUsableRangeEntity> getDefaultEntryBuList(DynamicObject object) {
        // Returns a new mutable list because processBuData appends delete markers to a policy's
        // scope list in place.
        List<HrUsableRangeEntity> entryBuList = new ArrayList<>(10);
        HrUsableRangeEntity hrUsableRangeDTO = new HrUsableRangeEntity();
        hrUsableRangeDTO.setEntityBu(object.getLong("createorg.id"));
        hrUsableRangeDTO.setIsContainsSub(Boolean.TRUE);
        entryBuList.add(hrUsableRangeDTO);
        return entryBuList;
    }

    /**
     * 批量插入或者更新数据
     *
     * @param policyList
     * @return
     */
    public static ResponseDTO<Map<String, Long>> batchInsertOrUpdateHrPolicy(List<HRPolicyEntity> policyList) {
        // Splits the policies by whether their number already exists in brm_policy_edit, sends the
        // inserts and then the updates to IBRMPolicyService, and returns a map from number to id
        // of the saved policies. Empty input succeeds with an empty map.
        Map<String, Long> numberIdMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(policyList)) {
            return new ResponseDTO<>("200", numberIdMap, null);
        }
        List<HRPolicyEntity> insertList = new ArrayList<>();
        List<HRPolicyEntity> updateList = new ArrayList<>();

        // A single query covers all numbers. When a number is found, the stored id is copied onto
        // the policy, replacing any id it carried, and the policy goes to updateList.
        List<String> numbers = policyList.stream().map(HRPolicyEntity::getNumber).collect(Collectors.toList());
        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        DynamicObject[] query = policyOrm.query("id,number",
                new QFilter[]{
                        new QFilter("number", "in", numbers),
                });
        Map<String, Long> queryNumberIdMap = new HashMap<>(16);
        if (null != query && query.length > 0) {
            for (DynamicObject dynamicObject : query) {
                // If two stored rows share a number, the later one in the query result wins.
                queryNumberIdMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
        }
        for (HRPolicyEntity policy : policyList) {
            if (queryNumberIdMap.containsKey(policy.getNumber())) {
                policy.setId(queryNumberIdMap.get(policy.getNumber()));
                updateList.add(policy);
            } else {
                insertList.add(policy);
            }
        }

        try {
            // Inserts run first, and && skips the updates when saveInsertList does not return
            // true. Either save throws on a non-200 reply, which the catch turns into a 500
            // carrying the message. The brm_ruledesign cache is cleared only after both succeed.
            if (saveInsertList(numberIdMap, insertList) && saveUpdateList(numberIdMap, updateList)) {
                BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("brm_ruledesign"));
                return new ResponseDTO<>("200", numberIdMap, null);
            }
        } catch (Exception e) {
            LOGGER.error("parse data error.", e);
            return new ResponseDTO<>("500", null, e.getMessage());
        }
        // Reached when saveUpdateList returns false, that is, when none of the update ids was
        // found again in brm_policy_edit.
        return new ResponseDTO<>("500", null, null);
    }

    /**
     * Reloads the stored policies with their rule and scope rows so dispatcherUpdatePolicy can tag
     * each row new, modify or delete, then sends the whole list in one batchModifyPolicy call.
     * Empty input counts as success, no stored match returns false, and a non-200 result code
     * throws with the service's errorMsg.
     */
    private static Boolean saveUpdateList(Map<String, Long> numberIdMap, List<HRPolicyEntity> updateList)
            throws Exception {
        if (CollectionUtils.isEmpty(updateList)) {
            return Boolean.TRUE;
        }

        List<Long> ids = updateList.stream().map(HRPolicyEntity::getId).collect(Collectors.toList());
        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        DynamicObject[] query = policyOrm.query("id,name,number,entryrulelist,entryrulelist.id,entryrulelist.rulenumber" +
                ",entrybulist,entrybulist.id",
                new QFilter[]{
                        new QFilter("id", "in", ids),
                });
        if (query != null && query.length > 0) {

            dispatcherUpdatePolicy(updateList, query);

            List<Map<String, Object>> updateMap = convertObjectToMap(updateList);

            LOGGER.info("开始调用中台微服务IBRMPolicyService.batchModifyPolicy修改数据,updateMap = {}",
                    SWCJSONUtils.toString(updateMap));

            Map<String, Object> requestResult = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm",
                    "IBRMPolicyService",
                    "batchModifyPolicy", new Object[]{updateMap});

            // The result code is compared as a string, so an Integer 200 and a String "200" are
            // both accepted.
            if ("200".equals(String.valueOf(requestResult.get("resultCode")))) {
                if (null != numberIdMap) {
                    // numberIdMap collects ids from both the insert call and the update call; a
                    // null map only skips the collecting.
                    numberIdMap.putAll(getSuccessNumberIdMap(requestResult));
                }
                return Boolean.TRUE;
            } else {
                throw new Exception(requestResult.get("errorMsg").toString());
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Indexes the stored rows per policy id, rule number to rule-row id and the list of scope-row
     * ids, then has processRuleData and processBuData mark each incoming policy against that
     * index. A policy with no stored rows gets no index entry, which both process methods read as
     * "everything is new".
     */
    private static void dispatcherUpdatePolicy(List<HRPolicyEntity> updateList, DynamicObject[] query) {
        Map<Long, Map<String, Long>> ruleMap = new HashMap<>(16);
        Map<Long, List<Long>> buIdMap = new HashMap<>(16);
        for (DynamicObject dy : query) {
            DynamicObjectCollection entryRuleList = dy.getDynamicObjectCollection("entryrulelist");
            if (!CollectionUtils.isEmpty(entryRuleList)) {
                Map<String, Long> tempMap = new HashMap<>(16);
                for (DynamicObject dynamicObject : entryRuleList) {
                    // A rule number repeated within one stored policy keeps the id of its last
                    // row.
                    tempMap.put(dynamicObject.getString("rulenumber"), dynamicObject.getLong("id"));
                }
                ruleMap.put(dy.getLong("id"), tempMap);
            }

            DynamicObjectCollection entryBuList = dy.getDynamicObjectCollection("entrybulist");
            if (!CollectionUtils.isEmpty(entryBuList)) {
                List<Long> buIdList = new ArrayList<>();
                for (DynamicObject dynamicObject : entryBuList) {
                    buIdList.add(dynamicObject.getLong("id"));
                }
                buIdMap.put(dy.getLong("id"), buIdList);
            }
        }

        for (HRPolicyEntity policy : updateList) {
            processRuleData(ruleMap, policy);
            processBuData(buIdMap, policy);
        }
    }

    /**
     * An incoming scope row whose id is among the stored ids becomes modify; any other becomes
     * new. Each stored id that is not present is appended as a bare delete row. Example: stored
     * [1,2] and incoming ids [2,null] give 2 modify, null new and a delete row for 1. Rows built
     * by getDefaultEntryBuList have no id, so each save replaces every stored scope row with new
     * ones.
     */
    private static void processBuData(Map<Long, List<Long>> buIdMap, HRPolicyEntity policy) {
        List<Long> buIds = buIdMap.get(policy.getId());
        List<HrUsableRangeEntity> entryBuList = policy.getEntryBuList();
        // entryBuList must not be null. The list is changed in place, so the policy carries these
        // markers on into convertObjectToMap.
        if (CollectionUtils.isEmpty(buIds)) {
            for (HrUsableRangeEntity bu : entryBuList) {
                bu.setModifyStatus("new");
            }
            return;
        }

        List<Long> existBuIds = new ArrayList<>(10);
        for (HrUsableRangeEntity bu : entryBuList) {
            bu.setModifyStatus(buIds.contains(bu.getId()) ? "modify" : "new");
            existBuIds.add(bu.getId());
        }

        //处理需要删除的数据
        for (Long id : buIds) {
            if (!existBuIds.contains(id)) {
                HrUsableRangeEntity tempRule = new HrUsableRangeEntity();
                tempRule.setId(id);
                tempRule.setModifyStatus("delete");
                entryBuList.add(tempRule);
            }
        }
    }

    /**
     * Rules are matched by rule number, not id. A number found in the stored policy takes that
     * row's id and becomes modify, and any other stays new. Stored numbers missing from the
     * incoming list are appended as delete rows holding only the id. Example: stored {R1:10,
     * R2:20} and incoming R1 and R3 give R1 modify with id 10, R3 new, and a delete for 20.
     */
    private static void processRuleData(Map<Long, Map<String, Long>> ruleIdMap, HRPolicyEntity policy) {
        List<HrRuleDesignEntity> entryRuleList = policy.getEntryRuleList();
        // A policy with no incoming rules returns here, so none of its stored rules gets a delete
        // marker.
        if (CollectionUtils.isEmpty(entryRuleList)) {
            return;
        }

        Map<String, Long> ruleIds = ruleIdMap.get(policy.getId());
        if (CollectionUtils.isEmpty(ruleIds)) {
            for (HrRuleDesignEntity ruleDTO : entryRuleList) {
                ruleDTO.setModifyStatus("new");
            }
            return;
        }

        List<String> existRuleIds = new ArrayList<>(10);
        for (HrRuleDesignEntity ruleDTO : entryRuleList) {
            String ruleNumber = ruleDTO.getRuleNumber();
            Long ruleId = ruleIds.get(ruleNumber);
            if (ruleId != null) {
                ruleDTO.setModifyStatus("modify");
                ruleDTO.setId(ruleId);
            } else {
                ruleDTO.setModifyStatus("new");
            }
            existRuleIds.add(ruleNumber);
        }

        //处理需要删除的数据
        Set<Map.Entry<String, Long>> entrySet = ruleIds.entrySet();
        for (Map.Entry<String, Long> entry : entrySet) {
            if (!existRuleIds.contains(entry.getKey())) {
                HrRuleDesignEntity tempRule = new HrRuleDesignEntity();
                tempRule.setId(entry.getValue());
                tempRule.setModifyStatus("delete");
                entryRuleList.add(tempRule);
            }
        }
    }

    /**
     * Sends all new policies in one batchAddPolicy call. It returns true on result code 200, after
     * adding the returned number-to-id pairs; otherwise it throws with errorMsg, so it never
     * returns false.
     */
    private static Boolean saveInsertList(Map<String, Long> numberIdMap, List<HRPolicyEntity> insertList)
            throws Exception {
        if (CollectionUtils.isEmpty(insertList)) {
            return Boolean.TRUE;
        }
        List<Map<String, Object>> insertMap = convertObjectToMap(insertList);
        LOGGER.info("开始调用中台微服务IBRMPolicyService.batchAddPolicy新增数据,insertMap = {}", SWCJSONUtils.toString(insertMap));

        Map<String, Object> requestResult = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm",
                "IBRMPolicyService",
                "batchAddPolicy", new Object[]{insertMap});

        if ("200".equals(String.valueOf(requestResult.get("resultCode")))) {
            if (null != numberIdMap) {
                numberIdMap.putAll(getSuccessNumberIdMap(requestResult));
            }
            return Boolean.TRUE;
        } else {
            throw new Exception(requestResult.get("errorMsg").toString());
        }
    }

    /**
     * Turns the entities into plain maps by serialising them to JSON and parsing the text back,
     * which gives the remote call generic maps. It then replaces the numeric ids with Long values
     * through convertParamType. Every policy map must have lists under entryrulelist and
     * entrybulist, or the loops below fail.
     */
    private static List<Map<String, Object>> convertObjectToMap(List<HRPolicyEntity> policyList) throws IOException {
        String updateStr = SWCJSONUtils.toString(policyList);
        List<Map<String, Object>> result = (List<Map<String, Object>>) SWCJSONUtils.cast(updateStr, List.class, Map.class);

        for (Map<String, Object> map : result) {

            //将id等数值参数统一转为Long
            convertParamType(map, "id");
            convertParamType(map, "createbu");
            List<Map<String, Object>> ruleList = (List<Map<String, Object>>) map.get("entryrulelist");
            for (Map<String, Object> rule : ruleList) {
                convertParamType(rule, "id");
            }

            List<Map<String, Object>> buList = (List<Map<String, Object>>) map.get("entrybulist");
            for (Map<String, Object> bu : buList) {
                convertParamType(bu, "id");
                convertParamType(bu, "entitybu");
            }
        }
        return result;
    }

    /**
     * A missing or null key is left alone; otherwise the value is replaced by getLongValue's
     * result, which can be null.
     */
    private static void convertParamType(Map<String, Object> map, String paramName) {
        Object buId = map.get(paramName);
        if (null == buId) {
            return;
        }
        map.put(paramName, getLongValue(buId));
    }

    /**
     * Integer 0 becomes null, other Integers widen to Long, Longs pass through unchanged, and any
     * other type becomes null. Examples: Integer 0 gives null, Integer 42 gives 42L, the String
     * "42" gives null, and Long 0 stays 0L.
     */
    private static Long getLongValue(Object obj) {
        if (obj instanceof Integer) {
            if (((Integer) obj).intValue() == 0) {
                return null;
            }
            return ((Integer) obj).longValue();
        } else if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }

    /**
     * Reads policyResults from the service reply and maps each policyNumber to its policyId. The
     * id is cast directly to Long, so the reply must hold Long values there.
     */
    private static Map<String, Long> getSuccessNumberIdMap(Map<String, Object> requestResult) {
        Map<String, Long> map = new HashMap<>(16);
        List<Map<String, Object>> jsonArray = (List<Map<String, Object>>) requestResult.get("policyResults");

        for (Map<String, Object> object : jsonArray) {
            String number = (String) object.get("policyNumber");
            Long id = (Long) object.get("policyId");
            map.put(number, id);
        }
        return map;
    }

    /**
     * Builds a fixed result definition with one string parameter, result_str, whose operator is ==
     * and whose value is "success", wraps it under resultList and serialises it with toJsonString.
     */
    public static String getResultData() {
        Map<String, List<Map<String, Object>>> result = new HashMap<>(1);
        Map<String, Object> cell = new HashMap<>(16);
        cell.put("paramType", "string");
        cell.put("displayValue", "success");
        cell.put("param", "result_str");
        cell.put("displayParam", ResManager.loadKDString("结果值(字符串)", "TaskRuleHelper_0", "swc-hpdi-business"));
        cell.put("operators", "==");
        cell.put("index", 0);
        cell.put("value", "success");
        List<Map<String, Object>> cellList = new ArrayList<>();
        cellList.add(cell);
        result.put("resultList", cellList);
        return toJsonString(result);
    }

    //根据规则号码获取id
    public static Map<String, Long> getRuleNumberIdMap(DynamicObject dataEntity) {
        // dataEntity must have its policy reference loaded with entryrulelist. A repeated rule
        // number keeps the last id, and a policy with no rule rows gives an immutable empty map.
        DynamicObject policy = dataEntity.getDynamicObject("policy");
        DynamicObjectCollection entryRuleList = policy.getDynamicObjectCollection("entryrulelist");
        if (CollectionUtils.isEmpty(entryRuleList)) {
            return Collections.emptyMap();
        }
        Map<String, Long> result = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryRuleList) {
            String ruleNumber = dynamicObject.getString("rulenumber");
            long ruleId = dynamicObject.getLong("id");
            result.put(ruleNumber, ruleId);
        }
        return result;
    }

    /**
     * 获取消息订阅关联的场景
     *
     * @param msgSubId -
     * @return -
     */
    public static List<Long> getSceneIdByMsgSub(Long msgSubId) {
        // Asks the hsas IHSASService for the scenes linked to a message subscription. The reply
        // must contain a Boolean "success", which is unboxed. A failed reply and empty data both
        // give an immutable empty list.
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IHSASService",
                "getSceneIdByMsgSubId", new Object[]{msgSubId});
        Boolean isSuccess = (Boolean) result.get("success");
        List<Long> data = (List<Long>) result.get("data");
        if (!isSuccess || CollectionUtils.isEmpty(data)) {
            return Collections.emptyList();
        }
        return data;
    }

    /**
     * 删除策略
     *
     * @param ids -
     * @return -
     */
    public static ResponseDTO<Boolean> deleteHrPolicys(List<Long> ids) {
        // Deletes through deletePolicy. A negative count from the service is reported as 500, and
        // zero or more as 200.
        int result = (Integer) SWCMServiceUtils.invokeHRMPService("brm", "IBRMPolicyService",
                "deletePolicy", new Object[]{ids});
        if (result < 0) {
            return new ResponseDTO<>("500", null, null);
        }
        return new ResponseDTO<>("200", null, null);
    }

    /**
     * 获取所有的策略id
     *
     * @param objects -
     * @return -
     */
    public static List<Long> getAllPolicyIds(DynamicObject[] objects) {
        List<Long> ids = new ArrayList<>(10);
        if (objects == null || objects.length == 0) {
            return ids;
        }
        // Policy ids equal to 0 are dropped; the returned list is never null, even for null or
        // empty input.
        return Arrays.stream(objects).map(item -> item.getLong("policy.id"))
                .filter(item -> item != 0).collect(Collectors.toList());
    }

    /**
     * 启动人事策略
     *
     * @param ids     -
     * @param numbers -
     * @return -
     */
    public static ResponseDTO<Boolean> enableHrPolicys(List<Long> ids, List<Number> numbers) {
        // Any exception from loading the policies or from the modify call becomes a 500 response
        // carrying the message instead of being thrown.
        try {
            return setHrPolicyEnableValue(ids, numbers, Boolean.TRUE);
        } catch (Exception e) {
            return new ResponseDTO<>("500", null, e.getMessage());
        }
    }

    /**
     * 禁用人事策略
     *
     * @param ids     -
     * @param numbers -
     * @return -
     */
    public static ResponseDTO<Boolean> disableHrPolicys(List<Long> ids, List<Number> numbers) {
        try {
            return setHrPolicyEnableValue(ids, numbers, Boolean.FALSE);
        } catch (Exception e) {
            return new ResponseDTO<>("500", null, e.getMessage());
        }
    }

    /**
     * Loads the policies by id or by number and sets the policy's enable flag and every rule's
     * enable flag to value. All rule and scope rows are marked modify, and one batchModifyPolicy
     * call sends the changes. When nothing matches, the result is a 200 that changes nothing; a
     * non-200 reply throws with errorMsg.
     */
    private static ResponseDTO<Boolean> setHrPolicyEnableValue(List<Long> ids, List<Number> numbers, Boolean value)
            throws Exception {
        ResponseDTO<List<HRPolicyEntity>> response = getHrPolicyListByIdOrNumber(ids, numbers);
        if (!response.isSuccess()) {
            return new ResponseDTO<>("500", null, null);
        }
        List<HRPolicyEntity> result = response.getResult();

        if (CollectionUtils.isEmpty(result)) {
            return new ResponseDTO<>("200", null, null);
        }

        for (HRPolicyEntity hrPolicy : result) {
            hrPolicy.setEnable(value);
            List<HrRuleDesignEntity> entryRuleList = hrPolicy.getEntryRuleList();
            if (!CollectionUtils.isEmpty(entryRuleList)) {
                for (HrRuleDesignEntity hrRule : entryRuleList) {
                    hrRule.setModifyStatus("modify");
                    hrRule.setRuleEnable(value);
                }
            }
            List<HrUsableRangeEntity> entryBuList = hrPolicy.getEntryBuList();
            if (!CollectionUtils.isEmpty(entryBuList)) {
                for (HrUsableRangeEntity hrBu : entryBuList) {
                    hrBu.setModifyStatus("modify");
                }
            }
        }

        List<Map<String, Object>> updateMap = convertObjectToMap(result);
        Map<String, Object> requestResult = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm"
                , "IBRMPolicyService",
                "batchModifyPolicy", new Object[]{updateMap});
        if ("200".equals(String.valueOf(requestResult.get("resultCode")))) {
            return new ResponseDTO<>("200", null, null);
        } else {
            throw new Exception(requestResult.get("errorMsg").toString());
        }
    }

    /**
     * 根据id或者编码获取策略实体对象
     *
     * @param ids     -
     * @param numbers -
     * @return -
     */
    public static ResponseDTO<List<HRPolicyEntity>> getHrPolicyListByIdOrNumber(List<Long> ids, List<Number> numbers) {
        // When both lists are empty, it returns 200 with a null result, which
        // setHrPolicyEnableValue treats as nothing to do. Otherwise it loads the rows that match
        // any id or any number, using POLICY_FIELDS.
        if (CollectionUtils.isEmpty(ids) && CollectionUtils.isEmpty(numbers)) {
            return new ResponseDTO<>("200", null, null);
        }
        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        DynamicObject[] query = policyOrm.query(POLICY_FIELDS,
                new QFilter[]{
                        new QFilter("id", "in", ids).or(new QFilter("number", "in", numbers)),
                });

        List<HRPolicyEntity> result = convertBrmPolicyDynamicToHrPolicys(query);
        return new ResponseDTO<List<HRPolicyEntity>>("200", result, null);
    }

    /**
     * Null or empty input gives an empty list; rows that convert to null, because they are not
     * brm_policy_edit rows, are dropped.
     */
    public static List<HRPolicyEntity> convertBrmPolicyDynamicToHrPolicys(DynamicObject[] dataEntitys) {
        List<HRPolicyEntity> result = new ArrayList<>();
        if (null == dataEntitys || dataEntitys.length < 1) {
            return result;
        }

        for (DynamicObject dynamicObject : dataEntitys) {
            HRPolicyEntity convertDy = convertBrmPolicyDynamicToHrPolicy(dynamicObject);
            if (null != convertDy) {
                result.add(convertDy);
            }
        }
        return result;
    }

    public static HRPolicyEntity convertBrmPolicyDynamicToHrPolicy(DynamicObject policyDynamicObject) {
        if (null == policyDynamicObject) {
            return null;
        }

        // Only rows of the brm_policy_edit entity are converted; anything else gives null.
        if (!"brm_policy_edit".equals(policyDynamicObject.getDataEntityType().getName())) {
            return null;
        }

        HRPolicyEntity policy = new HRPolicyEntity();
        policy.setBizAppId(policyDynamicObject.getString("bizappid.id"));
        policy.setCreateBu(policyDynamicObject.getLong("createbu.id"));
        policy.setDescription(policyDynamicObject.getString("description"));
        // enable is set from the field's string form here, while getHrRuleFromEntity reads the
        // same field as a Boolean for the rules.
        policy.setEnable(policyDynamicObject.getString("enable"));
        Long policyId = policyDynamicObject.getLong("id");
        // An id of 0 or less leaves the entity's id unset.
        if (policyId != null && policyId > 0) {
            policy.setId(policyId);
        }
        policy.setName(policyDynamicObject.getString("name"));
        policy.setNumber(policyDynamicObject.getString("number"));
        policy.setPolicyMode(policyDynamicObject.getString("policymode"));
        policy.setIsDefaultResult(policyDynamicObject.getBoolean("retrundefault"));

        // results is copied only when retrundefault is true.
        if (null != policy.getIsDefaultResult() && policy.getIsDefaultResult()) {
            policy.setResults(policyDynamicObject.getString("results"));
        }
        policy.setScene(policyDynamicObject.getLong("scene.id"));
        policy.setEntryRuleList(getHrRuleFromEntity(policyDynamicObject));
        policy.setEntryBuList(getHrEnableRangeFromEntity(policyDynamicObject.getDynamicObjectCollection("entrybulist")));
        return policy;
    }

    /**
     * Copies each scope row's id, org and include-subordinates flag; an empty collection gives an
     * empty list.
     */
    private static List<HrUsableRangeEntity> getHrEnableRangeFromEntity(DynamicObjectCollection buList) {
        List<HrUsableRangeEntity> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(buList)) {
            return result;
        }

        for (DynamicObject dy : buList) {
            HrUsableRangeEntity usableRange = new HrUsableRangeEntity();
            usableRange.setId(dy.getLong("id"));
            usableRange.setEntityBu(dy.getLong("entitybu.id"));
            usableRange.setIsContainsSub(dy.getBoolean("containssub"));
            result.add(usableRange);
        }
        return result;
    }

    /**
     * Each rule takes the policy's enable flag as its own.
     */
    private static List<HrRuleDesignEntity> getHrRuleFromEntity(DynamicObject policyDynamincObject) {
        DynamicObjectCollection entryRuleList = policyDynamincObject.getDynamicObjectCollection("entryrulelist");
        return getHrRuleFromEntity(entryRuleList, policyDynamincObject.getBoolean("enable"));
    }

    /**
     * Whether the rows have a ruleorder property is checked once, on the first row's type. If they
     * do, the stored order is used; if not, rows get their 1-based positions. The result is sorted
     * by order with a stable sort, so ties keep row order. Example: ruleorder values 3, 1, 2 come
     * back as rows 2, 3, 1.
     */
    private static List<HrRuleDesignEntity> getHrRuleFromEntity(DynamicObjectCollection entryRuleList, Boolean isRuleEnable) {
        List<HrRuleDesignEntity> result = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(entryRuleList)) {
            return result;
        }
        boolean isContainOrder = entryRuleList.get(0).getDataEntityType().getProperties().containsKey("ruleorder");
        for (int i = 0; i < entryRuleList.size(); i++) {
            DynamicObject dy = entryRuleList.get(i);
            HrRuleDesignEntity hrRule = new HrRuleDesignEntity();
            hrRule.setFilterCondition(dy.getString("filtercondition"));
            hrRule.setFilterResult(dy.getString("filterresult"));
            hrRule.setRuleName(dy.getString("rulename"));
            hrRule.setRuleNumber(dy.getString("rulenumber"));
            if (isContainOrder) {
                hrRule.setRuleOrder(dy.getInt("ruleorder"));
            } else {
                hrRule.setRuleOrder(i + 1);
            }
            hrRule.setId(dy.getLong("id"));
            hrRule.setRuleEnable(isRuleEnable);

            result.add(hrRule);
        }
        return result.stream().sorted(Comparator
                .comparingInt(HrRuleDesignEntity::getRuleOrder)).collect(Collectors.toList());
    }

    /**
     * Generic error code whose localised message asks the user to contact the system
     * administrator.
     */
    public static ErrorCode getDefaultErrorCode() {
        return new ErrorCode("PayRollActGrpHelper.DefaultException",
                ResManager.loadKDString("操作出现错误，请联系系统管理员。",
                        "TaskRuleHelper_1","swc-hpdi-business"));
    }

    /**
     * hr 规则转薪酬校验规则
     *
     * @param ruleDesign -
     * @return -
     */
    public static HrRuleDesignEntity convertHrRuleDesignEntity(DynamicObject ruleDesign) {
        // Keeps the source rule's id and number, and copies its conditions into filterCondition
        // and its results into filterResult.
        HrRuleDesignEntity hrRuleDesignEntity = new HrRuleDesignEntity();
        hrRuleDesignEntity.setRuleName(ruleDesign.getString("name"));
        hrRuleDesignEntity.setId(ruleDesign.getLong("id"));
        hrRuleDesignEntity.setRuleNumber(ruleDesign.getString("number"));
        hrRuleDesignEntity.setFilterResult(ruleDesign.getString("results"));
        hrRuleDesignEntity.setFilterCondition(ruleDesign.getString("conditions"));
        return hrRuleDesignEntity;
    }

    /**
     * 生成薪酬校验规则
     *
     * @param ruleDesign -
     * @return -
     */
    public static HrRuleDesignEntity convertHrRuleDesignWithNewId(DynamicObject ruleDesign) {
        // Same mapping as convertHrRuleDesignEntity, but with a newly generated id and number, so
        // the copy does not reuse the source rule's keys.
        HrRuleDesignEntity hrRuleDesignEntity = new HrRuleDesignEntity();
        hrRuleDesignEntity.setRuleName(ruleDesign.getString("name"));
        hrRuleDesignEntity.setId(newRuleId());
        hrRuleDesignEntity.setRuleNumber(newRuleNumber());
        hrRuleDesignEntity.setFilterResult(ruleDesign.getString("results"));
        hrRuleDesignEntity.setFilterCondition(ruleDesign.getString("conditions"));
        return hrRuleDesignEntity;
    }

    /**
     * 生成编码
     *
     * @return -
     */
    public static String newRuleNumber() {
        // Creates an hpdi_verrange object only so the code-rule service can issue the next number
        // for that entity; nothing here saves the object.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hpdi_verrange");
        return CodeRuleServiceHelper.getNumber(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
    }

    /**
     * 生成一个id
     *
     * @return -
     */
    public static Long newRuleId() {
        // Draws a new long id from DB.genLongId under the hpdi_taskrule key.
        return DB.genLongId("hpdi_taskrule");
    }

    /**
     * 根据人工核定及猜控制返回信息判断任务是否直接核定通过,如果不需要核定,则返回空数据集合
     *
     * @param ruleEngineResult          -
     * @param taskRuleVerifyRangeResult -
     * @return -
     */
    public Map<String, Object> isAllVerifyAndExePreError(DynamicObject taskRule, Map<String, Object> ruleEngineResult
            , Map<String, Object> taskRuleVerifyRangeResult) {
        // Both input maps must carry a Boolean "success", and the verify-range failure is reported
        // first. The result is either an error map with msg or a success map with code
        // DO_NOT_VERIFY (no rule, no rows, or no row qualifies) or MUST_VERIFY with the set of
        // rule keys that need verification.
        if (!(Boolean) taskRuleVerifyRangeResult.get("success")) {
            return error((String) taskRuleVerifyRangeResult.get("msg"));
        }
        if (!(Boolean) ruleEngineResult.get("success")) {
            return error((String) ruleEngineResult.get("msg"));
        }

        // A missing task rule means nothing to verify; it is reported with null data rather than
        // an empty set.
        if (taskRule == null) {
            return success("DO_NOT_VERIFY", null);
        }

        DynamicObjectCollection taskRuleEntryEntity = taskRule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(taskRuleEntryEntity)) {
            return success("DO_NOT_VERIFY", null);
        }
        //每行数据的人工核定标识
        Map<String, Boolean> taskRuleManualVerifyMap = getTaskRuleManualVerifyMap(taskRuleEntryEntity);

        //执行前置规则的校验结果
        Map<String, Boolean> exePreRuleResultMap = getExePreRuleResult(ruleEngineResult, taskRuleEntryEntity);

        //每行数据的校验范围结果
        Map<String, String> taskRuleExeVerifyRangeMap = getTaskRuleExeVerifyRangeMap(taskRuleVerifyRangeResult);

        // Fails when every row needs manual verification, no row failed the range check, and no
        // row met its precondition; see the private overload.
        if (isAllVerifyAndExePreError(taskRuleManualVerifyMap, exePreRuleResultMap, taskRuleExeVerifyRangeMap)) {
            return error(ResManager.loadKDString("创建组织“{0}”的协作任务编排中所有协作规则都需要核定但都不满足执行前提条件，无法生成薪酬核定单。",
                    "TaskRuleHelper_3", "swc-hpdi-business",
                    taskRule.getString("createorg.name")));
        }

        Set<String> result = new HashSet<>(16);

        // A key is added only when its row is flagged manual, its precondition result is TRUE, and
        // its range result is VERIFY_PASSED or VERIFY_ALL, ignoring case. Example: manual true,
        // precondition true and range VERIFY_NOT_PASS is not added, and a key missing from the
        // range map is not added either.
        taskRuleManualVerifyMap.forEach((id, taskRuleManualVerify) -> {
            Boolean exePreResult = exePreRuleResultMap.get(id);
            String taskRuleExeVerifyRange = taskRuleExeVerifyRangeMap.get(id);
            boolean isVerify = (taskRuleManualVerify
                    && Boolean.TRUE.equals(exePreResult)
                    && ("VERIFY_PASSED".equalsIgnoreCase(taskRuleExeVerifyRange)
                    || "VERIFY_ALL".equalsIgnoreCase(taskRuleExeVerifyRange)));
            if (isVerify) {
                result.add(id);
            }
        });

        if (CollectionUtils.isEmpty(result)) {
            return success("DO_NOT_VERIFY", Collections.emptySet());
        }
        return success("MUST_VERIFY", result);
    }

    /**
     * Returns true only when all three checks hold: no row's manual flag is FALSE, no range result
     * equals VERIFY_NOT_PASS exactly, and no precondition result is TRUE. Empty maps pass every
     * check, so all-empty input gives true.
     */
    private Boolean isAllVerifyAndExePreError(Map<String, Boolean> taskRuleManualVerifyMap
            , Map<String, Boolean> exePreRuleResultMap, Map<String, String> taskRuleExeVerifyRangeMap) {
        //有不需要人工核定的规则
        if (taskRuleManualVerifyMap.entrySet().stream().anyMatch(item -> Boolean.FALSE.equals(item.getValue()
        ))) {
            return Boolean.FALSE;
        }

        //有校验范围不通过的规则
        if (taskRuleExeVerifyRangeMap.entrySet().stream().anyMatch(item -> "VERIFY_NOT_PASS".equals(item.getValue()
        ))) {
            return Boolean.FALSE;
        }

        //有满足执行前置条件的规则
        if (exePreRuleResultMap.entrySet().stream().anyMatch(item -> Boolean.TRUE.equals(item.getValue()
        ))) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 根据任务编排流程中的校验范围结果获取每行校验范围结果的Map
     *
     * @param taskRuleManualVerifyMap -
     * @return -
     */
    private Map<String, String> getTaskRuleExeVerifyRangeMap(Map<String, Object> taskRuleManualVerifyMap) {
        // Returns the "data" entry of the verify-range result, read as a map from rule key to a
        // range result string.
        return (Map<String, String>) taskRuleManualVerifyMap.get("data");
    }

    /**
     * 获取各个执行前置校验方案是否成功的结果
     * {
     * "collaRuleType/collaRuleId" -> true/false
     * }
     *
     * @param ruleEngineResult       -
     * @param taskRuleEntryEntity -
     * @return -
     */
    private Map<String, Boolean> getExePreRuleResult(Map<String, Object> ruleEngineResult
            , DynamicObjectCollection taskRuleEntryEntity) {
        // Each row with a non-zero collarule id and a non-empty type starts as TRUE under the key
        // type + separator + id. Each rule-engine entry that failed, has an errorDataList that
        // also failed, and holds an error with code COLLA_RULE_ERROR_001 then sets its key to
        // FALSE. Example: data {T/5: success false, errorDataList {success false, errorData [{code
        // COLLA_RULE_ERROR_001}]}} turns T/5 to FALSE.
        Map<String, Boolean> result = new HashMap<>(16);
        for (DynamicObject dynamicObject : taskRuleEntryEntity) {
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String collaRuleClass = dynamicObject.getString("collaruletype");

            if (collaRuleId == 0 || SWCStringUtils.isEmpty(collaRuleClass)) {
                continue;
            }
            result.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId, Boolean.TRUE);
        }

        Map<String, Object> data =
                (Map<String, Object>) ruleEngineResult.get("data");
        if (CollectionUtils.isEmpty(data)) {
            return result;
        }

        // Each return skips only the current entry: a successful entry, an empty or successful
        // errorDataList, or an empty errorData list leaves that key as it was set above.
        data.forEach((key, value) -> {
            Map<String, Object> tempData = (Map<String, Object>) value;
            Boolean dataResult = (Boolean) ((Map<String, Object>) value).get("success");
            if (dataResult) {
                return;
            }
            Map<String, Object> errorDataList = (Map<String, Object>) tempData.get("errorDataList");
            if (CollectionUtils.isEmpty(errorDataList)) {
                return;
            }
            Boolean errorDataResult = (Boolean) errorDataList.get("success");
            if (errorDataResult) {
                return;
            }

            List<Map<String, Object>> errorData = (List<Map<String, Object>>) errorDataList.get("errorData");
            if (CollectionUtils.isEmpty(errorData)) {
                return;
            }
            for (Map<String, Object> errorDatum : errorData) {
                // The code match ignores case, and one matching error is enough. A key that
                // appears only in the rule-engine data is added as FALSE as well.
                if ("COLLA_RULE_ERROR_001".equalsIgnoreCase((String) errorDatum.get("code"))) {
                    result.put(key, Boolean.FALSE);
                }
            }
        });
        return result;
    }

    /**
     * 获取任务编排的人工核定标识map
     * {
     *    collaRuleId/Type : isManualVerify
     * }
     *
     * @param taskRuleEntryEntity 任务编排的分录
     */
    private static Map<String, Boolean> getTaskRuleManualVerifyMap(DynamicObjectCollection taskRuleEntryEntity) {
        // LinkedHashMap keeps the entry-row order. The condition skips a row only when its id is 0
        // and its type is empty together; a row missing just one of the two is still added. Keys
        // are built like those in getExePreRuleResult, and a later row with the same key
        // overwrites the earlier flag.
        Map<String, Boolean> taskRuleManualVerifyMap = new LinkedHashMap<>(16);
        for (DynamicObject ruleEntryEntity : taskRuleEntryEntity) {
            long collaRuleId = ruleEntryEntity.getLong("collarule.id");
            String collaRuleClass = ruleEntryEntity.getString("collaruletype");
            if (!(collaRuleId == 0 && !SWCStringUtils.isNotEmpty(collaRuleClass))) {
                taskRuleManualVerifyMap.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId,
                        ruleEntryEntity.getBoolean("ismanualverify"));
            }
        }
        return taskRuleManualVerifyMap;
    }

    /**
     * Success shape read by callers: success TRUE, a result code and data.
     */
    private Map<String, Object> success(String resultCode, Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        result.put("code", resultCode);
        return result;
    }

    /**
     * Failure shape: success FALSE plus msg, with no code or data keys.
     */
    private Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("msg", msg);
        return result;
    }

    /**
     * 创建策略编码
     *
     * @return String
     */
    public static String newPolicyNumber() {

        // Like newRuleNumber, but takes the next code-rule number of hpdi_verrangepolicy; the
        // object exists only for that call.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hpdi_verrangepolicy");
        return CodeRuleServiceHelper.getNumber(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
    }

    /**
     * 格式化规则信息的展示
     *
     * @param ruleConditionJsonStr
     * @return
     */
    public static String formatRuleConditionInfo(String ruleConditionJsonStr) {
        // Turns the rule-condition JSON into one readable line. Each conditionList entry becomes
        // "displayParam operator-text" keyed by its name. conditionExpressList is then walked in
        // order: each named condition is wrapped in its brackets and followed by its logical
        // joiner, with no spaces added. Example: A "P1 op1" with leftBracket "(" and logical "L",
        // then B "P2 op2" with rightBracket ")", gives "(P1 op1LP2 op2)".
        if (SWCStringUtils.isEmpty(ruleConditionJsonStr)) {
            return null;
        }
        JSONObject ruleObj = JSONObject.parseObject(ruleConditionJsonStr);
        // Blank input, JSON that parses to null, and an empty conditionList all return null rather
        // than an empty string.
        if (null == ruleObj) {
            return null;
        }

        JSONArray conditionList = ruleObj.getJSONArray("conditionList");

        if (CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        Map<String, String> conditionMap = new HashMap<>(16);
        for (Object condition : conditionList) {
            JSONObject conditionObj = (JSONObject) condition;
            String param = conditionObj.getString("displayParam");
            String name = conditionObj.getString("name");

            String operator = conditionObj.getString("operators");
            String value = conditionObj.getString("displayValue");
            operator = processOperatorStr(operator, value);

            // A repeated condition name keeps the last text. An expression that names an unknown
            // condition appends the text "null", as StringBuilder does for a null string.
            conditionMap.put(name, param + ' ' + operator);
        }

        JSONArray conditionExpressList = ruleObj.getJSONArray("conditionExpressList");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < conditionExpressList.size(); i++) {
            StringBuilder tmp = new StringBuilder();
            Object express = conditionExpressList.get(i);
            JSONObject expressObj = (JSONObject) express;
            String logical = expressObj.getString("logical");
            // The last expression's logical is dropped so the text does not end with a joiner.
            if (i == conditionExpressList.size() - 1) {
                logical = null;
            }
            String name = expressObj.getString("name");

            String leftBracket = expressObj.getString("leftBracket");
            String rightBracket = expressObj.getString("rightBracket");
            tmp.append(leftBracket == null ? "" : leftBracket)
                    .append(conditionMap.get(name))
                    .append(rightBracket == null ? "" : rightBracket)
                    .append(logical == null ? "" : logical);
            result.append(tmp);
        }
        return result.toString();
    }

    /**
     * 处理字符串
     *
     * @param operator -
     * @param value    -
     * @return
     */
    private static String processOperatorStr(String operator, String value) {
        // An operator code unknown to RuleOperatorEnum falls back to "code value". A known one
        // uses the enum's display name: a name containing "..." gets the value put in its place
        // with a space on each side; otherwise the value follows after a space, or the bare name
        // is returned when the value is empty. Example: name "X...Y" with value 5 gives "X 5 Y".
        RuleOperatorEnum operatorEnum = RuleOperatorEnum.getEnum(operator);
        if (null == operatorEnum) {
            return operator + ' ' + value;
        }
        String name = operatorEnum.getName();
        if (name.contains("...")) {
            return name.replace("...", ' ' + value + ' ');
        }
        if (SWCStringUtils.isEmpty(value)) {
            return name;
        }
        return name + ' ' + value;
    }

    /**
     * Groups the entry rows' collarule ids by collaruletype and delegates; empty entries give an
     * empty mutable map.
     */
    public static Map<String, Map<Long, DynamicObject>> queryCollaRuleInfo(DynamicObjectCollection entryEntity, String props) {
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashMap<>(16);
        }
        Map<String, List<Long>> idMap = new HashMap<>(16);
        setCollaRuleIdByType(idMap, entryEntity);
        return queryCollaRuleInfo(idMap, props);
    }

    /**
     * Runs one query per type, using the type string as the entity name, to load props for that
     * type's ids. Results are indexed by id, with the last row winning on a repeated id. Blank
     * type keys are skipped, so rows without a type are never queried.
     */
    public static Map<String, Map<Long, DynamicObject>> queryCollaRuleInfo(Map<String, List<Long>> idMap, String props) {
        Map<String, Map<Long, DynamicObject>> collaRuleDyMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(idMap)) {
            return collaRuleDyMap;
        }
        for (Map.Entry<String, List<Long>> entry : idMap.entrySet()) {
            if (StringUtils.isNotEmpty(entry.getKey())) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper(entry.getKey());
                DynamicObject[] collaRuleDys = helper.query(props, new QFilter("id", "in", entry.getValue()).toArray());

                Map<Long, DynamicObject> collaRuleDyIn = Arrays.stream(collaRuleDys)
                        .collect(Collectors.toMap(collaRuleDy -> collaRuleDy.getLong("id"),
                                collaRuleDy -> collaRuleDy, (a1, b1) -> b1, () -> new HashMap<>(16)));
                collaRuleDyMap.put(entry.getKey(), collaRuleDyIn);
            }
        }
        return collaRuleDyMap;
    }

    /**
     * Adds the data's entry-row ids to idMap, creating the map when it is null, and returns it so
     * calls can accumulate ids across several bills. Data without an entryentity property leaves
     * the map unchanged.
     */
    public static Map<String, List<Long>> getCollaRuleIdByType(Map<String, List<Long>> idMap, DynamicObject data) {
        if (idMap == null) {
            idMap = new HashMap<>(16);
        }
        if (data == null) {
            return idMap;
        }
        if (data.containsProperty("entryentity")) {
            setCollaRuleIdByType(idMap, data.getDynamicObjectCollection("entryentity"));
        }
        return idMap;
    }

    /**
     * Ids are appended without removing duplicates, so a rule used on two rows appears twice in
     * the "in" list. Rows with no type are grouped under their null or empty key, which
     * queryCollaRuleInfo skips.
     */
    private static void setCollaRuleIdByType(Map<String, List<Long>> idMap, DynamicObjectCollection dataEntry) {
        for (DynamicObject entity : dataEntry) {
            String type = entity.getString("collaruletype");
            List<Long> collaRuleIds = idMap.computeIfAbsent(type, ids -> new ArrayList<>(10));
            collaRuleIds.add(entity.getLong("collarule.id"));
        }
    }

    /**
     * Maps a business-type id to its collaboration-rule entity name; any other id gives an empty
     * string, which queryCollaRuleInfo skips as a type.
     */
    public static String getCollaRuleType(long bizTypeId) {
        if (bizTypeId == PAYROLL_MANAGE_BIZ_TYPE) {
            return PAYROLL_BASEDATA_TYPE;
        } else if (bizTypeId == SALARY_MANAGE_BIZ_TYPE) {
            return SALARY_BASEDATA_TYPE;
        } else if (bizTypeId == TAX_MANAGE_BIZ_TYPE) {
            return TAX_BASEDATA_TYPE;
        } else if (bizTypeId == SOCIAL_MANAGE_BIZ_TYPE) {
            return SOCIAL_BASEDATA_TYPE;
        } else {
            return "";
        }
    }

    /**
     * Declared after the methods that use it. Static fields are set when the class is initialised,
     * before any static method body runs, so those methods always see it assigned.
     */
    private static final Log LOGGER = LogFactory.getLog(TaskRuleHelper.class);
    /**
     * Field list for getHrPolicyListByIdOrNumber; it covers the properties read by
     * convertBrmPolicyDynamicToHrPolicy and its row helpers, such as entrybulist.entitybu and
     * entryrulelist.ruleorder.
     */
    private static final String POLICY_FIELDS = "id,number,bizappid,createbu,description,enable,name,policymode," +
            "retrundefault,results,scene,entryrulelist.id,entryrulelist.filtercondition,entryrulelist.filterresult," +
            "entryrulelist.ruledescription,entryrulelist.ruleenable,entryrulelist.rulename,entryrulelist.rulenumber," +
            "entryrulelist.ruleorder,entrybulist.id,entrybulist.entitybu,entrybulist.containssub";
}
