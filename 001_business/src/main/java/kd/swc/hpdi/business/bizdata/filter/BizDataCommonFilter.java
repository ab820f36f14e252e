/*
 * Runs checks on business data bill entries and records failures in a shared responses map keyed
 * by each entry's bizdatacode. Each failure is a small map holding "key_result_error_msg" and, for
 * time-window failures, "key_present_error_msg". Permission checks look up the current user's
 * permitted admin orgs once and then test each entry against that set. Pay-node checks build one
 * query parameter map per bizdatacode from the matched salary periods, call
 * HPDIServiceUtils.queryPayNodeTimes, match the returned rows back by "id", and compare the
 * current time with each row's window. classifyBizData splits entries by the handletype of their
 * bill so callers can choose which entries go through transSalaryCODValidate.
 */
package kd.swc.hpdi.business.bizdata.filter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 业务数据常用筛选
 *
 */
public class BizDataCommonFilter {

    public static final String KEY_START_DATE = "startdate";

    public static final String KEY_SYS_END_DATE = "enddate";

    /**
     * 支付节点返回结果中的窗口开始时间
     */
    public static final String KEY_COD_START_TIME = "starttime";

    /**
     * 支付节点返回结果中的窗口结束时间
     */
    public static final String KEY_COD_END_TIME = "endtime";

    /**
     * Records failed pay node queries and entries whose returned row has no window end time.
     */
    private static final Log logger = LogFactory.getLog(BizDataCommonFilter.class);

    /**
     * 处理权限
     *
     * @param responses 响应集合
     * @param bizDataBillEntries 待处理数据集
     */
    public static void validatePermission(Map<String, Map<String, Object>> responses, List<DynamicObject> bizDataBillEntries) {
        // Loaded once before the loop, so every unauthorized entry gets the same message.
        String msg = ResManager.loadKDString("行政组织不在您的权限范围内",
                "BizDataCommonFilter_5", "swc-hpdi-business", new Object[0]);
        // 数据发起时使用行政组织/行政组织历史版本，校验权限时应使用相对应行政组织字段进行权限校验
        String adminOrgKey = BizDataBillEntryHelper.checkEntryPermByAdminorgvid() ? "adminorgvid" : "adminorg";
        // 进行角色行政组织权限校验，依据行政组织为维度过滤；
        Map<Long, Boolean> authorizedAdminOrg = getAuthorizedAdminOrg(bizDataBillEntries, adminOrgKey);
        // Entries whose admin org id is 0 are dropped before the permission lookup, so the lookup
        // below returns null for them and they are reported as unauthorized.
        for (DynamicObject bizDataBillEntry : bizDataBillEntries) {
            // Uses the same "empposorgrel.<key>.id" path as getAuthorizedAdminOrg, so the ids here
            // match the keys of authorizedAdminOrg.
            long adminOrgId = bizDataBillEntry.getLong("empposorgrel.".concat(adminOrgKey).concat(".id"));
            Boolean isAuthorized = authorizedAdminOrg.get(adminOrgId);
            // Covers both FALSE and null. For example, id 0 has no key in the map, get returns
            // null, and the entry gets the error.
            if (!Boolean.TRUE.equals(isAuthorized)) {
                String bizDataCode = bizDataBillEntry.getString("bizdatacode");
                Map<String, Object> responseMap = new HashMap<>(3);
                responseMap.put("key_result_error_msg", msg);
                // putIfAbsent keeps any response already stored for this bizdatacode. A permission
                // error therefore never replaces an earlier error, and repeated codes keep their
                // first message.
                responses.putIfAbsent(bizDataCode, responseMap);
            }
        }
    }

