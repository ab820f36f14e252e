/*
 * Static helper that moves salary-operation-group settings between form views, page caches and a
 * rule-engine policy service reached through SWCMServiceUtils.invokeHRMPService on "brm". It
 * builds HRPolicyEntity objects from brm_policy_edit rows, hpdi_policyconfig forms and cached rule
 * designs, splits them into inserts and updates by policy number, and tags each rule and
 * usable-range entry as new, modify or delete before sending plain maps to the service. After a
 * save it evicts cached brm_ruledesign rows and returns number-to-id maps. batchSaveFieldRule
 * reads policy.getId(), so ids must already be written back, as batchSaveCollaRulePolicy does.
 * Other methods generate numbers from code rules, format rule JSON as readable text, validate
 * result JSON and read field-rule tree data and entry rows from the page cache.
 */
package kd.swc.hpdi.business.cloudcolla;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HRPolicyEntityWrapper;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hpdi.common.entity.HrUsableRangeEntity;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 算薪操作组帮助类
 * 
 */
public class PayRollActGrpHelper implements PayRollActGrpConstants {

    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpHelper.class);

    private static final String ERROR_MSG = "errorMsg";
    /**
     * Code point 32 is the space character; the formatting methods use it to join parameter,
     * operator and value text.
     */
    private static final char EMPTY_CHAR = (char)32;
    /**
     * The three modify-status tags set on rule and usable-range entries; the policy service uses
     * them to decide per entry whether to insert, update or remove.
     */
    private static final String DELETE = "delete";
    private static final String NEW = "new";
    private static final String MODIFY = "modify";
    private static final String REPLACE_STR = "...";
    /**
     * Property list for getHrPolicyListByIdOrNumber; it must cover every field that
     * convertBrmPolicyDynamicToHrPolicy and getHrRuleFromEntity read, including ruleorder, or
     * those values come back empty.
     */
    private static final String POLICY_FIELDS = "id,number,bizappid,createbu,description,enable,name,policymode,retrundefault,results,scene,entryrulelist.id,entryrulelist.filtercondition,entryrulelist.filterresult,entryrulelist.ruledescription,entryrulelist.ruleenable,entryrulelist.rulename,entryrulelist.rulenumber,entryrulelist.ruleorder,entrybulist.id,entrybulist.entitybu,entrybulist.containssub";
    /**
     * Keys and codes of the service response maps; resultCode is compared as text, so a numeric
     * 200 and the string "200" both count as success.
     */
    private static final String RESULT_CODE = "resultCode";
    private static final String SUCCESS_CODE = "200";
    private static final String ERROR_CODE = "500";
    public static final String ENTITY_HPDI_FIELDRULE = "hpdi_fieldrule";
    
    /**
     * 批量插入されるか更新されるか(中台戻り数据为：policyNumber/policyId)
     * 
     * @param policyList HRPolicyEntityリスト
     * @return numberIdMap　コードIDマップ
     */
    public static ResponseDTO<Map<String, Long>> batchInsertOrUpdateHrPolicy(
        List<HRPolicyEntity> policyList) {
        // Filled from both the insert and the update responses, so on success it maps every saved
        // policy number to its id.
        Map<String, Long> numberIdMap = new HashMap<>(16);

        // An empty or null list is a success with an empty map, and no query or service call is
        // made.
        if (CollectionUtils.isEmpty(policyList)) {
            // 没有需要更新写回的实体，直接返回成功
            return new ResponseDTO<>(SUCCESS_CODE, numberIdMap, null);
        }
        List<HRPolicyEntity> insertList = new ArrayList<>();
        List<HRPolicyEntity> updateList = new ArrayList<>();
        List<String> numbers = policyList.stream().map(HRPolicyEntity::getNumber)
            .collect(Collectors.toList());
        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        // Policy numbers decide the path: a number already stored in brm_policy_edit means update,
        // anything else means insert. For example, if P1 is stored with id 100 and P2 is not, P1
        // gets id 100 and is updated, and P2 is inserted.
        DynamicObject[] query = policyOrm.query("id,number",
            new QFilter[] {new QFilter("number", "in", numbers)});
        Map<String, Long> queryNumberIdMap = new HashMap<>(16);
        if (null != query && query.length > 0) {
            for (DynamicObject dynamicObject : query) {
                queryNumberIdMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
        }
        for (HRPolicyEntity policy : policyList) {
            if (queryNumberIdMap.containsKey(policy.getNumber())) {
                // The stored id is copied onto the entity so that saveUpdateList can query the
                // current rows by id and diff their entries.
                policy.setId(queryNumberIdMap.get(policy.getNumber()));
                updateList.add(policy);
            } else {
                insertList.add(policy);
            }
        }
        try {
            // Inserts run first, and the && skips the update step when the insert step returns
            // false. saveUpdateList returns false when none of the update ids are found, which
            // ends in the 500 response below.
            if (saveInsertList(numberIdMap, insertList) && saveUpdateList(numberIdMap, updateList)) {
                // Cache eviction runs only after both service calls succeed, so a failed save
                // leaves the cached rule designs untouched.
                removeQueryCache(policyList);
                return new ResponseDTO<>(SUCCESS_CODE, numberIdMap, null);
            }
        } catch (Exception ex) {
            LOGGER.error("转换数据错误", ex);
            return new ResponseDTO<>("500", null, ex.getMessage());
        }
        return new ResponseDTO<>(ERROR_CODE, null, null);
    }

    /**
     * Collects every non-empty rule number from the policies' rule entries, resolves them to
     * brm_ruledesign ids and removes those ids from the ORM data-entity cache. Later reads of
     * those rule designs then load the versions the policy service just wrote.
     */
    private static void removeQueryCache(List<HRPolicyEntity> policyList) {
        if (CollectionUtils.isEmpty(policyList)) {
            return;
        }
        List<String> ruleNumberList = new ArrayList<>(10);
        for (HRPolicyEntity policy : policyList) {
            List<HrRuleDesignEntity> entryRuleList = policy.getEntryRuleList();
            if (CollectionUtils.isEmpty(entryRuleList)) {
                continue;
            }
            for (HrRuleDesignEntity rule : entryRuleList) {
                String ruleNumber = rule.getRuleNumber();
                if (!SWCStringUtils.isEmpty(ruleNumber)) {
                    ruleNumberList.add(ruleNumber);
                }
            }
        }
        DynamicObject[] dynamicObjects =
            new SWCDataServiceHelper("brm_ruledesign").queryOriginalArray("id,number",
                new QFilter[] {new QFilter("number", "in", ruleNumberList)});
        // When no rule design matches, there is nothing to evict.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        DataEntityCacheManager dataEntityCacheManager = new DataEntityCacheManager(
            EntityMetadataCache.getDataEntityType("brm_ruledesign"));
        dataEntityCacheManager
            .removeByPrimaryKey(Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).toArray());
    }

    /**
     * 捜查HRPolicyリスト(id或number)
     *
     * @param ids 　IDリスト
     * @param numbers 　コードリスト
     * @return policyインスタンスリスト
     */
    public static ResponseDTO<List<HRPolicyEntity>> getHrPolicyListByIdOrNumber(List<Long> ids,
        List<Number> numbers) {
        // With neither ids nor numbers this returns success with a null result rather than an
        // empty list; setHrPolicyEnableValue treats that as nothing to change.
        if (CollectionUtils.isEmpty(ids) && CollectionUtils.isEmpty(numbers)) {
            return new ResponseDTO<>(SUCCESS_CODE, null, null);
        }
        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        DynamicObject[] query = policyOrm.query(POLICY_FIELDS,
            new QFilter[] {new QFilter("id", "in", ids).or(new QFilter("number", "in", numbers))});
        // Rows are turned into HRPolicyEntity objects; rows of any other entity type are dropped
        // by the converter.
        List<HRPolicyEntity> result = convertBrmPolicyDynamicToHrPolicys(query);
        return new ResponseDTO<>(SUCCESS_CODE, result, null);
    }

    /**
     * policyList無効
     *
     * @param ids 　IDリスト
     * @param numbers 　コードリスト
     */
    public static ResponseDTO<Boolean> disableHrPolicys(List<Long> ids, List<Number> numbers) {
        try {
            // Exceptions, including the one thrown when the service reports failure, become a 500
            // response carrying the exception message.
            return setHrPolicyEnableValue(ids, numbers, false);
        } catch (Exception e) {
            return new ResponseDTO<>(ERROR_CODE, null, e.getMessage());
        }
    }

    /**
     * policyList有効化
     *
     * @param ids 　IDリスト
     * @param numbers 　コードリスト
     */
    public static ResponseDTO<Boolean> enableHrPolicys(List<Long> ids, List<Number> numbers) {
        try {
            return setHrPolicyEnableValue(ids, numbers, true);
        } catch (Exception e) {
            return new ResponseDTO<>(ERROR_CODE, null, e.getMessage());
        }
    }

    /**
     * policy削除
     * 
     * @param ids IDリスト
     */
    public static ResponseDTO<Boolean> deleteHrPolicys(List<Long> ids) {
        // The service result is cast to int; only a negative value is treated as failure, and zero
        // or positive counts as success.
        int result = (int)SWCMServiceUtils.invokeHRMPService("brm", "IBRMPolicyService",
            "deletePolicy", new Object[] {ids});
        if (result < 0) {
            return new ResponseDTO<>(ERROR_CODE, null, null);
        }
        return new ResponseDTO<>(SUCCESS_CODE, null, null);
    }

    /**
     * 新しいpolicyコードを取得
     *
     * @return コード
     */
    public static String newPolicyNumber() {
        // A blank hpdi_policyconfig object is created only as context for the code-rule lookup; it
        // is never saved, so one number is drawn per call.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hpdi_policyconfig");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(),
            dynamicObject, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
    }

    /**
     * 新しいFieldRuleId
     *
     * @return　FieldRuleId
     */
    public static long newFieldRuleId() {
        // Takes the next id from the sequence for table t_hpdi_fieldrule, without creating a row.
        return DB.genLongId("t_hpdi_fieldrule");
    }

    /**
     * FieldRuleIdリスト
     *
     * @param size　サイズ
     * @return　FieldRuleIdリスト
     */
    public static long[] newFieldRuleIds(int size) {
        return DB.genLongIds("t_hpdi_fieldrule", size);
    }
    /**
     * Maps four collaboration-rule entity names to one-letter prefixes, and any other name to an
     * empty prefix. batchSaveFieldRule puts the prefix before each serial number, so field rules
     * from different rule types get distinct keys.
     */
    public static String getCodeRulePrefix(String entityNumber) {
        return ImmutableMap.of(
            "hpdi_collarulecdm", "A",
            "hpdi_collarulesal", "B", 
            "hpdi_collaruletax", "C",
            "hpdi_collarulecsi", "D"
        ).getOrDefault(entityNumber, "");
    }
    /**
     * 新しいFieldRuleCode取得
     * 
     * @param collaRuleNumebr 業務番号
     * @return フィールド規則コード
     */
    public static String newFieldRuleNumber(String entityNumber, String collaRuleNumebr) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hpdi_fieldrulenumber");
        // The collaboration rule number is put on the blank object so the code rule can take it
        // into the generated number.
        dynamicObject.set("collanumber", collaRuleNumebr);
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(),
            dynamicObject, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
    }

    /**
     * 新しいFieldRuleCodeリスト取得
     * 
     * @param size サイズ
     * 
     * @return フィールド規則コードリスト
     */
    public static String[] newFieldRuleNumbers(String entityNumber, String collaRuleNumebr, int size) {
        // A size of zero or less returns an empty array without calling the code-rule service.
        if (size <= 0) {
            return new String[] {};
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hpdi_fieldrulenumber");
        // The context value joins entity name and rule number with no separator; for example
        // "hpdi_collarulesal" and "R001" give "hpdi_collarulesalR001".
        dynamicObject.set("collanumber", entityNumber + collaRuleNumebr);
        // Draws size numbers in one batch from the code rule of the blank object.
        return CodeRuleHelper.getBatchNumber(dynamicObject, null, size);
    }

    /**
     * 新しいruleNumber
     *
     * @return ruleNumber
     */
    public static String newRuleNumber() {
        // A blank hpdi_ruledesignconfig object serves only as code-rule context, so each call
        // yields one fresh rule number.
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.newDynamicObject("hpdi_ruledesignconfig");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(),
            dynamicObject, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
    }

    /**
     * policyコードリストを一括して加える
     *
     * @param size 　サイズ
     * @return　policyコードリスト
     */
    public static String[] newPolicyNumbers(int size) {
        // Non-positive sizes return an empty array without touching the code rule.
        if (size <= 0) {
            return new String[] {};
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hpdi_policyconfig");
        return CodeRuleHelper.getBatchNumber(dynamicObject, null, size);
    }

    /**
     * 規則コードリストを一括して追加
     *
     * @param size 　サイズ
     * @return 規則コードリスト
     */
    public static String[] newRuleNumbers(int size) {
        // Non-positive sizes return an empty array; otherwise one batch call returns size rule
        // numbers.
        if (size <= 0) {
            return new String[] {};
        }
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.newDynamicObject("hpdi_ruledesignconfig");
        return CodeRuleHelper.getBatchNumber(dynamicObject, null, size);
    }

    /**
     * 実行前提実行ポリシーのデフォルト結果フィールドを取得
     *
     * @return デフォルト結果フィールド
     */
    public static String getDefaultResultString() {
        // Builds {"resultList":[one cell]} whose cell sets param result_str, operator == and value
        // success. This shape passes validResultValues, and formatRuleResultInfo reads its
        // displayParam, operators and displayValue keys.
        Map<String, List<Map<String, Object>>> result = new HashMap<>(1);
        Map<String, Object> cell = new HashMap<>(16);
        cell.put("paramType", "string");
        cell.put("displayValue", "success");
        cell.put("param", "result_str");
        cell.put("displayParam", ResManager.loadKDString("结果值(字符串)", "PayRollActGrpHelper_03",
            "swc-hpdi-business", new Object[] {}));
        cell.put("operators", "==");
        cell.put("index", 0);
        cell.put("value", "success");
        List<Map<String, Object>> cellList = new ArrayList<>();
        cellList.add(cell);
        result.put("resultList", cellList);
        // Stays null when serialization throws; getEntryRuleList would then give its rules a null
        // filter result.
        String resultStr = null;
        try {
            resultStr = SWCJSONUtils.toString(result);
        } catch (IOException e) {
            LOGGER.info("默认结果字段转json错误。", e);
        }
        return resultStr;
    }

    /**
     * formatRuleConditionInfo
     *
     * @param ruleConditionJsonStr　ruleConditionJsonStr
     * @return formatRuleConditionInfo
     */
    public static String formatRuleConditionInfo(String ruleConditionJsonStr) {
        // Null is returned for empty text, JSON that parses to null, or a missing or empty
        // conditionList.
        if (SWCStringUtils.isEmpty(ruleConditionJsonStr)) {
            return null;
        }
        JSONObject ruleObj = JSONObject.parseObject(ruleConditionJsonStr);
        if (null == ruleObj) {
            return null;
        }
        JSONArray conditionList = ruleObj.getJSONArray("conditionList");
        if (CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        // Maps each condition name to "displayParam operatorText". For example, a condition named
        // c1 with displayParam Age, operator xx (not a known RuleOperatorEnum) and displayValue 5
        // is stored as "Age xx 5".
        Map<String, String> conditionMap = new HashMap<>(16);
        for (Object condition : conditionList) {
            JSONObject conditionObj = (JSONObject)condition;
            String param = conditionObj.getString("displayParam");
            String name = conditionObj.getString("name");
            String operator = conditionObj.getString("operators");
            String value = conditionObj.getString("displayValue");
            operator = processOperatorStr(operator, value);
            conditionMap.put(name, param + EMPTY_CHAR + operator);
        }
        // The express list sets order, brackets and logical joins, and each entry points to a
        // condition by name.
        JSONArray conditionExpressList = ruleObj.getJSONArray("conditionExpressList");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < conditionExpressList.size(); i++) {
            StringBuilder tmp = new StringBuilder();
            Object express = conditionExpressList.get(i);
            JSONObject expressObj = (JSONObject)express;
            String logical = expressObj.getString("logical");
            // The last expression's logical word is dropped so the text does not end with a
            // connector.
            if (i == conditionExpressList.size() - 1) {
                logical = null;
            }
            String name = expressObj.getString("name");
            String leftBracket = expressObj.getString("leftBracket");
            String rightBracket = expressObj.getString("rightBracket");
            // Parts are appended with no spaces between them. For example, expressions {c1, "(",
            // and} and {c2, ")"} give "(" + text1 + "and" + text2 + ")". A name missing from
            // conditionMap appends "null".
            tmp.append(leftBracket == null ? "" : leftBracket).append(conditionMap.get(name))
                .append(rightBracket == null ? "" : rightBracket).append(logical == null ? "" : logical);
            result.append(tmp);
        }
        return result.toString();
    }

    /**
     * 結果フィールドのフォーマットに関する情報
     *
     * @param ruleResultJsonStr 　フィールドjson文字列を計算して
     * @return フォーマット後の字段情報
     */
    public static String formatRuleResultInfo(String ruleResultJsonStr) {
        // Returns null for empty text, a null parse or an empty resultList; otherwise each item
        // becomes "displayParam operatorText" and the items are joined with ", ".
        if (SWCStringUtils.isEmpty(ruleResultJsonStr)) {
            return null;
        }
        JSONObject ruleResult = JSONObject.parseObject(ruleResultJsonStr);
        if (null == ruleResult) {
            return null;
        }
        JSONArray resultList = ruleResult.getJSONArray("resultList");
        if (CollectionUtils.isEmpty(resultList)) {
            return null;
        }
        List<String> resultStrList = new ArrayList<>();
        for (Object result : resultList) {
            JSONObject resultObj = (JSONObject)result;
            String param = resultObj.getString("displayParam");
            String operators = resultObj.getString("operators");
            String displayValue = resultObj.getString("displayValue");
            // The operator and display value are turned into one phrase in the same way as for
            // conditions.
            String processOperatorStr = processOperatorStr(operators, displayValue);
            resultStrList.add(param + EMPTY_CHAR + processOperatorStr);
        }
        return String.join(", ", resultStrList);
    }

    /**
     * 動的オブジェクト(brmポリシーで編集)から中間値項目交換ポリシー情報(活用)
     *
     * @param dataEntitys 　動的オブジェクト(brmポリシーで編集)
     * @return　中間値項目交換ポリシー情報
     */
    public static List<HRPolicyEntity> convertBrmPolicyDynamicToHrPolicys(DynamicObject[] dataEntitys) {
        // The result is never null; null input gives an empty list, and rows the single converter
        // rejects are skipped.
        List<HRPolicyEntity> result = new ArrayList<>();
        if (null == dataEntitys || dataEntitys.length < 1) {
            return result;
        }
        for (DynamicObject dynamicObject : dataEntitys) {
            HRPolicyEntity convertDy = convertBrmPolicyDynamicToHrPolicy(dynamicObject);
            if (null == convertDy) {
                continue;
            }
            result.add(convertDy);
        }
        return result;
    }

    /**
     * 動的オブジェクトから(ポリシーで編集)の中間値項目交換ポリシー情報(活用)
     *
     * @param policyDynamicObject 　brmポリシーで編集された動的オブジェクト
     * @return 　中間値項目交換ポリシー情報
     */
    public static HRPolicyEntity convertBrmPolicyDynamicToHrPolicy(DynamicObject policyDynamicObject) {
        // Returns null for a null object or for any entity type other than brm_policy_edit, so
        // callers can pass mixed arrays.
        if (null == policyDynamicObject) {
            return null;
        }
        if (!"brm_policy_edit".equals(policyDynamicObject.getDataEntityType().getName())) {
            return null;
        }
        HRPolicyEntity policy = new HRPolicyEntity();
        policy.setBizAppId(policyDynamicObject.getString("bizappid.id"));
        policy.setCreateBu(policyDynamicObject.getLong("createbu.id"));
        policy.setDescription(policyDynamicObject.getString("description"));
        policy.setEnable(policyDynamicObject.getString("enable"));
        Long policyId = policyDynamicObject.getLong("id");
        // The id is set only when positive, so an unsaved row leaves the entity's own default id
        // unchanged.
        if (policyId != null && policyId > 0) {
            policy.setId(policyId);
        }
        policy.setName(policyDynamicObject.getString("name"));
        policy.setNumber(policyDynamicObject.getString("number"));
        policy.setPolicyMode(policyDynamicObject.getString("policymode"));
        // Stored results are copied only when retrundefault is true; otherwise results stays unset
        // even if the row holds a value.
        policy.setIsDefaultResult(policyDynamicObject.getBoolean("retrundefault"));
        if (null != policy.getIsDefaultResult() && policy.getIsDefaultResult()) {
            policy.setResults(policyDynamicObject.getString("results"));
        }
        policy.setScene(policyDynamicObject.getLong("scene.id"));
        // Every rule takes the policy's enable flag as its own enable value.
        policy.setEntryRuleList(getHrRuleFromEntity(policyDynamicObject));
        policy.setEntryBuList(
            getHrEnableRangeFromEntity(policyDynamicObject.getDynamicObjectCollection("entrybulist")));
        return policy;
    }


    /**
     * フォームから(ポリシーの詳細を設定)の字段映射ポリシー情報を取得(活用)および他のメソッドから呼び出す
     *
     * @param policyView　ポリシービューの設定
     * @return 　中間値項目交換ポリシー情報(活用)
     */
    private static HRPolicyEntityWrapper getHrPolicyFromPolicyConfigView(IFormView policyView) {
        // Reads an hpdi_policyconfig child form. It returns null for a null view or a form of
        // another type, a wrapper with only the existing field-rule id for the use-existing case,
        // and otherwise a wrapper holding a policy built from the form.
        if (null == policyView) {
            return null;
        }
        DynamicObject policyConfig = policyView.getModel().getDataEntity();
        if (!"hpdi_policyconfig".equals(policyConfig.getDataEntityType().getName())) {
            return null;
        }

        HRPolicyEntityWrapper wrapper = new HRPolicyEntityWrapper();
        // The set type is lower-cased with Locale.ROOT, so mixed-case stored values compare the
        // same in isUseExist.
        wrapper.setSetType(policyConfig.getString("settype").toLowerCase(Locale.ROOT));
        if (wrapper.isUseExist()) {
            // 利用既存
            long fieldRuleId = policyConfig.getLong("fieldrule.id");
            wrapper.setExistFieldRuleId(fieldRuleId);
            return wrapper;
        }

        HRPolicyEntity policy = new HRPolicyEntity();

        Long policyId = policyConfig.getLong("id");
        // A positive id means the form already has a saved policy, and keeping it lets
        // batchInsertOrUpdateHrPolicy and the service treat it as the same record.
        if (policyId > 0) {
            policy.setId(policyId);
        }
        policy.setName(policyConfig.getString("name"));
        policy.setNumber(policyConfig.getString("number"));
        policy.setIsDefaultResult(policyConfig.getBoolean("retrundefault"));
        // Rules come from the form's entryrulelist rows, and each takes the form's enable flag.
        policy.setEntryRuleList(getHrRuleFromEntity(policyView.getModel().getEntryEntity("entryrulelist"),
            policyConfig.getBoolean("enable")));
        // 默认结果字段
        DefaultResult control = (DefaultResult)policyView.getControl("defaultresultap");
        if (null != policy.getIsDefaultResult() && policy.getIsDefaultResult()) {
            policy.setResults(control.getValue());
        }
        wrapper.setPolicy(policy);
        return wrapper;
    }

    /**
     * 中央プラットフォームの中でポリシーの有効化値をセットします
     * 
     *
     * @param ids 　IDリスト
     * @param numbers 　コードリスト
     */
    private static ResponseDTO<Boolean> setHrPolicyEnableValue(List<Long> ids, List<Number> numbers,
        Boolean value) throws Exception {
        // Reloads the stored policies so that every field is sent back in full with only the
        // enable values changed.
        ResponseDTO<List<HRPolicyEntity>> response = getHrPolicyListByIdOrNumber(ids, numbers);
        if (!response.isSuccess()) {
            return new ResponseDTO<>(ERROR_CODE, null, null);
        }
        List<HRPolicyEntity> result = response.getResult();
        if (CollectionUtils.isEmpty(result)) {
            // No matching policies counts as success, with nothing sent.
            return new ResponseDTO<>(SUCCESS_CODE, null, null);
        }
        for (HRPolicyEntity hrPolicy : result) {
            // The policy and every rule get the new enable value. Every rule and usable-range
            // entry is tagged modify so the service updates the existing entries instead of adding
            // or removing them.
            hrPolicy.setEnable(value);
            List<HrRuleDesignEntity> entryRuleList = hrPolicy.getEntryRuleList();
            if (!CollectionUtils.isEmpty(entryRuleList)) {
                for (HrRuleDesignEntity hrRule : entryRuleList) {
                    hrRule.setModifyStatus(MODIFY);
                    hrRule.setRuleEnable(value);
                }
            }
            List<HrUsableRangeEntity> entryBuList = hrPolicy.getEntryBuList();
            if (CollectionUtils.isEmpty(entryBuList)) {
                continue;
            }
            for (HrUsableRangeEntity hrBu : entryBuList) {
                hrBu.setModifyStatus(MODIFY);
            }
        }
        // Entities are turned into maps with normalized ids before the batchModifyPolicy call.
        List<Map<String, Object>> updateMap = convertObjectToMap(result);
        Map<String, Object> requestResult = (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("brm",
            "IBRMPolicyService", "batchModifyPolicy", new Object[] {updateMap});
        // Only resultCode 200 is success; anything else throws with the service's errorMsg, which
        // disableHrPolicys and enableHrPolicys catch.
        if (SUCCESS_CODE.equals(String.valueOf(requestResult.get(RESULT_CODE)))) {
            return new ResponseDTO<>(SUCCESS_CODE, null, null);
        } else {
            throw new Exception(requestResult.get(ERROR_MSG).toString());
        }
    }

    /**
     * すでに存在するpolicyを更新
     *
     * @param numberIdMap 　コードIDマップ
     * @param updateList 　更新リスト
     */
    private static Boolean saveUpdateList(Map<String, Long> numberIdMap,
        List<HRPolicyEntity> updateList) throws Exception {
        // An empty update list counts as done, so batchInsertOrUpdateHrPolicy can continue.
        if (CollectionUtils.isEmpty(updateList)) {
            // 修正するものがない場合は、直接trueを返します
            return true;
        }
        List<Long> ids =
            updateList.stream().map(HRPolicyEntity::getId).collect(Collectors.toList());
        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        // Loads the stored rule and usable-range entries of each policy so that
        // dispatcherUpdatePolicy can diff them against the incoming entries.
        DynamicObject[] query = policyOrm.query(
            "id,name,number,entryrulelist,entryrulelist.id,entryrulelist.rulenumber,entrybulist,entrybulist.id",
            new QFilter[] {new QFilter("id", "in", ids)});

        // If none of the ids are found the method returns false, and batchInsertOrUpdateHrPolicy
        // then returns its plain 500 response.
        if (query != null && query.length > 0) {
            // Entry tags and ids must be set before convertObjectToMap, because the maps are taken
            // from the entities as they are at that point.
            dispatcherUpdatePolicy(updateList, query);
            List<Map<String, Object>> updateMap = convertObjectToMap(updateList);
            LOGGER.info("开始调用中台微服务IBRMPolicyService.batchModifyPolicy修改数据,updateMap = {}",
                SWCJSONUtils.toString(updateMap));
            Map<String, Object> requestResult =
                (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("brm", "IBRMPolicyService",
                    "batchModifyPolicy", new Object[] {updateMap});
            if (SUCCESS_CODE.equals(String.valueOf(requestResult.get(RESULT_CODE)))) {
                // A null map skips id collection, but the save itself still counts as successful.
                if (null != numberIdMap) {
                    numberIdMap.putAll(getSuccessNumberIdMap(requestResult));
                }
                return true;
            } else {
                throw new Exception(requestResult.get(ERROR_MSG).toString());
            }
        } else {
            return false;
        }
    }

    /**
     * Reads the policyResults list of a success response and maps each policyNumber to its
     * policyId; a later item with the same number overwrites an earlier one.
     */
    private static Map<String, Long> getSuccessNumberIdMap(Map<String, Object> requestResult) {
        Map<String, Long> map = new HashMap<>(16);
        List<Map<String, Object>> jsonArray = (List<Map<String, Object>>)requestResult.get("policyResults");
        for (Map<String, Object> object : jsonArray) {
            String number = (String)object.get("policyNumber");
            Long id = (Long)object.get("policyId");
            map.put(number, id);
        }
        return map;
    }

    /**
     * Serializes the entities to JSON and parses the result back into a list of maps, so the
     * remote service receives plain maps. It then normalizes the id, createbu, rule id, range id
     * and entitybu values with convertParamType.
     */
    private static List<Map<String, Object>> convertObjectToMap(List<HRPolicyEntity> policyList)
        throws IOException {
        String updateStr = SWCJSONUtils.toString(policyList);
        List<Map<String, Object>> result =
            (List<Map<String, Object>>)SWCJSONUtils.cast(updateStr, List.class, Map.class);
        for (Map<String, Object> map : result) {
            // Integer ids from JSON parsing become Long, and an integer 0 becomes null. For
            // example, id 123 becomes 123L, and id 0 becomes null, so a new entity carries no id.
            convertParamType(map, "id");
            convertParamType(map, "createbu");
            List<Map<String, Object>> ruleList = (List<Map<String, Object>>)map.get("entryrulelist");
            
            if (!CollectionUtils.isEmpty(ruleList)) {
                for (Map<String, Object> rule : ruleList) {
                    convertParamType(rule, "id");
                }
            }
            List<Map<String, Object>> buList = (List<Map<String, Object>>)map.get("entrybulist");

            if (!CollectionUtils.isEmpty(buList)) {
                for (Map<String, Object> bu : buList) {
                    convertParamType(bu, "id");
                    convertParamType(bu, "entitybu");
                }
            }
        }
        return result;
    }

    /**
     * A missing or null key is left alone; any other value is replaced by getLongValue's result,
     * so values that are neither Integer nor Long become null.
     */
    private static void convertParamType(Map<String, Object> map, String paramName) {
        Object buId = map.get(paramName);
        if (null == buId) {
            return;
        }
        map.put(paramName, getLongValue(buId));
    }

    /**
     * Integer 0 gives null and other Integers are widened to Long; a Long, including 0L, is
     * returned as is; every other type gives null.
     */
    private static Long getLongValue(Object obj) {
        if (obj instanceof Integer) {
            if ((int)obj == 0) {
                return null;
            }
            return ((Integer)obj).longValue();
        }
        if (obj instanceof Long) {
            return (Long)obj;
        }
        return null;
    }

    /**
     * 新しくpolicyを追加
     *
     * @param numberIdMap 　コードIDマップ
     * @param insertList 　追加する策略リスト
     */
    private static Boolean saveInsertList(Map<String, Long> numberIdMap, List<HRPolicyEntity> insertList)
        throws Exception {
        // An empty insert list counts as done, so the update step can still run.
        if (CollectionUtils.isEmpty(insertList)) {
            // 修正するものがない場合は、直接trueを返します
            return true;
        }
        List<Map<String, Object>> insertMap = convertObjectToMap(insertList);
        LOGGER.info("开始调用中台微服务IBRMPolicyService.batchAddPolicy新增数据,insertMap = {}",
            SWCJSONUtils.toString(insertMap));
        // New policies go in one batchAddPolicy call, and the returned number-to-id pairs are
        // merged into numberIdMap on success.
        Map<String, Object> requestResult = (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("brm",
            "IBRMPolicyService", "batchAddPolicy", new Object[] {insertMap});
        if (SUCCESS_CODE.equals(String.valueOf(requestResult.get(RESULT_CODE)))) {
            if (null != numberIdMap) {
                numberIdMap.putAll(getSuccessNumberIdMap(requestResult));
            }
            return true;
        } else {
            // A non-200 result throws with the service errorMsg, which batchInsertOrUpdateHrPolicy
            // turns into a 500 response.
            throw new Exception(requestResult.get(ERROR_MSG).toString());
        }
    }

    /**
     * 各種ルールおよび対象範囲のインスタンス作成
     *
     * @param updateList 　更新リスト
     * @param query 照会されたbrmポリシーの動的オブジェクトにより編集
     */
    private static void dispatcherUpdatePolicy(List<HRPolicyEntity> updateList, DynamicObject[] query) {
        // ruleMap maps each stored policy id to a map from rule number to rule entry id; buIdMap
        // maps each stored policy id to its usable-range entry ids.
        Map<Long, Map<String, Long>> ruleMap = new HashMap<>(16);
        Map<Long, List<Long>> buIdMap = new HashMap<>(16);
        for (DynamicObject dy : query) {
            DynamicObjectCollection entryRuleList = dy.getDynamicObjectCollection("entryrulelist");
            if (!CollectionUtils.isEmpty(entryRuleList)) {
                Map<String, Long> tempMap = new HashMap<>(16);
                for (DynamicObject dynamicObject : entryRuleList) {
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
        // Each incoming policy is diffed against the stored entries under its own id, which
        // batchInsertOrUpdateHrPolicy set from the number lookup.
        for (HRPolicyEntity policy : updateList) {
            processRuleData(ruleMap, policy);
            processBuData(buIdMap, policy);
        }
    }

    /**
     * entryBuList列データ処理
     *
     * @param buIdMap buIdList
     * @param policy policy
     */
    private static void processBuData(Map<Long, List<Long>> buIdMap, HRPolicyEntity policy) {
        // With no stored ranges for this policy, every incoming range is tagged new.
        List<Long> buIds = buIdMap.get(policy.getId());
        List<HrUsableRangeEntity> entryBuList = policy.getEntryBuList();
        if (CollectionUtils.isEmpty(buIds)) {
            for (HrUsableRangeEntity bu : entryBuList) {
                bu.setModifyStatus(NEW);
            }
            return;
        }
        List<Long> existBuIds = new ArrayList<>(10);
        for (HrUsableRangeEntity bu : entryBuList) {
            // An incoming range whose id is among the stored ids is tagged modify, and any other
            // incoming range is tagged new.
            bu.setModifyStatus(buIds.contains(bu.getId()) ? MODIFY : NEW);
            existBuIds.add(bu.getId());
        }
        // Stored ids with no incoming match are appended as id-only delete entries. For example,
        // stored [11, 12] and incoming ids [12, 0] give 12 modify, 0 new, and an added entry 11
        // delete.
        for (Long id : buIds) {
            if (!existBuIds.contains(id)) {
                HrUsableRangeEntity tempRule = new HrUsableRangeEntity();
                tempRule.setId(id);
                tempRule.setModifyStatus(DELETE);
                entryBuList.add(tempRule);
            }
        }
    }

    /**
     * entryRuleList列データ処理
     *
     * @param ruleIdMap byNumberRuleIdMap
     * @param policy policyEntity
     */
    private static void processRuleData(Map<Long, Map<String, Long>> ruleIdMap, HRPolicyEntity policy) {
        // A null rule list is treated as empty, so only delete entries can be produced for this
        // policy.
        List<HrRuleDesignEntity> entryRuleList = policy.getEntryRuleList();
        if (entryRuleList == null) {
            entryRuleList = new ArrayList<>(10);
        }
        Map<String, Long> ruleIds = ruleIdMap.get(policy.getId());
        if (CollectionUtils.isEmpty(ruleIds)) {
            for (HrRuleDesignEntity ruleDTO : entryRuleList) {
                ruleDTO.setModifyStatus(NEW);
            }
            return;
        }
        List<String> existRuleIds = new ArrayList<>(10);
        // Rules are matched by rule number, not by id. A matched rule takes the stored entry id so
        // the service updates that entry in place.
        for (HrRuleDesignEntity ruleDTO : entryRuleList) {
            String ruleNumber = ruleDTO.getRuleNumber();
            Long ruleId = ruleIds.get(ruleNumber);
            if (ruleId != null) {
                ruleDTO.setModifyStatus(MODIFY);
                ruleDTO.setId(ruleId);
            } else {
                ruleDTO.setModifyStatus(NEW);
            }
            existRuleIds.add(ruleNumber);
        }
        // Stored rules whose number is absent from the incoming list are appended as id-only
        // delete entries. For example, stored {R1:501, R2:502} and incoming [R1, R3] give R1
        // modify with id 501, R3 new, and R2 delete with id 502.
        Set<Map.Entry<String, Long>> entrySet = ruleIds.entrySet();
        for (Map.Entry<String, Long> entry : entrySet) {
            if (!existRuleIds.contains(entry.getKey())) {
                HrRuleDesignEntity tempRule = new HrRuleDesignEntity();
                tempRule.setId(entry.getValue());
                tempRule.setModifyStatus(DELETE);
                entryRuleList.add(tempRule);
            }
        }
    }

    /**
     * 動的オブジェクトから規則リスト(活用)を取得
     *
     * @param policyDynamincObject 　brmポリシーで編集された動的オブジェクト
     * @return 　規則リスト
     */
    private static List<HrRuleDesignEntity> getHrRuleFromEntity(DynamicObject policyDynamincObject) {
        // Reads the policy's entryrulelist and uses the policy's enable flag for every rule.
        DynamicObjectCollection entryRuleList = policyDynamincObject.getDynamicObjectCollection("entryrulelist");
        return getHrRuleFromEntity(entryRuleList, policyDynamincObject.getBoolean("enable"));
    }

    private static List<HrRuleDesignEntity> getHrRuleFromEntity(DynamicObjectCollection entryRuleList,
        Boolean isRuleEnable) {
        List<HrRuleDesignEntity> result = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(entryRuleList)) {
            return result;
        }
        // Only the first row's type is checked for a ruleorder property; all rows of one
        // collection share that type. Without the property, the 1-based row position is used as
        // the order.
        boolean isContainOrder =
            entryRuleList.get(0).getDataEntityType().getProperties().containsKey("ruleorder");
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
        // The list is sorted by rule order ascending; the sort is stable, so rows with equal order
        // keep their row order.
        return result.stream().sorted(Comparator.comparingInt(HrRuleDesignEntity::getRuleOrder))
            .collect(Collectors.toList());
    }

    /**
     * オペレーター演算子間のテリア演算子と値を処理します
     *
     * @param operator 　演算子
     * @param value 値
     * @return オペレーター
     */
    private static String processOperatorStr(String operator, String value) {
        // Unknown operator keys fall back to "operator value". For a known operator the enum's
        // display name is used: a "..." placeholder in the name is replaced by the value with
        // spaces around it, otherwise the value follows after one space or is left out when empty.
        // For example, a name of the form A...B with value 5 gives "A 5 B".
        RuleOperatorEnum operatorEnum = RuleOperatorEnum.getEnum(operator);
        if (null == operatorEnum) {
            return operator + EMPTY_CHAR + value;
        }
        String name = operatorEnum.getName();
        if (name.contains(REPLACE_STR)) {
            return name.replace(REPLACE_STR, EMPTY_CHAR + value + EMPTY_CHAR);
        }

        if (SWCStringUtils.isEmpty(value)) {
            return name;
        }
        return name + EMPTY_CHAR + value;
    }

    /**
     * Returns the children of the given nodes, one level down, in parent order. Nodes without
     * children add nothing, and null or empty input gives null rather than an empty list.
     */
    public static List<TreeNode> getAllChildrenTreeNodeList(List<TreeNode> treeNodeList) {
        if (CollectionUtils.isEmpty(treeNodeList)) {
            return null;
        }
        List<TreeNode> result = new ArrayList<>(10);
        for (TreeNode currentNode : treeNodeList) {
            List<TreeNode> nextNode = currentNode.getChildren();
            if (CollectionUtils.isEmpty(nextNode)) {
                continue;
            }
            result.addAll(nextNode);
        }
        return result;
    }

    /**
     * ルール設計実体にデータポリシーが存在するルールかどうかを捜します
     *
     * @param view 　フォームビュー
     * @param frPayRollActId 　算薪操作ID
     * @param fieldKey 　フィールドキー
     * @param currentRow 　現在の行番号
     * @return 位置されているpolicy 存在行番号
     */
    public static Integer isPolicyDataExist(IFormView view, String frPayRollActId, String frTriggerCollaId,
        String fieldKey, Integer currentRow) {
        // Searches the fieldrulesubentryentity rows of the given entry row. It returns the index
        // of the first row whose payroll action id, trigger id and field key all equal the
        // arguments, or -1. The arguments are dereferenced with equals, so they must not be null.
        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("entryentity", currentRow);
        DynamicObjectCollection subEntryEntitys =
            entryRowEntity.getDynamicObjectCollection("fieldrulesubentryentity");
        if (CollectionUtils.isEmpty(subEntryEntitys)) {
            return -1;
        }
        for (int i = 0; i < subEntryEntitys.size(); i++) {
            DynamicObject dy = subEntryEntitys.get(i);
            String dyFieldKey = dy.getString("frfieldkey");
            String dyPayRollActId = dy.getString("frpayrollact.id");
            String dyTriggerCollaId = dy.getString("frtriggercolla.id");
            if (frPayRollActId.equals(dyPayRollActId) && frTriggerCollaId.equals(dyTriggerCollaId)
                && fieldKey.equals(dyFieldKey)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 実行前提policy設定
     *
     * @param view 　フォームビュー
     * @param policy 　policy
     */
    public static void writeBackExePreRulePolicyId(IFormView view, HRPolicyEntity policy) {
        if (policy == null) {
            return;
        }
        // The saved policy id goes into the form's policy field before each row's rule design
        // reference is rebuilt.
        view.getModel().setValue("policy", policy.getId());
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        // Each entry row's ruledesignnumber is resolved to a brm_ruledesign primary key, with one
        // query per row. An empty number or a number not found leaves the row's ruledesign field
        // null.
        for (int i = 0; i < entryEntity.size(); i++) {
            String tempNumber = (String)view.getModel().getValue("ruledesignnumber", i);
            if (SWCStringUtils.isEmpty(tempNumber)) {
                view.getModel().setValue("ruledesign", null, i);
            } else {
                SWCDataServiceHelper swcDataServiceHelper =
                    new SWCDataServiceHelper("brm_ruledesign");
                DynamicObject query = swcDataServiceHelper
                    .queryOne(new QFilter[] {new QFilter("number", "=", tempNumber)});
                view.getModel().setValue("ruledesign", query == null ? null : query.getPkValue(), i);
            }
        }
    }

    /**
     * 分錄内容と全局キャッシュのデータセットに応じて、事前にpolicyを実行することができます
     *
     * @param view 　フォームビュー
     * @return 策略
     */
    public static HRPolicyEntity getExePreRulePolicyFromCache(IFormView view) {
        // Builds the pre-condition policy from the current form: scene, app, creating unit and
        // enable status from the data entity, rules from the cached rule designs, and one
        // root-organization range. It returns null when the form has no entry rows.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }
        DynamicObject dataEntity = view.getModel().getDataEntity();
        HRPolicyEntity exePreRule = new HRPolicyEntity();
        // The "" concatenation turns a null name into the text "null" instead of failing.
        String policyName = view.getModel().getValue("name") + "";
        // Names longer than 20 characters are cut to their first 19; names of 20 or fewer are
        // kept. For example, a 25-character name keeps 19 characters and a 20-character name stays
        // whole.
        String subName = policyName.substring(0, policyName.length() > 20 ? 19 : policyName.length());
        exePreRule.setBizAppId(getCurrentSceneAppId(view));
        exePreRule.setScene(getCurrentSceneId(view));
        exePreRule.setCreateBu(getCurrentCreateBuId(view));
        // The pre-condition policy uses FullMatch mode, while getFullHrPolicyFromView uses
        // FirstMatch for field-rule policies.
        exePreRule.setPolicyMode("FullMatch");
        exePreRule.setEnable(getCurrentEnable(view));
        Long policyId = getCurrentPolicyId(view);
        // An existing policy keeps its id and stored number so that the save becomes an update;
        // otherwise a fresh number is drawn and the save becomes an insert.
        if (null != policyId && policyId > 0) {
            exePreRule.setId(policyId);
            exePreRule.setNumber(dataEntity.getString("policy.number"));
        } else {
            exePreRule.setNumber(newPolicyNumber());
        }
        // The localized name template receives the cut name and the policy number without its
        // first five characters.
        exePreRule.setName(ResManager.loadKDString("{0}-执行前提-{1}", "PayRollActGrpHelper_02",
            "swc-hpdi-business", new Object[] {subName, exePreRule.getNumber().substring(5)}));
        List<HrRuleDesignEntity> entryRuleList = getEntryRuleList(view, entryEntity);
        // 完全包含
        List<HrUsableRangeEntity> defaultEntryBuList = getDefaultEntryBuList(view);
        exePreRule.setEntryRuleList(entryRuleList);
        exePreRule.setEntryBuList(defaultEntryBuList);
        return exePreRule;
    }

    private static List<HrRuleDesignEntity> getEntryRuleList(IFormView view,
        DynamicObjectCollection entryEntity) {
        // The page cache entry CACHE_RULE_DESIGN_DATA maps rule numbers to JSON-serialized
        // HrRuleDesignEntity objects, and rows are matched to it by ruledesignnumber.
        SWCPageCache swcPageCache = new SWCPageCache(view);
        Map<String, String> map = swcPageCache.get("CACHE_RULE_DESIGN_DATA", Map.class);
        List<HrRuleDesignEntity> entryRuleList = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(entryEntity) && !CollectionUtils.isEmpty(map)) {
            for (DynamicObject entity : entryEntity) {
                try {
                    String ruleNumber = entity.getString("ruledesignnumber");
                    String cacheData = map.get(ruleNumber);
                    // Rows with no cached JSON, and rows whose JSON parses to null, are skipped.
                    if (SWCStringUtils.isEmpty(cacheData)) {
                        continue;
                    }
                    HrRuleDesignEntity rule =
                        (HrRuleDesignEntity)SWCJSONUtils.cast(cacheData, HrRuleDesignEntity.class);
                    if (null == rule) {
                        continue;
                    }
                    // Every rule takes the entry row id, the default result JSON, enabled true and
                    // the current scene.
                    rule.setId(entity.getLong("id"));
                    rule.setFilterResult(getDefaultResultString());
                    rule.setRuleEnable(true);
                    rule.setSceneId(getCurrentSceneId(view));
                    // Order is one more than the number of rules already kept, so skipped rows
                    // leave no gaps. For example, rows A (cached), B (not cached) and C (cached)
                    // give A order 1 and C order 2.
                    rule.setRuleOrder(entryRuleList.size() + 1);
                    entryRuleList.add(rule);
                } catch (IOException e) {
                    // A JSON parse failure is logged and only that row is dropped; the other rows
                    // are still processed.
                    LOGGER.info("解析json字符串出错。", e);
                }
            }
        }
        return entryRuleList;
    }

    /**
     * ポリシー設定の親ページとポリシーページIDに応じて、すべてのポリシー情報を中間値項目交換ポリシー(活用)オブジェクトにして、使用範囲を設定します
     *
     * @param parentView 　親ページ
     * @param policyPageId 　ポリシーページID
     * @return 中間値項目換算策略(活用)の包装対象
     */
    public static HRPolicyEntityWrapper getFullHrPolicyFromView(IFormView parentView, String policyPageId) {
        if (null == parentView || SWCStringUtils.isEmpty(policyPageId)) {
            return null;
        }
        // The policy form is the parent's child view under policyPageId; a missing child view ends
        // in the null return from getHrPolicyFromPolicyConfigView.
        IFormView policyView = parentView.getView(policyPageId);
        HRPolicyEntityWrapper wrapper = getHrPolicyFromPolicyConfigView(policyView);
        if (null == wrapper) {
            return null;
        }
        // A use-existing wrapper is returned as is, since it holds no policy to fill.
        if (wrapper.isUseExist()) {
            return wrapper;
        }
        HRPolicyEntity policy = wrapper.getPolicy();
        if (policy == null) {
            return null;
        }
        // Values that the child form does not hold come from the parent: enable from the parent's
        // status, app, creating unit and scene from its data entity, FirstMatch mode, and one
        // root-organization range.
        policy.setEnable(getCurrentEnable(parentView));
        policy.setBizAppId(getCurrentSceneAppId(parentView));
        policy.setCreateBu(getCurrentCreateBuId(parentView));
        policy.setPolicyMode("FirstMatch"); // 命中 优先
        policy.setScene(getCurrentSceneId(parentView));
        policy.setEntryBuList(getDefaultEntryBuList(parentView));
        return wrapper;
    }

    /**
     * 動的オブジェクトから使用範囲(活用)を取得
     *
     * @param buList 　brmポリシーで編集された動的オブジェクト
     * @return 使用範囲
     */
    private static List<HrUsableRangeEntity> getHrEnableRangeFromEntity(DynamicObjectCollection buList) {
        // Every range keeps the row id, business unit and containssub flag taken from the row, and
        // falls back to the HR root organization id when the row has no business unit.
        List<HrUsableRangeEntity> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(buList)) {
            return result;
        }
        // The HR root organization id is fetched once before the loop and used for every row
        // without a business unit.
        long rootOrgId = getHrRootId();
        for (DynamicObject dy : buList) {
            HrUsableRangeEntity usableRange = new HrUsableRangeEntity();
            long entityBu = dy.getLong("entitybu.id");
            usableRange.setId(dy.getLong("id"));
            usableRange.setEntityBu(entityBu > 0 ? entityBu : rootOrgId);
            usableRange.setIsContainsSub(dy.getBoolean("containssub"));
            result.add(usableRange);
        }
        return result;
    }

    /**
     * デフォルトの使用範囲を取得(完全包含)
     *
     * @param view 　フォームビュー
     * @return 　使用範囲
     */
    public static List<HrUsableRangeEntity> getDefaultEntryBuList(IFormView view) {
        // The default range is the HR root organization with sub-units included and no entry id,
        // so each save sends it as a fresh range.
        List<HrUsableRangeEntity> entryBuList = new ArrayList<>(10);
        HrUsableRangeEntity defaultRange = new HrUsableRangeEntity();
        defaultRange.setEntityBu(getHrRootId());
        defaultRange.setIsContainsSub(true);
        entryBuList.add(defaultRange);
        return entryBuList;
    }

    /**
     * HRグローバルルートIDを取得
     * 
     */
    private static Long getHrRootId() {
        return OrgServiceUtil.getHRRootOrgId();
    }

    /**
     * 左端のルール設計フィールド規則ツリー設定
     *
     * @param view フォームビュー
     * @return 左端のフィールドルールのツリー構造情報(構造)
     */
    public static List<TreeNode> getThirdLevelTreeNodeList(IFormView view) throws IOException {
        // The page cache holds the first-level nodes of the field-rule tree as JSON; an empty
        // entry returns null.
        String fieldRuleCacheData = view.getPageCache().get("FIELD_RULE_TREE_DATA");
        if (SWCStringUtils.isEmpty(fieldRuleCacheData)) {
            return null;
        }
        List<TreeNode> firstLeverTreeNodes =
            (List<TreeNode>)SWCJSONUtils.cast(fieldRuleCacheData, List.class, TreeNode.class); // 一级节点
        // Two child hops give the third level. If either level is empty,
        // getAllChildrenTreeNodeList returns null and so does this method.
        return getAllChildrenTreeNodeList(getAllChildrenTreeNodeList(firstLeverTreeNodes));
    }

    /**
     * 算薪操作组模板Id获取算薪操作组模板
     *
     * @param payrollactgtplId 算薪操作组模板id
     * @return 算薪操作组模板
     */
    public static DynamicObject getPayRollActGrpTplById(long payrollactgtplId) {
        // Loads a template with its entry rows and each row's payroll action, looked up by id.
        SWCDataServiceHelper payrollactgtplHelper = new SWCDataServiceHelper("hsbs_payrollactgtpl");
        QFilter idFilter = new QFilter("id", "=", payrollactgtplId);
        DynamicObject payrollactgrp = payrollactgtplHelper
                .queryOne("entryentity,entryentity.payrollact", new QFilter[] { idFilter });
        return payrollactgrp;
    }

    /**
     * 获取相关标准触发点
     *
     * @param triggerIds 触发点id
     * @return 触发点
     */
    public static DynamicObject[] getTriggerListByIds(List<Long> triggerIds) {
        // Loads the triggers with their entity object, input-parameter field keys and
        // execution-parameter fields.
        SWCDataServiceHelper triggercollaOrm = new SWCDataServiceHelper("hsbs_triggercolla");
        DynamicObject[] datas = triggercollaOrm.query(
                "entityobject,paramentryentity.fieldkey,pfieldkey,pfieldname,pfieldtype,pismustinput,pissetrule",
                new QFilter[] { new QFilter("id", "in", triggerIds) });
        return datas;
    }


    /**
     * 根据编号将 numberIdMap 中对应的 ID 写回到 HRPolicyEntity 中。
     *
     * @param policyList 需要处理的 HRPolicyEntity 列表
     * @param numberIdMap 编号到 ID 的映射
     */
    public static void writeBackPolicyId(List<HRPolicyEntity> policyList, Map<String, Long> numberIdMap) {
        // Nothing is changed when either the list or the map is empty.
        if (CollectionUtils.isEmpty(policyList) || CollectionUtils.isEmpty(numberIdMap)) {
            return;
        }

        for (HRPolicyEntity policy : policyList) {
            // A policy whose number is not in the map gets its id set to null.
            policy.setId(numberIdMap.get(policy.getNumber()));
        }
    }


    /**
     * 使用树形节点获取标准(字段映射页签中的基础档案下拉值列表)
     *
     * @param view 　フォームビュー
     * @return 标准
     */
    private static List<String> findObjectByCurrentFieldRuleNode(IFormView view) {
        // Uses two cache entries: the field-map tree as JSON, and JSON keyed by payroll action id,
        // then trigger id, holding isMust and objectId. Those are the same keys that
        // getAllTriggerCollaIsFiledMaps builds.
        String fieldMapTreeStr = view.getPageCache().get("FIELD_MAP_TREE_DATA");
        String isFieldMapEnabled = view.getPageCache().get("IS_FIELD_MAP_ENABLED_DATA");
        TreeView fieldMapTree = view.getControl("fieldmaptree");
        // The focused node of the fieldmaptree control decides which payroll action is examined.
        String nodeId = fieldMapTree.getTreeState().getFocusNodeId();
        List<TreeNode> treeNodes = new ArrayList<>(10);
        try {
            treeNodes = (List<TreeNode>)SWCJSONUtils.cast(fieldMapTreeStr, List.class, TreeNode.class);
        } catch (IOException ex) {
            LOGGER.info("parse json error.", ex);
            // A tree parse failure is logged and rethrown as KDBizException with the shared
            // default error code.
            throw getDefaultException(ex);
        }
        JSONObject fieldMapEnabledData = JSONObject.parseObject(isFieldMapEnabled);

        // An empty tree or an empty enabled-data entry returns null.
        if (CollectionUtils.isEmpty(treeNodes) || SWCStringUtils.isEmpty(isFieldMapEnabled)) {
            return null;
        }
        TreeNode treeNode = null;
        // Only top-level nodes are searched for the focused id.
        for (TreeNode tempTreeNode : treeNodes) {
            if (nodeId.equals(tempTreeNode.getId())) {
                treeNode = tempTreeNode;
                break;
            }
        }
        if (treeNode == null) {
            return null;
        }
        // 切割treeNode.getId获取actId
        JSONObject map = fieldMapEnabledData.getJSONObject(treeNode.getId().split("#")[1]);
        List<String> ids = new ArrayList<>(10);

        // The node's data is deserialized as an hsbs_payrollact object so that its trigger entries
        // can be walked.
        DynamicObject payRollActDyObj = DynamicObjectJsonSerializer
                .parseDynamicObjectJson(treeNode.getData().toString(), "hsbs_payrollact");
        DynamicObjectCollection payRollActEntryEntity = payRollActDyObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntity : payRollActEntryEntity) {
            DynamicObject triggerColla = entryEntity.getDynamicObject("triggercolla");
            if (triggerColla == null) {
                continue;
            }
            // Only triggers flagged isMust add their entity object id; entries without a trigger
            // are skipped.
            JSONObject trigger = map.getJSONObject(triggerColla.getString("id"));
            if (trigger.getBooleanValue("isMust")) {
                ids.add(trigger.getString("objectId"));
            }
        }
        return ids;
    }

    /**
     * 找出过滤的字段映射使用基础档案
     *
     * @param view フォームビュー
     * @param row 当前行
     * @return 过滤条件
     */
    public static List<QFilter> getFiledMapObjectFilter(IFormView view, Integer row) {
        // Returns null when the field-map entry has no rows or the row index is negative.
        int count = view.getModel().getEntryRowCount("fieldmapviewentryentity");
        if (count == 0 || row < 0) {
            return null;
        }
        // Allowed base-data ids come from the focused tree node's must-map triggers.
        List<String> ids = findObjectByCurrentFieldRuleNode(view);

        List<String> notInIds = new ArrayList<>(10);
        // Base-data ids already chosen in every other row are gathered so the current row cannot
        // pick them again.
        for (int i = 0; i < count; i++) {
            if (row.equals(i)) {
                continue;
            }
            DynamicObject fieldMapObjecs = view.getModel().getEntryRowEntity("fieldmapviewentryentity", i);
            DynamicObjectCollection dynamicObjectCollection =
                fieldMapObjecs.getDynamicObjectCollection("actgfieldmapobjview");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            notInIds.addAll(dynamicObjectCollection.stream().map(dy -> {
                return dy.getString("fbasedataid.id");
            }).collect(Collectors.toList()));
        }
        // Both filters apply together. For example, allowed [a, b, c] and used elsewhere [b] leave
        // a and c.
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("id", "in", ids));
        filters.add(new QFilter("id", "not in", notInIds));
        return filters;
    }

    /**
     * 递归获取所有树节点
     *
     * @param treeNodes 树节点列表
     * @return 所有树节点（含子节点）
     */
    public static List<TreeNode> getAllTreeNodes(List<TreeNode> treeNodes) {
        // Flattens the tree depth-first with each node ahead of its descendants. For example, A
        // with child B, whose child is C, followed by D gives A, B, C, D.
        List<TreeNode> allTreeNodes = new LinkedList<>();
        for (TreeNode treeNode : treeNodes) {
            allTreeNodes.add(treeNode);
            if (null != treeNode.getChildren()) {
                allTreeNodes.addAll(getAllTreeNodes(treeNode.getChildren()));
            }
        }
        return allTreeNodes;
    }

    /**
     * 中條コードに関連するbrmポリシーページIDのマップ(フィールド検索規則)
     *
     * @param view フォームビュー
     * @param nodeId 二次ページツリー構造ノード識別子
     * @param pageId ノードが属する子ページを識別します
     */
    public static void putPolicyPageMapCache(IFormView view, String nodeId, String pageId) {
        // Read-modify-write of the node-to-page map under CACHE_NODE_PAGE_ID_MAP; a missing or
        // empty map starts fresh, and a later put for the same node replaces the page id.
        SWCPageCache swcPageCache = new SWCPageCache(view);
        Map<String, String> map = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        if (CollectionUtils.isEmpty(map)) {
            map = new HashMap<>(16);
        }
        map.put(nodeId, pageId);
        // The map is written back so the new pair is stored in the page cache.
        swcPageCache.put("CACHE_NODE_PAGE_ID_MAP", map);
    }

    /**
     * treeNodeIdに基づいてキャッシュからページIDを取得
     * 
     * @param view フォームビュー
     * @param nodeId ツリー形式ノードID
     * @return ページID
     */
    public static String getPageIdByNodeIdFromCache(IFormView view, String nodeId) {
        // Returns null when the map is absent or empty, or when the node has no entry.
        SWCPageCache swcPageCache = new SWCPageCache(view);
        Map<String, String> map = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        if (!CollectionUtils.isEmpty(map)) {
            return map.get(nodeId);
        }
        return null;
    }

    /**
     * 中條IDに基づいて分錄中の行指標を取得
     *
     * @param view フォームビュー
     * @param payRollActId 　中條ID
     */
    public static Integer getRowIndexByPayRollActId(IFormView view, String payRollActId) {
        // Compares the text of each row's payroll action primary key with the given id and returns
        // the first matching index. It returns null for an empty id, no rows or no match.
        if (SWCStringUtils.isEmpty(payRollActId)) {
            return null;
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }

        Integer index = null;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i).getDynamicObject("payrollact");
            if (null == dynamicObject) {
                continue;
            }
            if (payRollActId.equals(String.valueOf(dynamicObject.getPkValue()))) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * policy.isDefaultResultがtrueの場合のみ、結果値が空でないかを検証します
     *
     * @param policy policy
     * @return テストが成功したかどうかを表すブール値(trueは成功し、失敗したかどうかを表すファルス)
     */
    public static Boolean validPolicyResults(HRPolicyEntity policy) {
        // Null policies and policies without a default result pass; only policies that use a
        // default result must have complete results.
        if (null == policy || null == policy.getIsDefaultResult() || !policy.getIsDefaultResult()) {
            return true;
        }
        String results = policy.getResults();
        return validResultValues(results);
    }

    /**
     * 結果フィールドが空でないかを検証する
     *
     * @param results 結果json文字列
     * @return 　true 全て空でない
     */
    public static Boolean validResultValues(String results) {
        // Fails when the JSON is empty, cannot be parsed or has no resultList items. It also fails
        // when any item lacks param, operators or value; the default result JSON passes.
        List<Map<String, Object>> resultList = getResultList(results);
        if (CollectionUtils.isEmpty(resultList)) {
            return false;
        }

        for (Map<String, Object> map : resultList) {
            String param = getJsonStringValue(map, "param");// 参数字段
            String operators = getJsonStringValue(map, "operators");// 操作符
            String value = getJsonStringValue(map, "value");// 值
            if (isAnyEmpty(param, operators, value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * jsonに変換して検証する
     *
     * @param results 　jsonに変換する必要があるオブジェクトのオブジェクトを表す文字列
     * @return 　true 空のparamが存在する(結果リストが空の場合も含む)
     */
    public static Boolean isNullParamOfResult(String results) {
        // Returns true for an empty or unparsable result list, or when any item has an empty
        // param; only the param key is checked.
        List<Map<String, Object>> resultList = getResultList(results);
        if (CollectionUtils.isEmpty(resultList)) {
            return true;
        }
        for (Map<String, Object> map : resultList) {
            if (StringUtils.isEmpty(getJsonStringValue(map, "param"))) { // 参数字段
                return true;
            }
        }
        return false;
    }

    /**
     * Parse failures are logged and treated as no result list, so both callers see null.
     */
    private static List<Map<String, Object>> getResultList(String results) {
        if (SWCStringUtils.isEmpty(results)) {
            return null;
        }
        Map<String, Object> jsonToMap = null;
        try {
            jsonToMap = SWCJSONUtils.cast(results, Map.class);
        } catch (IOException e) {
            LOGGER.info("[payrollact] json parse error. {}", e.getMessage());
        }
        if (jsonToMap == null) {
            return null;
        }
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)jsonToMap.get("resultList");
        return resultList;
    }

    /**
     * String.valueOf turns non-string values such as the number 0 into non-empty text, so they
     * count as present.
     */
    private static String getJsonStringValue(Map<String, Object> map, String param) {
        return map.get(param) == null ? null : String.valueOf(map.get(param));
    }

    /**
     * No arguments counts as empty; otherwise the first empty string makes the result true.
     */
    private static boolean isAnyEmpty(String... params) {
        if (null == params || params.length < 1) {
            return true;
        }
        for (int i = 0; i < params.length; i++) {
            if (SWCStringUtils.isEmpty(params[i]))
                return true;
        }
        return false;
    }

    /**
     * Map<算薪操作ID,Map<标准ID,Map<属性,值>>>
     * 
     * 
     * @param view view
     * @return 算薪操作与标准字段映射信息
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getAllTriggerCollaIsFiledMaps(IFormView view) {
        // A null view gives an empty map, so callers can iterate without a null check.
        if (view == null) {
            return new HashMap<>(16);
        }
        return getAllTriggerCollaIsFiledMaps(view.getModel().getDataEntity().getDynamicObjectCollection("entryentity"));
    }

    /**
     * Builds payroll action id, then trigger id, then {isMust, objectId}. An action without
     * triggers maps to null, and a trigger not found in hsbs_triggercolla keeps a null value.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getAllTriggerCollaIsFiledMaps(
        DynamicObjectCollection entryEntity) {
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashMap<>(16);
        }
        // Action ids come from the entry rows' payrollact references, so rows without an action
        // add id 0, which matches no row.
        List<Long> payRollActIds = entryEntity.stream().map(dy -> {
            return dy.getLong("payrollact.id");
        }).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(payRollActIds)) {
            return new HashMap<>(16);
        }
        SWCDataServiceHelper payRollActOrm = new SWCDataServiceHelper("hsbs_payrollact");

        DynamicObject[] payRollActDyObjs = payRollActOrm.query("issyspreset, entryentity.triggercolla",
            new QFilter[] {new QFilter("id", "in", payRollActIds)});

        if (null == payRollActDyObjs || payRollActDyObjs.length == 0) {
            return new HashMap<>(16);
        }
        List<Long> triggerCollaIds = new ArrayList<>(10);
        // Map<算薪操作id, Map<标准id, null>>
        Map<Long, Map<Long, Map<String, Object>>> resultMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : payRollActDyObjs) {
            DynamicObjectCollection triggerCollas = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(triggerCollas)) {
                // 算薪操作不关联相关标准
                resultMap.put((Long)dynamicObject.getPkValue(), null);
                continue;
            }
            Map<Long, Map<String, Object>> subMap = new HashMap<>(16);
            // Each trigger is first stored with a null placeholder, which is filled after one
            // batch query over all trigger ids.
            for (DynamicObject tc : triggerCollas) {
                Long tcId = (Long)tc.getLong("triggercolla.id");
                triggerCollaIds.add(tcId);
                subMap.put(tcId, null);
            }
            resultMap.put((Long)dynamicObject.getPkValue(), subMap);
        }
        // Map<标准Id, Map<属性,值>>
        Map<Long, Map<String, Object>> triggerCollaIsMustFieldMapRel = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_triggercolla");
        DynamicObject[] triggetCollaDyobjs = serviceHelper.query("ismustfieldmapping,entityobject",
            new QFilter[] {new QFilter("id", "in", triggerCollaIds)});
        for (DynamicObject triggerCollaDyobj : triggetCollaDyobjs) {
            Map<String, Object> subMap = new HashMap<>(16);
            // 是否必填
            subMap.put("isMust", "1".equals(triggerCollaDyobj.getString("ismustfieldmapping")));
            triggerCollaDyobj.get("entityobject.id");
            subMap.put("objectId", triggerCollaDyobj.getString("entityobject.id"));
            triggerCollaIsMustFieldMapRel.put(triggerCollaDyobj.getLong("id"), subMap);
        }
        // resultMap<算薪操作id,Map<标准id, Map<是否必填,值>>>
        resultMap.forEach((key, value) -> {
            Map<Long, Map<String, Object>> map = resultMap.get(key);
            if (null == map) {
                return;
            }
            map.forEach((subKey, subValue) -> {
                Map map2 = map.replace(subKey, triggerCollaIsMustFieldMapRel.get(subKey));
            });
        });
        return resultMap;
    }

    /**
     * ツリー構造ノードIDに基づいてすべての第3階層の規則表現ツリー構造ノードを取得します
     *
     * @param view フォームビュー
     * @param nodeId ツリー形式ノードID
     * @return 第3階層のツリー構造ノードリスト
     */
    public static List<TreeNode> getChildPathNodesByNodeId(IFormView view, String nodeId) {
        // With no tree text given, the overload reads FIELD_RULE_TREE_DATA from the page cache.
        return getChildPathNodesByNodeId(view, nodeId, null);
    }

    public static List<TreeNode> getChildPathNodesByNodeId(IFormView view, String nodeId,
        String fieldRuleTreeStr) {
        List<TreeNode> result = new ArrayList<>(10);
        try {
            if (SWCStringUtils.isEmpty(fieldRuleTreeStr)) {
                fieldRuleTreeStr = view.getPageCache().get("FIELD_RULE_TREE_DATA");
            }
            if (SWCStringUtils.isEmpty(fieldRuleTreeStr)) {
                return result;
            }
            List<TreeNode> treeNodes =
                (List<TreeNode>)SWCJSONUtils.cast(fieldRuleTreeStr, List.class, TreeNode.class); // 一级节点
            if (CollectionUtils.isEmpty(treeNodes)) {
                return result;
            }
            // The first top-level node that returns a non-empty child path wins; later nodes are
            // not examined.
            for (TreeNode node : treeNodes) {

                List<TreeNode> tempChildPathNodes = node.getChildPathNodes(nodeId);
                if (!CollectionUtils.isEmpty(tempChildPathNodes)) {
                    // 找到子路径节点则直接返回
                    return tempChildPathNodes;
                }
            }
        } catch (IOException e) {
            // Parse errors are logged and an empty list is returned.
            LOGGER.info("解析树形节点json数据失败。", e);
        }
        return result;
    }

    /**
     * 中條設定実体の取得
     *
     * @param view フォームビュー
     * @return 　中條設定実体
     */
    public static List<DynamicObject> findPayRollActSettingEntry(IFormView view, List<Long> payRollActIds) {
        // Returns the template entry rows whose payroll action is on the current page or in
        // payRollActIds, in template order. For example, template actions [1, 2, 3], page actions
        // [1] and passed ids [3] give the rows for 1 and 3.
        List<DynamicObject> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(payRollActIds)) {
            return result;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_payrollactgtpl");
        // The template is the one referenced by the current form's payrollactgtpl field.
        QFilter idFilter =
            new QFilter("id", "=", view.getModel().getDataEntity().getLong("payrollactgtpl.id"));
        DynamicObject payRollActgTplObj = serviceHelper.queryOne(
            "entryentity,entryentity.ismustexecute,entryentity.executeseq,entryentity.ispayrollactsyspreset,entryentity.payrollact",
            new QFilter[] {idFilter});
        if (null == payRollActgTplObj) {
            return result;
        }
        DynamicObjectCollection tempObjs = payRollActgTplObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(tempObjs)) {
            return result;
        }
        DynamicObjectCollection tempEntryEntitys = view.getModel().getEntryEntity("entryentity");
        Set<Long> pagePayRollActIdSet =
            tempEntryEntitys.stream().map(item -> item.getLong("payrollact.id")).collect(Collectors.toSet());
        // Passed ids are merged with the page's action ids, so newly added actions are included
        // before they appear in the entry.
        pagePayRollActIdSet.addAll(payRollActIds);
        List<DynamicObject> entryEntitys = tempObjs.stream()
            .filter(item -> pagePayRollActIdSet.contains(item.getLong("payrollact.id"))).collect(Collectors.toList());
        return entryEntitys;
    }

    /**
     * 算薪操作是否为必填字段映射
     *
     * @param payRollActDyobj 算薪操作
     * @return 是否必填字段映射
     */
    private static boolean isPayRollActMustFieldMap(DynamicObject payRollActDyobj,
        Map<String, Boolean> triggerCollaIsMustFieldMapRel) {
        // Returns true as soon as any trigger of the action maps to true. Triggers missing from
        // the map are ignored, and an action without triggers gives false.
        boolean isMust = false;
        DynamicObjectCollection triggerCollas = payRollActDyobj.getDynamicObjectCollection("entryentity");
        for (DynamicObject triggerColla : triggerCollas) {
            if (isMust) {
                break;
            }
            Boolean tempData = triggerCollaIsMustFieldMapRel.get(triggerColla.getString("triggercolla.id"));
            if (tempData != null) {
                isMust = tempData;
            }
        }
        return isMust;
    }

    /**
     * Gathers every trigger id of the given actions and maps each trigger id, as text, to whether
     * its ismustfieldmapping is "1".
     */
    private static Map<String, Boolean> getTriggerCollaIsMustFieldMap(DynamicObject[] payRollActDyobjs) {
        List<Long> triggerCollaIds = new ArrayList<>(10);
        Arrays.asList(payRollActDyobjs).forEach(payRollActDyobj -> {
            DynamicObjectCollection triggerCollaDyobjs =
                payRollActDyobj.getDynamicObjectCollection("entryentity");
            triggerCollaDyobjs.forEach(triggerCollaDyobj -> {
                triggerCollaIds.add(triggerCollaDyobj.getLong("triggercolla.id"));
            });
        });
        Map<String, Boolean> triggerCollaIsMustFieldMapRel = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_triggercolla");
        QFilter qFilter = new QFilter("id", "in", triggerCollaIds);
        DynamicObject[] triggetCollaDyobjs =
            serviceHelper.query("ismustfieldmapping", new QFilter[] {qFilter});
        for (DynamicObject triggerCollaDyobj : triggetCollaDyobjs) {
            triggerCollaIsMustFieldMapRel.put(triggerCollaDyobj.getString("id"),
                "1".equals(triggerCollaDyobj.getString("ismustfieldmapping")));
        }
        return triggerCollaIsMustFieldMapRel;
    }


    /**
     * Builds a table keyed by action id text. Every action gets an issyspreset cell, but only
     * actions with no must-map trigger get ismustfieldmapping false; for the others that cell is
     * absent, so a lookup returns null.
     */
    public static Table<String, String, Boolean> getPayRollActProps(DynamicObjectCollection tplEntryentities) {
        Table<String, String, Boolean> payRollActProps = HashBasedTable.create();
        // 算薪操作ids
        List<Long> payRollActIds = tplEntryentities.stream()
            .map(tplEntryentity -> tplEntryentity.getLong("payrollact.id")).collect(Collectors.toList());

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_payrollact");
        QFilter qFilter = new QFilter("id", "in", payRollActIds);

        DynamicObject[] payRollActDyobjs =
            serviceHelper.query("issyspreset, entryentity.triggercolla", new QFilter[] {qFilter});

        if (null == payRollActDyobjs) {
            return payRollActProps;
        }
        // 标准是否有字段映射
        Map<String, Boolean> triggerCollaIsMustFieldMapRel = getTriggerCollaIsMustFieldMap(payRollActDyobjs);
        for (DynamicObject payRollActDyobj : payRollActDyobjs) {
            // 是否是系统预设
            payRollActProps.put(payRollActDyobj.getString("id"), "issyspreset",
                payRollActDyobj.getBoolean("issyspreset"));
            if (!isPayRollActMustFieldMap(payRollActDyobj, triggerCollaIsMustFieldMapRel)) {
                payRollActProps.put(payRollActDyobj.getString("id"), "ismustfieldmapping", false);
            }
        }
        return payRollActProps;
    }

    /**
     * 根据消息订阅编号获取api单据id
     * 
     * @param msgSubNo 消息订阅编号
     * @return api单据id
     */
    public static Set<Long> getApiIds(String msgSubNo) {
        // 获取api单据id
        List<HashMap<String, String>> apiInfos = (List<HashMap<String, String>>)SWCMServiceUtils
            .invokeHRMPService("hrcs", "IHRCSMsgService", "getAPIInfoByMsgSubNo", new Object[] {msgSubNo});
        LOGGER.info("调用IHRCSMsgService.getAPIInfoByMsgSubNo()的消息结果为：{}", apiInfos);
        // A null service result gives null, an empty list gives an empty set, and entries with a
        // blank id are skipped; a non-numeric id makes Long.parseLong throw NumberFormatException.
        Set<Long> apiIds = null;
        if (null != apiInfos) {
            apiIds = new HashSet<>(apiInfos.size());
            if (!apiInfos.isEmpty()) {
                for (HashMap<String, String> apiInfo : apiInfos) {
                    String apiInfoId = apiInfo.get("id");
                    if (SWCStringUtils.isEmpty(apiInfoId)) {
                        continue;
                    }
                    apiIds.add(Long.parseLong(apiInfoId));
                }
            }
        }
        return apiIds;
    }

    /**
     * 获取创建业务单元
     * 
     * @param view フォームビュー
     */
    public static Long getCurrentCreateBuId(IFormView view) {
        return (Long)view.getModel().getDataEntity().getLong("createorg.id");
    }

    /**
     * 获取应用标识
     * 
     * @param view フォームビュー
     */
    public static String getCurrentSceneAppId(IFormView view) {
        return view.getModel().getDataEntity().getString("scene.bizappid.id");
    }

    /**
     * 获取场景id
     * 
     * @param view フォームビュー
     */
    public static Long getCurrentSceneId(IFormView view) {
        return (Long)view.getModel().getDataEntity().getLong("scene.id");
    }

    /**
     * 获取策略id
     * 
     * @param view フォームビュー
     */
    public static Long getCurrentPolicyId(IFormView view) {
        return (Long)view.getModel().getDataEntity().getLong("policy.id");
    }

    /**
     * 获取当前的启用状态
     * 
     * @param view フォームビュー
     */
    public static Boolean getCurrentEnable(IFormView view) {
        // Only a status of "C", in any case, counts as enabled; a null view or any other status
        // gives false.
        if (null == view) {
            return false;
        }
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String status = dataEntity.getString("status");
        if ("C".equalsIgnoreCase(status)) {
            return true;
        }
        return false;
    }

    /**
     * 在子页面分录中获取字段校验规则
     *
     * @param view view
     * @param nodeId 节点id
     * @return Optional
     */
    public static Optional<Long> getFieldRuleIdFromSubEntity(IFormView view, String nodeId) {
        // Collects the field-rule sub-entry rows of every entry row so that one node id can be
        // matched across all payroll actions.
        int entryCount = view.getModel().getEntryRowCount("entryentity");
        List<DynamicObject> tempFieldRuleEntryEntityList = new ArrayList<>(10);
        for (int i = 0; i < entryCount; i++) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("entryentity", i);
            DynamicObjectCollection fieldRuleEntry =
                entryRowEntity.getDynamicObjectCollection("fieldrulesubentryentity");
            if (CollectionUtils.isEmpty(fieldRuleEntry)) {
                continue;
            }
            tempFieldRuleEntryEntityList.addAll(fieldRuleEntry);
        }
        if (CollectionUtils.isEmpty(tempFieldRuleEntryEntityList) || SWCStringUtils.isEmpty(nodeId)) {
            return Optional.empty();
        }
        // The text before the last separator is compared with a key built from each row; a node id
        // without the separator cannot match.
        int lastIndex = nodeId.lastIndexOf(RULE_DESIGN_NODE_ID_SEPARATOR_CHAR);
        if (lastIndex < 0) {
            return Optional.empty();
        }
        // nodeId.substring(0, lastIndex)拿到去掉字段名称的id
        String substring = nodeId.substring(0, lastIndex);
        for (DynamicObject dynamicObject : tempFieldRuleEntryEntityList) {
            String payRollActId = dynamicObject.getString("frpayrollact.id");
            String triggerCollaId = dynamicObject.getString("frtriggercolla.id");
            String object = dynamicObject.getString("frtriggercolla.entityobject.id");
            String fieldKeyId = dynamicObject.getString("frfieldkey");
            // The key is "L3#" followed by action, trigger, entity object and field key joined by
            // '#', compared ignoring case. For example, action 1, trigger 2, object 3 and field
            // key amt give "L3#1#2#3#amt".
            String key = "L3#" + String.join("#", payRollActId, triggerCollaId, object, fieldKeyId);
            if (substring.equalsIgnoreCase(key)) {
                long fieldRuleId = dynamicObject.getLong("frfieldrule.id");
                // The first matching row decides: a row without a field rule gives empty, even if
                // a later row would match.
                if (fieldRuleId == 0L) {
                    return Optional.empty();
                }
                return Optional.of(Long.valueOf(fieldRuleId));
            }
        }
        return Optional.empty();
    }

    /**
     * 从子表中取到字段映射
     *
     * @param view view
     * @param nodeId nodeId
     * @return HRPolicyEntityWrapper
     */
    public static HRPolicyEntityWrapper getHrPolicyFromSubEntity(IFormView view, String nodeId) {
        // Same node-id match as getFieldRuleIdFromSubEntity, but a match returns a wrapper of type
        // "exist" holding the field rule id and the node id, so that batch saves skip it as
        // use-existing.
        int entryCount = view.getModel().getEntryRowCount("entryentity");
        int lastIndex = nodeId.lastIndexOf(RULE_DESIGN_NODE_ID_SEPARATOR_CHAR);
        if (lastIndex < 0) {
            return null;
        }
        String substring = nodeId.substring(0, lastIndex);
        for (int i = 0; i < entryCount; i++) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("entryentity", i);
            DynamicObjectCollection fieldRuleEntry =
                entryRowEntity.getDynamicObjectCollection("fieldrulesubentryentity");
            if (CollectionUtils.isEmpty(fieldRuleEntry)) {
                continue;
            }
            for (DynamicObject fieldRuleRow : fieldRuleEntry) {
                String payRollActId = fieldRuleRow.getString("frpayrollact.id");
                String triggerCollaId = fieldRuleRow.getString("frtriggercolla.id");
                String object = fieldRuleRow.getString("frtriggercolla.entityobject.id");
                String fieldKeyId = fieldRuleRow.getString("frfieldkey");
                String key = "L3#" + String.join("#", payRollActId, triggerCollaId, object, fieldKeyId);
                if (substring.equalsIgnoreCase(key)) {
                    Long fieldRuleId = fieldRuleRow.getLong("frfieldrule.id");
                    // A matching row with no field rule returns null at once, without looking at
                    // later rows.
                    if (fieldRuleId == 0L) {
                        return null;
                    }
                    HRPolicyEntityWrapper wrapper = new HRPolicyEntityWrapper();
                    wrapper.setSetType("exist");
                    wrapper.setExistFieldRuleId(fieldRuleId);
                    wrapper.setNodeId(nodeId);
                    return wrapper;
                }
            }
        }
        return null;
    }

    /**
     * 获取自定义异常
     *
     * @param exception exception
     * @return kd.bos.exception.KDException
     */
    public static KDException getDefaultException(Exception exception) {
        // Wraps the cause in KDBizException with the shared default error code, so callers can
        // throw it directly.
        return new KDBizException(exception, getDefaultErrorCode());
    }

    /**
     * 获取默认错误码
     *
     * @return ErrorCode
     */
    public static ErrorCode getDefaultErrorCode() {
        return new ErrorCode("PayRollActGrpHelper.DefaultException",
            ResManager.loadKDString("操作出现错误，请联系系统管理员。", "PayRollActGrpHelper_01", "swc-hpdi-business", new Object[] {}));
    }

    /**
     * 判断字段值是否为空
     *
     * @param view view
     * @param fieldName fieldName
     * @return boolean
     */
    public static boolean isValueNull(IFormView view, String fieldName) {
        if (view == null || SWCStringUtils.isEmpty(fieldName)) {
            return true;
        }
        // Collections count as empty when they have no rows and strings when they are blank; any
        // other value counts as empty only when null, so a Long 0 is not empty.
        Object object = view.getModel().getDataEntity().get(fieldName);
        if (object instanceof DynamicObjectCollection) {
            return CollectionUtils.isEmpty((DynamicObjectCollection)object);
        } else if (object instanceof String) {
            return SWCStringUtils.isEmpty(object.toString());
        }
        return object == null;
    }

    /**
     * 校验规则设计内容是否合法
     *
     * @param ruleControl 规则引擎
     * @return RuleValidateInfo
     */
    public static RuleValidateInfo validate(RuleControl ruleControl) {
        return ruleControl.validate();
    }

    /**
     * 批量保存协同规则策略
     *
     * @param exePreCondition 前提条件
     * @param entityWrappers policy实体包装类
     * @return 操作结果
     */
    public static ResponseDTO<Map<String, Object>> batchSaveCollaRulePolicy(HRPolicyEntity exePreCondition,
        List<HRPolicyEntityWrapper> entityWrappers) {
        // The pre-condition policy and every wrapper's own policy are saved in one call;
        // use-existing and null wrappers add nothing.
        List<HRPolicyEntity> insertPolicy = new ArrayList<>(10);
        if (exePreCondition != null) {
            insertPolicy.add(exePreCondition);
        }
        if (!CollectionUtils.isEmpty(entityWrappers)) {
            for (HRPolicyEntityWrapper entityWrapper : entityWrappers) {
                if (entityWrapper == null || entityWrapper.isUseExist()) {
                    continue;
                }
                HRPolicyEntity policy = entityWrapper.getPolicy();
                insertPolicy.add(policy);
            }
        }
        // Inserts or updates by policy number and returns the number-to-id map of the saved
        // policies.
        ResponseDTO<Map<String, Long>> insertResponse =
            PayRollActGrpHelper.batchInsertOrUpdateHrPolicy(insertPolicy);
        // Any failure returns a localized message, and no ids are written back.
        if (!insertResponse.isSuccess()) {
            return new ResponseDTO<>(ERROR_CODE, null, ResManager.loadKDString(
                "关联保存或更新规则引擎策略数据出现错误，请联系系统管理员。", "PayRollActGrpHelper_04", "swc-hpdi-business", new Object[] {}));
        }
        Map<String, Long> policyNumberIdMap = insertResponse.getResult();
        // Ids are set on the policy objects collected above, matched by number; a number missing
        // from the map leaves the id null.
        for (HRPolicyEntity policy : insertPolicy) {
            String number = policy.getNumber();
            policy.setId(policyNumberIdMap.get(number));
        }
        Map<String, Object> result = new HashMap<>(16);
        // The result holds the pre-condition policy and the same wrapper list, keyed
        // exePreCondition and fieldRulePolicyList.
        result.put("exePreCondition", exePreCondition); // 执行前提
        result.put("fieldRulePolicyList", entityWrappers); // 字段校验
        return new ResponseDTO<>(SUCCESS_CODE, result, null);
    }

    /**
     * 批量保存字段映射
     *
     * @param policyEntityWrappers 字段映射对应的policy
     * @param collaRuleObject 协同规则动态对象
     * @return 操作结果
     */
    public static ResponseDTO<Map<String, Object>> batchSaveFieldRule(
        List<HRPolicyEntityWrapper> policyEntityWrappers, DynamicObject collaRuleObject) {
        // Creates one hpdi_fieldrule record per wrapper that has a node id and its own policy.
        // Each record takes its action, trigger and field from the node id, points to the saved
        // policy by id, and gets a number and name from the collaboration rule plus a prefixed
        // serial; all records are saved in one operation.
        if (CollectionUtils.isEmpty(policyEntityWrappers)) {
            return success(null);
        }
        DynamicObject scene = collaRuleObject.getDynamicObject("scene");
        DynamicObject org = collaRuleObject.getDynamicObject("org");
        DynamicObject createOrg = collaRuleObject.getDynamicObject("createorg");
        DynamicObject useOrg = collaRuleObject.getDynamicObject("useorg");
        String number = collaRuleObject.getString("number");
        String name = collaRuleObject.getString("name");
        // actionMap starts empty and is filled by getTriggerMap as a side effect, so it must not
        // be read before that call.
        Map<Long, DynamicObject> actionMap = new HashMap<>(16); // 算薪操作 用于连接算薪操作
        Map<Long, DynamicObject> triggerMap = getTriggerMap(collaRuleObject, actionMap);
        // Display names and entry types are keyed by "entityNumber.fieldKey" across all triggers
        // of the rule.
        Map<String, Map<String, String>> fieldNameMap = getTriggerFieldNameMap(triggerMap);
        String ctrlStrategy = collaRuleObject.getString("ctrlstrategy");
        List<DynamicObject> objects = new ArrayList<>(policyEntityWrappers.size() * 2); // 批量的dynamicObject
        // 保存字段检验数据
        SWCDataServiceHelper fieldRuleOrm = new SWCDataServiceHelper(ENTITY_HPDI_FIELDRULE);
        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        for (HRPolicyEntityWrapper wrapper : policyEntityWrappers) {
            String nodeId = wrapper.getNodeId();
            // Wrappers without a node id or that use an existing field rule produce no record.
            if (SWCStringUtils.isEmpty(nodeId) || wrapper.isUseExist()) {
                continue;
            }
            HRPolicyEntity policy = wrapper.getPolicy();
            if (policy == null) {
                continue;
            }
            // Node id parts by '#' index are 1 for the payroll action id, 2 for the trigger id and
            // 4 for the field key; for example, "L3#10#20#30#amt" gives action 10, trigger 20 and
            // field amt.
            String[] split = nodeId.split("#");
            DynamicObject fieldRule = fieldRuleOrm.generateEmptyDynamicObject();
            fieldRule.set("id", wrapper.getNewFieldRuleId());
            fieldRule.set("scene", scene);
            fieldRule.set("createorg", createOrg);
            fieldRule.set("org", org);
            fieldRule.set("useorg", useOrg);
            fieldRule.set("payrollact", actionMap.get(Long.valueOf(split[1])));
            DynamicObject trigger = triggerMap.get(Long.valueOf(split[2]));
            fieldRule.set("triggercolla", trigger);
            fieldRule.set("fieldkey", split[4]);
            // A field with no name data falls back to the field key as its name and to entry type
            // "1".
            Map<String, String> triggerDataMap =
                fieldNameMap.getOrDefault(trigger.getString("entityobject.number") + "." + split[4],
                    Collections.emptyMap());
            fieldRule.set("fieldname", triggerDataMap.getOrDefault("name", split[4]));
            fieldRule.set("entrytype", triggerDataMap.getOrDefault("entryType", "1"));
            // policy仅设置id的空白动态对象
            DynamicObject tempPolicy = policyOrm.generateEmptyDynamicObject();
            tempPolicy.set("id", policy.getId());
            fieldRule.set("policy", tempPolicy);
            fieldRule.set("ctrlstrategy", ctrlStrategy);
            fieldRule.set("status", "C"); // 提交
            fieldRule.set("enable", "1"); // 启用
            fieldRule.set("creator", RequestContext.get().getCurrUserId());
            fieldRule.set("createtime", new Date());
            objects.add(fieldRule);
        }
        // If every wrapper was skipped, nothing is numbered or saved.
        if (CollectionUtils.isEmpty(objects)) {
            return success(null);
        }
        // 生成编码
        String entityNumber = collaRuleObject.getDynamicObjectType().getName();
        // One serial number is drawn per record, in record order.
        String[] numbers = newFieldRuleNumbers(entityNumber, number, objects.size());
        String codeRulePrefix = getCodeRulePrefix(entityNumber);
        for (int i = 0; i < objects.size(); i++) {
            // 前缀 + 流水号
            String key = codeRulePrefix + numbers[i];
            // 编号、名称为协同规则的编号、名称 + 下划线 + key
            objects.get(i).set("number", number + "_" + key);
            objects.get(i).set("name", name + "_" + key);
        }

        // The save runs with rights, strict validation and both data-permission checks set through
        // operate options.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("strictvalidation", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("save", ENTITY_HPDI_FIELDRULE, objects.toArray(new DynamicObject[0]), option);
        if (operationResult.isSuccess()) {
            return success(null);
        }
        // A failed save returns the operation's message as a 500 response.
        return error(null, operationResult.getMessage());
    }

    /**
     * 触发点内实体字段的底层名称设置数据映射
     * 
     * @param triggerMap 触发点map
     * 
     * @return map
     */
    private static Map<String, Map<String, String>> getTriggerFieldNameMap(
        Map<Long, DynamicObject> triggerMap) {
        // Returns an empty map when there are no triggers; triggers without an entity object
        // number are skipped.
        if (CollectionUtils.isEmpty(triggerMap)) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, MainEntityType> typeMap = new HashMap<>(16);
        for (DynamicObject trigger : triggerMap.values()) {
            String entityNumber = trigger.getString("entityobject.number");
            if (SWCStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            // Entity metadata is loaded once per entity number and reused for later triggers of
            // the same entity.
            MainEntityType type = typeMap.computeIfAbsent(entityNumber, item->EntityMetadataCache.getDataEntityType(entityNumber));
            // 输入
            DynamicObjectCollection fieldEntry = trigger.getDynamicObjectCollection("paramentryentity");
            if (!CollectionUtils.isEmpty(fieldEntry)) {
                for (DynamicObject field : fieldEntry) {
                    Map<String, String> tempMap = new HashMap<>(16);
                    String fieldKey = field.getString("fieldkey");
                    // Input fields that are not properties of the entity are skipped; the others
                    // take the property's display name in the current locale and entry type "1".
                    DynamicProperty property = type.getProperty(fieldKey);
                    if (property == null) {
                        continue;
                    }
                    tempMap.put("name", property.getDisplayName().getLocaleValue());
                    // 输入
                    tempMap.put("entryType", "1");
                    result.put(entityNumber + "." + fieldKey, tempMap);
                }
            }
            // 执行参数
            DynamicObjectCollection exeParamEntry = trigger.getDynamicObjectCollection("exeparamentryentity");
            if (CollectionUtils.isEmpty(exeParamEntry)) {
                continue;
            }
            for (DynamicObject exePram : exeParamEntry) {
                Map<String, String> tempMap = new HashMap<>(16);
                String fieldKey = exePram.getString("pfieldkey");
                String fieldName = exePram.getString("pfieldname");
                type.getProperty(fieldKey);
                tempMap.put("name", fieldName);
                tempMap.put("entryType", "0");
                result.put(entityNumber + "." + fieldKey, tempMap);
            }
            
        }
        return result;
    }

    /**
     * 获取触发点map
     * 
     * @param collaRuleObject 协同规则动态对象
     * @param actionMap 算薪操作map
     * @return 触发点map
     */
    private static Map<Long, DynamicObject> getTriggerMap(DynamicObject collaRuleObject,
        Map<Long, DynamicObject> actionMap) {
        // Returns trigger id to trigger object for every trigger of every payroll action in the
        // rule's entry. As a side effect it fills actionMap with each non-null action keyed by its
        // id.
        DynamicObjectCollection entryEnties = collaRuleObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEnties)) {
            return Collections.emptyMap();
        }
        Set<Long> triggerIdSet = new HashSet<>(16);
        for (DynamicObject entry : entryEnties) {
            DynamicObject action = entry.getDynamicObject("payrollact");
            if (action == null) {
                continue;
            }
            actionMap.put(action.getLong("id"), action);
            // 操作下的触发点
            DynamicObjectCollection triggerEntry = action.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(triggerEntry)) {
                continue;
            }
            for (DynamicObject triggerEntData : triggerEntry) {
                long triggerId = triggerEntData.getLong("triggercolla.id");
                // Entries with no trigger reference carry id 0 and are left out of the query.
                if (triggerId == 0L) {
                    continue;
                }
                triggerIdSet.add(triggerId);
            }
        }
        SWCDataServiceHelper triggerOrm = new SWCDataServiceHelper("hsbs_triggercolla");
        // Triggers are loaded with all selectable properties, including the parameter entries that
        // getTriggerFieldNameMap reads.
        DynamicObject[] query = triggerOrm.query(
            SWCHisBaseDataHelper.getSelectProperties("hsbs_triggercolla"),
            new QFilter[] {new QFilter("id", "in", triggerIdSet)});
        if (query == null || query.length == 0) {
            return Collections.emptyMap();
        }
        return Arrays.stream(query).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
    }

    /**
     * 返回成功响应
     *
     * @param data 响应数据
     * @return 统一响应
     */
    private static ResponseDTO<Map<String, Object>> success(Map<String, Object> data) {
        return new ResponseDTO<>(SUCCESS_CODE, data, null);
    }

    /**
     * 返回异常响应
     *
     * @param data 响应数据
     * @param errorMsg 错误消息
     * @return 统一响应
     */
    private static ResponseDTO<Map<String, Object>> error(Map<String, Object> data, String errorMsg) {
        return new ResponseDTO<>(ERROR_CODE, data, errorMsg);
    }


    /**
     * 获取应用标识
     *
     * @param businessTypeId 业务类型id
     * @return 应用标识
     */
    public static Set<String> getAppIds(Long businessTypeId) {
        // Returns the distinct app ids, as text, of enabled app-business-type rows for the given
        // business type.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hbss_appbusinesstype");
        QFilter filter = new QFilter("businesstype.id", "=", businessTypeId);
        filter.and("enable", "=", "1");
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("app.id", new QFilter[] {filter});
        // 将查询到的 DynamicObject 数组转换为 String 流，然后收集到 Set 中
        return Arrays.stream(dynamicObjects)
                .map(item -> item.getString("app.id"))
                .collect(Collectors.toSet());
    }
}