    /**
     * 获取有权限的行政组织
     *
     * @param bizDataBillEntries 待处理数据集
     * @param adminOrgKey        行政组织字段标识
     * @return key:行政组织id, value:是否有权限
     */
    private static Map<Long, Boolean> getAuthorizedAdminOrg(List<DynamicObject> bizDataBillEntries, String adminOrgKey) {
        // Must match the path read in validatePermission, otherwise no entry would find its
        // permission result.
        String fullAdminOrgIdKey = "empposorgrel.".concat(adminOrgKey).concat(".id");
        // Grouping by the non-zero admin org id yields the distinct org ids as the key set, so
        // each org is looked up only once however many entries share it.
        Map<Long, List<DynamicObject>> groupedData = bizDataBillEntries.stream()
                .filter(bizDataBillEntry -> bizDataBillEntry.getLong(fullAdminOrgIdKey) != 0
                ).collect(Collectors.groupingBy(bizDataBillEntry -> bizDataBillEntry.getLong(fullAdminOrgIdKey)));
        Set<Long> adminOrgIds = groupedData.keySet();
        Map<Long, Boolean> result = new HashMap<>(adminOrgIds.size());
        Long userId = RequestContext.get().getCurrUserId();
        // One call returns every admin org id the current user may access for this permission item
        // on entity "hpdi_bizdatabillent" and field "empposorgrel.<key>". The result is then
        // tested locally for each org.
        Set<Long> hasPermAdminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(userId,
                "0NXW1VOPH+QV", "hpdi_bizdatabillent", "47150e89000000ac", "empposorgrel.".concat(adminOrgKey));
        // Every distinct id gets an explicit TRUE or FALSE, so the result has exactly one entry
        // per distinct non-zero org.
        for (Long adminOrgId : adminOrgIds) {
            // 返回null时视为所有行政组织都有权限
            if (null == hasPermAdminOrgIds) {
                result.put(adminOrgId, Boolean.TRUE);
                continue;
            }
            boolean isContain = hasPermAdminOrgIds.contains(adminOrgId);
            if (isContain) {
                result.put(adminOrgId, Boolean.TRUE);
            } else {
                result.put(adminOrgId, Boolean.FALSE);
            }
        }
        return result;
    }

    /**
     * 相同岗位相同项目根据本次生效日期逆序取第一个
     *
     * @param bizDataBillEntry 业务核对单分录当前行
     * @param bizDataList      待处理数据集
     */
    public static List<DynamicObject> sortingBizData(DynamicObject bizDataBillEntry, List<DynamicObject> bizDataList) {
        // The current row's position relation and business item are the match keys. A missing
        // reference reads as 0 and matches only other rows that also hold 0.
        long empPosOrgRelId = bizDataBillEntry.getLong("empposorgrel.id");
        long bizItemId = bizDataBillEntry.getLong("bizitem.id");
        // 处理数据中的人员，项目与单据人员，项目相同的数据
        List<DynamicObject> matchedBizDataList = bizDataList.stream().filter(bizData -> {
            long matchedEmpPosOrgRelId = bizData.getLong("empposorgrel.id");
            long matchedBizItemId = bizData.getLong("bizitem.id");
            if (empPosOrgRelId == matchedEmpPosOrgRelId && bizItemId == matchedBizItemId) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // 逆序排序
        matchedBizDataList.sort((bizData1, bizData2) -> {
            if (SWCObjectUtils.isEmpty(bizData1) || SWCObjectUtils.isEmpty(bizData2)) {
                return Boolean.compare(SWCObjectUtils.isEmpty(bizData1), SWCObjectUtils.isEmpty(bizData2));
            }
            Date effectiveDate1 = bizData1.getDate("effectivedate");
            Date effectiveDate2 = bizData2.getDate("effectivedate");
            if (effectiveDate1 == null || effectiveDate2 == null) {
                return Boolean.compare(effectiveDate1 == null, effectiveDate2 == null);
            }
            return -effectiveDate1.compareTo(effectiveDate2);
        });
        return matchedBizDataList;
    }

    /**
     * 根据薪资期间构造查询支付节点时间的入参
     *
     * @param params       入参对象为空时初始化成集合
     * @param calPeriodMap 业务数据编码与薪资期间的对应
     * @param bizItemGroup 业务项目组
     */
    public static List<Map<String, Object>> initParamsOfQueryPayNodeTimes(List<Map<String, Object>> params, Map<String, Map<String, Object>> calPeriodMap, DynamicObject bizItemGroup) {
        // A null list is replaced by a new one. Otherwise entries are appended to the caller's own
        // list, so a caller such as getPayNodeTimes sees them without using the return value.
        params = !Objects.isNull(params) ? params : new ArrayList<>(16);
        // With no periods nothing is added. queryPayNodeTimes then sees an empty list and skips
        // the service call.
        if (MapUtils.isEmpty(calPeriodMap)) {
            return params;
        }
        long calPeriodTypeId = bizItemGroup.getLong("calperiodtype.id");

        // A group without a calculation period type produces no parameters, so no window check
        // happens for its entries.
        if (calPeriodTypeId == 0L) {
            return params;
        }
        for (Map.Entry<String, Map<String, Object>> entry : calPeriodMap.entrySet()) {
            String bizDataCode = entry.getKey();
            Map<String, Object> calPeriod = entry.getValue();
            // An entry without a period number gets no parameter map. The service returns no row
            // for it, so it is never checked against a window.
            if (calPeriod.get("periodnumber") == null) {
                continue;
            }
            // The bizdatacode is sent as "id" and is what the service echoes back in each result
            // row; both validate methods match on it. The period number is sent as a string.
            Map<String, Object> paramMap = new HashMap<>(7);
            paramMap.put("calperiodtype", calPeriodTypeId);
            paramMap.put("bizitemgroupid", bizItemGroup.getLong("id"));
            String periodNum = String.valueOf(calPeriod.get("periodnumber"));
            paramMap.put("periodnumber", periodNum);
            paramMap.put("id", bizDataCode);
            paramMap.put("orgId", bizItemGroup.getLong("createorg.id"));
            params.add(paramMap);

        }
        return params;
    }

    /**
     * 设置响应的错误信息为查询薪资期间异常
     *
     * @param toBeProcessedData 待处理数据集
     * @param responses         结果响应的map
     */
    public static void setErrorMsgWhenQuerySalaryPeriodException(List<DynamicObject> toBeProcessedData, Map<String, Map<String, Object>> responses) {
        // Uses put, so this error replaces any response already recorded for the same code.
        // validatePermission, by contrast, does not overwrite.
        toBeProcessedData.forEach(bizDataBillEntry -> {
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            Map<String, Object> responseMap = new HashMap<>(3);
            responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfQuerySalaryPeriodException());
            responses.put(bizDataCode, responseMap);
        });

    }

    /**
     * 业务数据时间与薪酬节点的起始截止时间
     *
     * @param queryMap    查询参数，需包含业务项目组
     * @param bizDataList 待处理数据集
     * @param responses   结果响应的map
     */
    public static void  validateCOD(Map<String, Object> queryMap, List<DynamicObject> bizDataList,
                                   Map<String, Map<String, Object>> responses) {
        // Without a business item group in the query map, no period lookup or window check is done
        // at all.
        Object bizItemGroup = queryMap.get("bizitemgroup");
        if (Objects.isNull(bizItemGroup) || !(bizItemGroup instanceof DynamicObject)) {
            return;
        }
        // The period lookup result is keyed by bizdatacode, the same key later used to pair result
        // rows with entries.
        Map<String, Map<String, Object>> calPeriodMap = BizDataHelper.getMoneyPeriodFormBizItemGroup(queryMap, bizDataList);
        validateCODWithCalPeriodMap(bizDataList, responses, (DynamicObject) bizItemGroup, calPeriodMap);
    }

    public static void validateCODWithCalPeriodMap(List<DynamicObject> bizDataList, Map<String, Map<String, Object>> responses, DynamicObject bizItemGroup, Map<String, Map<String, Object>> calPeriodMap){
        // 支付节点日期
        Map<String, Object> payNodeTimes = queryPayNodeTimes(bizItemGroup, calPeriodMap);
        if (payNodeTimes == null) {
            return;
        }
        // Unboxes the service's "success" flag. On failure every entry in the list gets the
        // query-exception message rather than just the entries that had parameters.
        boolean isSuccess = (boolean) payNodeTimes.get("success");
        if (isSuccess) {
            validatePayNodeTimes(calPeriodMap, payNodeTimes, bizDataList, responses);
        } else {
            setAllQueryPayNodeTimeException(bizDataList, responses, payNodeTimes);
        }
    }

    /**
     * Writes the message "NOT_IN_PERIOD" into every entry with put, replacing earlier responses,
     * after logging the service's "message" value once.
     */
    private static void setAllQueryPayNodeTimeException(List<DynamicObject> bizDataList, Map<String, Map<String, Object>> responses, Map<String, Object> payNodeTimes) {
        // 全部设置为查询支付节点时间异常
        logger.error(MessageFormat.format("BizDataCommonFilter-getPayNodeTimes.queryPayNodeTimes() exception:{0}", payNodeTimes.get("message")));
        bizDataList.forEach(bizDataBillEntry -> {
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfQueryPayNodeTimeException());
            responseMap.put("key_present_error_msg", PresentErrorEnum.NOT_IN_PERIOD.getCode());
            responses.put(bizDataCode, responseMap);
        });
    }

    /**
     * Builds parameters into a new list because null is passed in. Null is returned when nothing
     * is built, so the service is called only with at least one parameter.
     */
    public static Map<String, Object> queryPayNodeTimes(DynamicObject bizItemGroup, Map<String, Map<String, Object>> calPeriodMap) {
        List<Map<String, Object>> payNodeTimesParams = initParamsOfQueryPayNodeTimes(null, calPeriodMap, bizItemGroup);
        if (payNodeTimesParams == null || payNodeTimesParams.size() == 0) {
            return null;
        }

        return HPDIServiceUtils.queryPayNodeTimes(payNodeTimesParams);
    }

    /**
     * 处理支付节点时间的响应结果
     *
     * @param calPeriodMap     业务数据编码与期间的对应
     * @param bizDataEntries   待处理数据集
     * @param payNodeTimes     支付节点时间map
     * @param responses        结果响应的map
     */
    private static void validatePayNodeTimes(Map<String, Map<String, Object>> calPeriodMap, Map<String, Object> payNodeTimes, List<DynamicObject> bizDataEntries,
                                             Map<String, Map<String, Object>> responses) {
        // A missing or empty "data" array skips the check, leaving all entries without a window
        // error.
        Object dataObj = payNodeTimes.get("data");
        if (dataObj == null) {
            return;
        }
        JSONArray result = (JSONArray) payNodeTimes.get("data");
        // data为空则不做校验
        if (result == null || result.isEmpty()) {
            return;
        }

        // Indexes the rows by returned id once so each entry is found by a map lookup instead of a
        // scan.
        Map<String, JSONObject> resultMap = convertPayNodeTimeDataToMap(result);

        //取当前时间（精确到时分秒）
        Date nowDate = new Date();
        // Entries whose code has no returned row are skipped, as are entries whose row lacks a
        // Date end time.
        for (int i = 0; i < bizDataEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");

            JSONObject jsonObject = resultMap.get(bizDataCode);

            if (jsonObject == null) {
                continue;
            }

            Object endTimeObj = jsonObject.get(KEY_COD_END_TIME);

            // Only a java.util.Date end time counts; any other type or a missing value is logged
            // and the entry passes.
            if (!(endTimeObj instanceof Date)) {
                // 没有对应的COD
                logger.info(MessageFormat.format("BizDataCommonFilter-handle:There is no corresponding COD. bizDataCode={0}", bizDataCode));
                continue;
            }

            // 已过窗口结束时间
            Date codEndTime = (Date) endTimeObj;
            // Only the end of the window is checked on this path. For example, an entry whose
            // window has not yet opened is not reported here, while the transfer path below also
            // tests the start time.
            if (nowDate.after(codEndTime)) {
                // The period name comes from the same calPeriodMap used to build the query, keyed
                // by bizdatacode; a null name becomes an empty string in the message.
                Map<String, Object> calPeriod = calPeriodMap.get(bizDataCode);
                Object periodNameObj = calPeriod.get("periodname");
                String periodName = periodNameObj == null ? "" : (String) periodNameObj;
                setErrorMsg(periodName, bizDataCode, responses, codEndTime);
            }
        }
    }

    /**
     * When two rows share an id, the later row replaces the earlier one in the map.
     */
    private static Map<String, JSONObject> convertPayNodeTimeDataToMap(JSONArray result) {
        Map<String, JSONObject> resultMap = new HashMap<>(16);
        for (int j = 0; j < result.size(); j++) {
            JSONObject jsonObject = result.getJSONObject(j);
            String returnedBizDataCode = (String) jsonObject.get("id");
            resultMap.put(returnedBizDataCode, jsonObject);
        }
        return resultMap;
    }

    private static void setErrorMsg(String periodName, String bizDataCode, Map<String, Map<String, Object>> responses, Date codEndTime) {
        // Fills the period name and the formatted end time into the localized text and replaces
        // any existing response for the code.
        String response = String.format(ResManager.loadKDString("更新后失效日期影响期间 %1$s，且已过该期间的窗口结束时间 %2$s",
                "UEDDataCODFilter_1", "swc-hpdi-business", new Object[0]), periodName, SWCDateTimeUtils.format(codEndTime));
        Map<String, Object> responseMap = new HashMap<>(3);
        responseMap.put("key_result_error_msg", response);
        responses.put(bizDataCode, responseMap);
    }

    /**
     * 按单据处理类型对业务数据分类
     *
     * @param bizDataList 待处理数据集
     */
    public static Map<String, List<DynamicObject>> classifyBizData(List<DynamicObject> bizDataList) {
        // Collects every entry's applyno, repeats included, so all bills are fetched in one "in"
        // query.
        List<String> billNumbers = new ArrayList<>(bizDataList.size());
        bizDataList.forEach(bizData -> {
            billNumbers.add(bizData.getString("applyno"));
        });
        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        QFilter qFilter = new QFilter("billno", "in", billNumbers);
        DynamicObject[] bizDataBills = bizDataBillHelper.query("id,billno,handletype", new QFilter[]{qFilter});
        // Maps billno to handletype; if the query returns two bills with the same number, the
        // first handletype is kept.
        Map<String, String> bizDataBillMap = Arrays.stream(bizDataBills).collect(Collectors.toMap(bill -> bill.getString("billno"), bill -> bill.getString("handletype"), (key1, key2) -> key1));

        List<DynamicObject> normalBizDataList = new ArrayList<>(10);
        List<DynamicObject> nonNormalBizDataList = new ArrayList<>(10);
        for (int i = 0; i < bizDataList.size(); i++) {
            DynamicObject bizData = bizDataList.get(i);
            String billNo = bizData.getString("applyno");
            String handleType = bizDataBillMap.get(billNo);
            // Entries whose bill was not found or has an empty handletype are dropped. Handletype
            // values other than "A" and "B" are dropped as well.
            if (SWCStringUtils.isEmpty(handleType)) {
                continue;
            }

            if (SWCStringUtils.equals(handleType, "A")) {
                normalBizDataList.add(bizData);
            } else if (SWCStringUtils.equals(handleType, "B")) {
                nonNormalBizDataList.add(bizData);
            }
        }
        // Both keys are always present, with possibly empty lists, so callers can read "A" and "B"
        // without null checks.
        Map<String, List<DynamicObject>> result = new HashMap<>(4);
        result.put("A", normalBizDataList);
        result.put("B", nonNormalBizDataList);
        return result;

    }

    /**
     * 调用支付节点时间服务并处理响应结果
     *
     * @param queryMap       查询参数，会写入业务项目组
     * @param normalBizDataList 正常单据的业务项目数据
     * @param responses      结果响应的map
     */
    public static void transSalaryCODValidate(Map<String, Object> queryMap, List<DynamicObject> normalBizDataList, Map<String, Map<String, Object>> responses) {
        // 不同的业务项目组分开处理
        Map<Long, List<DynamicObject>> classifyNormalBizDataMap = normalBizDataList.stream().collect(Collectors.groupingBy(entity -> entity.getLong("bizitemgroup.id")));
        // Each business item group id gets its own service call and its own new parameter list, so
        // rows from one group are never matched against another group's periods.
        for (List<DynamicObject> classifyNormalBizData : classifyNormalBizDataMap.values()) {
            List<Map<String, Object>> payNodeTimesParams = new ArrayList<>(10);
            // getPayNodeTimes appends to payNodeTimesParams, and validateCOD needs that same list
            // to link each code to its period number. The list must be created here and passed to
            // both calls.
            Map<String, Object> payNodeTimes = getPayNodeTimes(queryMap, classifyNormalBizData, responses, payNodeTimesParams);
            // An empty map means either the no-period errors were already written or there was
            // nothing to query, so this group is skipped.
            if (MapUtils.isEmpty(payNodeTimes)) {
                continue;
            }

            boolean isSuccess = (boolean) payNodeTimes.get("success");
            if (isSuccess) {
                // 校验是否在时间窗口内
                validateCOD(payNodeTimes, payNodeTimesParams, classifyNormalBizData, responses);
            } else {
                logger.error(MessageFormat.format("transSalaryCODValidate getPayNodeTimes() exception:{0}", payNodeTimes.get("message")));
                // 设置异常的错误信息
                setErrorMsgOfQueryPayNodeTimeException(classifyNormalBizData, responses);
            }
        }
    }

    /**
     * Reads the group from the first entry, so the list must be non-empty and all its entries
     * should share one business item group, as the grouping in transSalaryCODValidate ensures. It
     * also writes that group into queryMap as a side effect.
     */
    public static Map<String, Object> getPayNodeTimes(Map<String, Object> queryMap, List<DynamicObject> bizDataList, Map<String, Map<String, Object>> responses, List<Map<String, Object>> payNodeTimesParams) {
        DynamicObject bizItemGroup = bizDataList.get(0).getDynamicObject("bizitemgroup");
        queryMap.put("bizitemgroup", bizItemGroup);
        // Periods are resolved from the entries themselves. This differs from validateCOD, which
        // derives them from the query map.
        Map<String, Map<String, Object>> calPeriodMap = BizDataHelper.getBizDataPeriod(bizDataList);

        // 未匹配到薪资期间
        if (org.apache.commons.collections.MapUtils.isEmpty(calPeriodMap)) {
            // When no entry matched a salary period, every entry in the group gets the same "no
            // period" message and the "NOT_IN_PERIOD" code, replacing any earlier response.
            bizDataList.forEach(bizData -> {
                String bizDataCode = bizData.getString("bizdatacode");
                Map<String, Object> responseMap = new HashMap<>(4);
                String response = ResManager.loadKDString("项目生效日期无法匹配到薪资期间", "BizDataCODFilter_3",
                        "swc-hpdi-business", new Object[0]);
                responseMap.put("key_result_error_msg", response);
                responseMap.put("key_present_error_msg", PresentErrorEnum.NOT_IN_PERIOD.getCode());
                responses.put(bizDataCode, responseMap);

            });
            // An empty map tells the caller to skip the group; the errors were already recorded
            // above.
            return new HashMap<>(1);
        }

        // The returned list is ignored because the entries are appended to payNodeTimesParams in
        // place.
        initParamsOfQueryPayNodeTimes(payNodeTimesParams, calPeriodMap, bizItemGroup);
        // 查询获取支付节点接口
        if (SWCListUtils.isEmpty(payNodeTimesParams)) {
            return new HashMap<>(1);
        }
        return HPDIServiceUtils.queryPayNodeTimes(payNodeTimesParams);
    }

    /**
     * 业务数据时间与转薪的起始截止时间
     *
     * @param payNodeTimes          支付节点时间map
     * @param periodNumbers         薪资期间集合：主要区分业务数据与期间的关系
     * @param classifyNormalBizData 业务数据集
     * @param responses             结果响应的map
     */
    private static void validateCOD(Map<String, Object> payNodeTimes, List<Map<String, Object>> periodNumbers, List<DynamicObject> classifyNormalBizData,
                                    Map<String, Map<String, Object>> responses) {
        // Returns with no errors when there is no data, no parameter list, or an empty result
        // array.
        Object dataObj = payNodeTimes.get("data");
        if (dataObj == null) {
            return;
        }
        if (SWCListUtils.isEmpty(periodNumbers)) {
            return;
        }

        // The parameter list is turned into a map from bizdatacode to period number. A repeated id
        // keeps the later period number.
        JSONArray result = (JSONArray) payNodeTimes.get("data");
        // data为空则不做校验
        if (result == null || result.isEmpty()) {
            return;
        }
        // 业务数据code与期间的关系
        Map<String, String> bizDataCodeAndPeriodNumMap = periodNumbers.stream()
                .collect(Collectors.toMap(periodMap -> (String) periodMap.get("id"), periodMap -> (String) periodMap.get("periodnumber"), (key1, key2) -> key2));

        //取当前时间（精确到时分秒）
        Date nowDate = new Date();
        // Each entry scans all returned rows, so the cost grows with entries times rows; only rows
        // whose id equals the entry's code are examined.
        for (int i = 0; i < classifyNormalBizData.size(); i++) {
            DynamicObject bizData = classifyNormalBizData.get(i);
            String bizDataCode = bizData.getString("bizdatacode");

            for (int j = 0; j < result.size(); j++) {
                JSONObject jsonObject = result.getJSONObject(j);
                String returnedBizDataCode = (String) jsonObject.get("id");
                Object endTimeObj = jsonObject.get(KEY_COD_END_TIME);
                if (SWCStringUtils.equals(bizDataCode, returnedBizDataCode)) {
                    String periodNum = bizDataCodeAndPeriodNumMap.get(bizDataCode);
                    // break ends the scan for this entry at the first matching row. A row without
                    // a Date end time, or a code without a period number, leaves the entry
                    // unchecked.
                    if (!(endTimeObj instanceof Date) || SWCStringUtils.isEmpty(periodNum)) {
                        break;
                    }

                    Object startTimeObj = jsonObject.get(KEY_COD_START_TIME);
                    Date codEndTime = (Date) endTimeObj;
                    Map<String, Object> responseMap;
                    // Without a start time only the end is tested, and the message shows an empty
                    // start. For example, if now is after the end time, the entry gets an error
                    // with start text "".
                    if (startTimeObj == null) {
                        if (nowDate.after(codEndTime)) {
                            responseMap = setErrorMsgOfNotInTheWindowOfTime("", codEndTime, periodNum);
                            responses.put(bizDataCode, responseMap);
                        }
                    } else {
                        Date codStartTime = (Date) startTimeObj;
                        // Both bounds are checked. For example, a window from 09:00 to 18:00
                        // rejects a request at 08:00 as before the start and one at 20:00 as after
                        // the end; one at 12:00 passes and leaves the responses untouched.
                        if (nowDate.after(codEndTime) || nowDate.before(codStartTime)) {
                            responseMap = setErrorMsgOfNotInTheWindowOfTime(SWCDateTimeUtils.format(codStartTime),
                                    codEndTime, periodNum);
                            responses.put(bizDataCode, responseMap);
                        }
                    }

                }
            }
        }
    }

    /**
     * 设置给定的窗口时间的错误消息
     *
     * @param codStartTime 窗口开始时间
     * @param codEndTime   窗口结束时间
     * @param periodNum    薪资期间
     * @return 结果响应的map
     */
    private static Map<String, Object> setErrorMsgOfNotInTheWindowOfTime(String codStartTime, Date codEndTime,
                                                                         String periodNum) {
        // Fills {0} with the period number, {1} with the start text (already formatted, or empty),
        // and {2} with the formatted end time.
        String response = MessageFormat.format(
                ResManager.loadKDString("不在薪资期间{0}的时间窗口内{1}~{2}", "BizDataCODFilter_2",
                        "swc-hpdi-business", new Object[0]), periodNum, codStartTime,
                SWCDateTimeUtils.format(codEndTime));
        Map<String, Object> responseMap = new HashMap<>(4);
        responseMap.put("key_result_error_msg", response);
        // Marks window failures on this path with "TRANSALARY_NOT_IN_PERIOD", while query failures
        // and missing periods use "NOT_IN_PERIOD".
        responseMap.put("key_present_error_msg", PresentErrorEnum.TRANSALARY_NOT_IN_PERIOD.getCode());
        return responseMap;
    }

    /**
     * 设置调用支付节点时间异常的错误信息
     *
     * @param classifyNormalBizData 业务数据集
     * @param responses             结果响应的map
     */
    public static void setErrorMsgOfQueryPayNodeTimeException(List<DynamicObject> classifyNormalBizData, Map<String, Map<String, Object>> responses) {
        // Gives every entry in the group the query-exception message with put, replacing earlier
        // responses, because one failed call leaves the whole group unchecked.
        classifyNormalBizData.forEach(bizDataEntry -> {
            String bizDataCode = bizDataEntry.getString("bizdatacode");
            Map<String, Object> responseMap = new HashMap<>(4);
            responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfQueryPayNodeTimeException());
            responseMap.put("key_present_error_msg", PresentErrorEnum.NOT_IN_PERIOD.getCode());
            responses.put(bizDataCode, responseMap);
        });
    }
}
