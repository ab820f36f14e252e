/*
 * Checks each imported business data entry's detail items against existing business data for the
 * same employee work-experience id and business item, then hands control to the next filter. An
 * error is added for a data identifier only if the shared responses map has none for it yet. Items
 * are first looked up in the item group; when none are found the check ends. Existing data is
 * gathered in two sets, both keyed by the employee id string joined to the item id string:
 * unsubmitted entries whose bills pass a status and type filter, and submitted data from a helper.
 * Each detail is then routed by its item's cycle and multiple-input flags to one of three
 * validators: a batch-count and same-period check for single-input items, a maximum-count check
 * for multiple-input items, and a date-order check against the latest existing record for cycle
 * items.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.BizDataRelationHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * 业务项是否可以重复提报（是否支持多次提报） 过滤器
 *
 */

public class BizItemRepeatFilter implements IBizDataFilter
{
    private static Log logger= LogFactory.getLog(BizItemRepeatFilter.class);
    /**
     * 单据不处理的状态
     */
    private static final String[] EXCLUDE_BILL_STATUS_ARR =
            new String[] { "C", "E", "F" };
    /**
     * 数据或者明细不处理的状态
     */
    private static final String[] EXCLUDE_BIZ_DATA_STATUS_ARR =
            new String[] { "5", "6", "7" };
    @Override
    public void doFilter(Map<String, Object> queryMap,
                         List<DynamicObject> bizDataBillEntries,
                         IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses)
    {
        // Runs this check first so its errors are in responses before the given filter runs with
        // the unchanged arguments.
        doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses)
    {
        //step_1：获取项目组中的所有业务项
        logger.info("BizItemRepeatFilter_step_1");
        // Items found here supply the cycle, multiple-input and maximum-count settings read below;
        // an empty map means no entry item belongs to the group, so nothing is validated.
        Map<Long, DynamicObject> bizItemObjFromItemGroupMap = BizDataHelper.getBizItemFormBizItemGroup(queryMap, bizDataBillEntries);
        if (bizItemObjFromItemGroupMap.isEmpty())
        {//如果没有对应在项目组中的业务项条目，终止执行
            return;
        }

        //step_2：获取excel条目中的人员关系和业务项信息
        DynamicObject bizDataBill = BizDataBillEntryHelper.getBizDataBillById(bizDataBillEntries.get(0).getLong("bizdatabillid"));
        // Both sets are filled by the helper from the batch and bound the two database lookups
        // that follow.
        Set<Long> empRelIds = new HashSet<>(16);
        Set<Long> itemIds = new HashSet<>(16);
        BizDataRelationHelper.getEmpRelsAndItems(bizDataBillEntries, empRelIds, itemIds);

        //step_3：获取excel条目中，全部bizDataCodes
        Set<String> bizDataCodes =
                bizDataBillEntries.stream().map(dy -> dy.getString("bizdatacode")).collect(Collectors.toSet());

        //step_4：获取数据库中未提交的业务数据
        Map<String, Object> unSubmitBizDataResult = getUnSubmitBizData(empRelIds, itemIds);
        // Unchecked casts: getUnSubmitBizData stores the values under these exact keys, so
        // renaming a key there breaks the lookup here.
        Map<String, List<DynamicObject>> unSubmitBizDataMap = (Map)unSubmitBizDataResult.get("unSubmitBizDataMap");
        Map<Long, DynamicObject> unSubmitBizDataBillMap = (Map)unSubmitBizDataResult.get("unSubmitBizDataBillMap");

        //step_5：获取数据库中已提交的业务数据
        Map<String, List<DynamicObject>> submitBizDataMap = BizDataRelationHelper.getSubmitBizData(empRelIds, itemIds, bizDataCodes);

        //step_6：逐条检查是否符合校验条件
        Map<String, Integer> itemBatchNumMap = new HashMap<>(16);//同一excel批次，同一人员，同一业务项的个数（同一人员指的是empPosId相同）
        // The per-key counter is cumulative in batch order: for the same person and item listed
        // three times, the details see itemNum 1, 2 and 3, so only the second and later
        // occurrences go past a limit of one.
        for (int i = 0; i < bizDataBillEntries.size(); i++)
        {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");//数据识别号
            DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");
            String empPosId = bizDataBillEntry.getString("empposorgrel.id");//人员工作经历id
            for (DynamicObject bizItem : details)
            {
                String bizitemId = bizItem.getString("bizitem.id");
                // The key is the two id strings joined with no separator, the same form used for
                // the keys of both existing-data maps.
                String key = empPosId + bizitemId;
                Integer itemNum = itemBatchNumMap.get(key);
                if (itemNum == null)
                {
                    itemNum = 1;
                } else
                {
                    itemNum++;
                }
                itemBatchNumMap.put(key, itemNum);

                // The cycle, multiple-input and maximum-count settings come from the item-group
                // copy of the item, looked up by its numeric id.
                DynamicObject bizItemObjFromItemGroup = bizItemObjFromItemGroupMap.get(bizItem.getLong("bizitem.id"));
                boolean isCycle = bizItemObjFromItemGroup.getBoolean("bizitem.cycle");
                boolean isMultiInput = bizItemObjFromItemGroup.getBoolean("bizitem.multipleinput");
                List<DynamicObject> unSubmitItems = unSubmitBizDataMap.get(key);//同人员，同业务项
                List<DynamicObject> submitItems = submitBizDataMap.get(key);//同人员，同业务项

                // A fresh map per detail; the flag tests below select exactly one validator, since
                // cycle items skip both non-cycle branches.
                Map<String, Object> responseMap = new HashMap<>(4);
                if (!isCycle && !isMultiInput)
                {//不循环，不可多次提报
                    validateNotCycleNotMultiInput(responseMap, bizDataBill, unSubmitItems, submitItems, unSubmitBizDataBillMap, itemNum);
                }

                if (!isCycle && isMultiInput)
                {//不循环，可多次提报
                    validateNotCycleMultiInput(responseMap, bizDataBill, unSubmitItems, submitItems, unSubmitBizDataBillMap,
                            bizItemObjFromItemGroup, itemNum);
                }

                if (isCycle)
                {//循环
                    validateCycle(bizItem, responseMap, unSubmitItems, submitItems);
                }

                // putIfAbsent keeps the first error recorded for a data identifier, whether from
                // an earlier filter or an earlier detail of the same entry, and drops later ones.
                if (!responseMap.isEmpty())
                {
                    responses.putIfAbsent(bizDataCode, responseMap);
                }
            }
        }
    }

    /**
     * 循环项的推送校验。
     * 既不能在数据库中最新的已存在业务数据前，也不能中间插入。（【人员属性】相同）
     *
     * @param bizItem
     *         字段包括但不限于：bizitem，effectivedate，expirydate
     * @param responseMap
     *         响应信息记录map
     * @param unSubmitItems
     *         同人员，同业务项
     * @param submitItems
     *         同人员，同业务项
     */
    private void validateCycle(DynamicObject bizItem,
                               Map<String, Object> responseMap,
                               List<DynamicObject> unSubmitItems,
                               List<DynamicObject> submitItems)
    {
        String bizDataBillErrorMsg = ResManager.loadKDString("循环项数据不能在最新的已存在业务数据前或中间插入（【人员属性】相同），业务数据识别号{0}","BizItemRepeatFilter_3","swc-hpdi-business",new Object[0]);
        // The latest existing record, unsubmitted or submitted; an empty map means there is
        // nothing to compare against, so the item passes.
        Map<String, Object> newItemMap = getNewItem(bizItem, unSubmitItems, submitItems);
        if(newItemMap== null || newItemMap.isEmpty()){
            return;
        }

        // The imported detail's own dates are compared, not any date on the entry.
        Date excelEffectDate = bizItem.getDate("effectivedate");
        Date excelExpiryDate = bizItem.getDate("expirydate");
        Date newEffectDate = (Date)newItemMap.get("effectivedate");
        Date newExpiryDate = (Date)newItemMap.get("expirydate");
        // First rule: the imported start must fall strictly after the latest start; an equal start
        // is rejected too.
        if (excelEffectDate.compareTo(newEffectDate) <= 0)
        {//excel的生效日期早于（或等于）新的生效日期，则不允许提报
            responseMap.put("key_result_error_msg", MessageFormat.format(bizDataBillErrorMsg,newItemMap.get("bizdatacode")));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
        }
        // Second rule: a later start is still rejected when the imported range ends inside the
        // latest one, for example when the latest range is open-ended and the imported expiry is
        // set, or when both expiries are set and the imported one is earlier; an imported range
        // without expiry, or one ending on or after the latest expiry, passes.
        if(excelEffectDate.compareTo(newEffectDate) > 0 && (newExpiryDate== null && excelExpiryDate!= null || newExpiryDate!= null && excelExpiryDate!= null && excelExpiryDate.before(newExpiryDate)))
        {
            logger.info("excelEffectDate_after_transSalaryDate_and_contain");
            responseMap.put("key_result_error_msg", MessageFormat.format(bizDataBillErrorMsg,newItemMap.get("bizdatacode")));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            return;
        }
    }

    /**
     * 获取未提交或已提交业务数据中的最新业务项
     * @param bizItem
     *         业务项信息
     * @param unSubmitItems
     *         来自未提交业务数据的同人员，同业务项信息
     * @param submitItems
     *         来自已提交业务数据的同人员，同业务项信息
     */
    private Map<String, Object> getNewItem(DynamicObject bizItem,
                                  List<DynamicObject> unSubmitItems,
                                  List<DynamicObject> submitItems)
    {
        Map<String, Object> newItemMap = new HashMap<>(4);
        DynamicObject unSubmitNewItem = null;
        DynamicObject submitNewItem = null;
        // Only the first element of each list is read; the unsubmitted lists follow the query's
        // descending effective-date order, so their first element is the entry that query ranked
        // latest.
        if (unSubmitItems != null && unSubmitItems.size()>=1)
        {
            unSubmitNewItem = unSubmitItems.get(0);
        }
        if (submitItems != null && submitItems.size()>=1)
        {
            submitNewItem = submitItems.get(0);
        }

        if (unSubmitNewItem!=null && submitNewItem==null)
        {//情况1：只有未提交，没有已提交
            getEffectiveDateForUnSubmit(newItemMap,unSubmitNewItem,bizItem);
        }
        if (unSubmitNewItem==null && submitNewItem!=null)
        {//情况2：只有已提交，没有未提交
            getEffectiveDateForSubmit(newItemMap,submitNewItem);
        }
        // When both exist, the unsubmitted record wins only if its detail for this item starts
        // strictly later than the submitted record; on a tie, or when that entry has no detail for
        // the item, the submitted record is used.
        if (unSubmitNewItem!=null && submitNewItem!=null)
        {//情况3：既有未提交，也有已提交
            DynamicObject bizDataEntItem = getBizDataEntItem(unSubmitNewItem, bizItem.getLong("bizitem.id"));
            if(bizDataEntItem!=null && bizDataEntItem.getDate("effectivedate").compareTo(submitNewItem.getDate("effectivedate")) > 0){
                getEffectiveDateForUnSubmit(newItemMap,unSubmitNewItem,bizItem);
            }else{
                getEffectiveDateForSubmit(newItemMap,submitNewItem);
            }
        }
        // Empty when neither list has an element, or when only unsubmitted data exists and its
        // first entry lacks a detail for this item.
        return newItemMap;
    }

    //获取从已提交单据获取生效日期
    private void getEffectiveDateForSubmit(Map<String, Object> newItemMap,DynamicObject submitNewItem){
        // Submitted records carry their dates directly, whereas unsubmitted entries keep them on
        // the matching detail.
        newItemMap.put("bizdatacode",submitNewItem.get("bizdatacode"));
        newItemMap.put("effectivedate",submitNewItem.get("effectivedate"));
        newItemMap.put("expirydate",submitNewItem.get("expirydate"));
    }

    //获取从未提交单据获取生效日期
    private void getEffectiveDateForUnSubmit(Map<String, Object> newItemMap,DynamicObject unSubmitNewItem,DynamicObject bizItem){
        // Leaves the map untouched when the entry has no detail for this item, which validateCycle
        // treats as nothing to compare.
        DynamicObject bizDataEntItem = getBizDataEntItem(unSubmitNewItem,bizItem.getLong("bizitem.id"));
        if(bizDataEntItem!=null){
            newItemMap.put("bizdatacode",unSubmitNewItem.get("bizdatacode"));
            newItemMap.put("effectivedate",bizDataEntItem.get("effectivedate"));
            newItemMap.put("expirydate",bizDataEntItem.get("expirydate"));
        }
    }

    /**
     * 从业务数据中，获取指定bizItemId对应的明细条目
     * @param bizDataEnt
     * @param bizItemId
     * @return 业务数据查询出来的明细条目
     */
    private DynamicObject getBizDataEntItem(DynamicObject bizDataEnt, Long bizItemId){
        // Linear scan that returns the first detail whose item id equals the given one, or null
        // when none matches; compareTo compares the values rather than Long identity.
        DynamicObjectCollection bizDataDetails = bizDataEnt.getDynamicObjectCollection("entryentity");
        for (DynamicObject bizDataDetail : bizDataDetails)
        {
            Long bizItemIdTmp = bizDataDetail.getLong("bizitem.id");
            if (bizItemIdTmp.compareTo(bizItemId) == 0)
            {//找到bizitem对应的明细内容
                return bizDataDetail;
            }
        }
        return null;
    }

    /**
     * 不循环且允许多次提报的业务项。已存在的（【人员属性】相同且【生效日期对应薪资期间】有重叠）次数与同批次次数之和不能超过【最大提报次数】。
     *
     */
    private void validateNotCycleMultiInput(Map<String, Object> responseMap,
                                                   DynamicObject bizDataBill,
                                                   List<DynamicObject> unSubmitItems,
                                                   List<DynamicObject> submitItems,
                                                   Map<Long, DynamicObject> unSubmitBizDataBillMap,
                                            DynamicObject bizItemObj,
                                                   Integer itemNum)
    {
        String bizDataErrorMsgBatch = ResManager.loadKDString("项目数据同批次下（【人员属性】相同且【生效日期对应薪资期间】有重叠）已超过最大提报次数{0}","BizItemRepeatFilter_6","swc-hpdi-business",new Object[0]);
        String bizDataErrorMsg = ResManager.loadKDString("项目数据已存在（【人员属性】相同且【生效日期对应薪资期间】有重叠）且超过提报次数{0}，业务数据识别号：{1}","BizItemRepeatFilter_1","swc-hpdi-business",new Object[0]);
        // The period of the importing bill is used for every entry of the batch, not a period
        // derived from each detail.
        Long billCalperiod = bizDataBill.getLong("calperiod.id");//当前单据的薪资期间id
        int fieldSize = bizItemObj.getInt("bizitem.maxinputtime");//业务项的最大提报次数
        // A set, so a data identifier found in both unsubmitted and submitted data, or found
        // several times, counts once.
        Set<String> bizDataCodes = new HashSet<>(16);
        findSamePeriodUnSubmitItemData(unSubmitItems, unSubmitBizDataBillMap, billCalperiod, bizDataCodes);
        findSamePeriodSubmitItemData(submitItems, billCalperiod, bizDataCodes);
        int existsNum = bizDataCodes.size();//已经存在的次数
        // Example: with maximum 2, one existing same-period code and itemNum 2, 1 + 2 = 3 > 2, so
        // the existing-data message lists that code; with no existing code only the batch message
        // applies, e.g. the third batch occurrence under maximum 2.
        if (existsNum + itemNum > fieldSize)
        {
            if (existsNum>=1) {
                responseMap.put("key_result_error_msg", MessageFormat.format(bizDataErrorMsg,fieldSize,getStrs(bizDataCodes)));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OUT_INPUT_TIME.getCode());
            }else{
                responseMap.put("key_result_error_msg", MessageFormat.format(bizDataErrorMsgBatch,fieldSize));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OUT_INPUT_TIME.getCode());
            }
        }
    }

    //从已提交数据中获取相同生效日期所在薪资期间的条目，放入bizDataCodes
    private void findSamePeriodSubmitItemData(List<DynamicObject> submitItems, Long billCalperiod, Set<String> bizDataCodes)
    {
        if (submitItems == null)//submitItems临界值判断
        {
            return;
        }
        for (DynamicObject submitItem : submitItems)
        {
            Long calperiod = submitItem.getLong("calperiod.id");//生效日期对应的薪资期间
            // Submitted records hold their own period, while unsubmitted entries take theirs from
            // their bill below.
            if (billCalperiod.compareTo(calperiod) == 0)
            {//当前单据的薪资期间与submitItem生效日期所在的薪资期间重叠
                bizDataCodes.add(submitItem.getString("bizdatacode"));
            }
        }
    }

    //从未提交数据中获取相同生效日期所在薪资期间的条目，放入bizDataCodes
    private void findSamePeriodUnSubmitItemData(List<DynamicObject> unSubmitItems,
                                                Map<Long, DynamicObject> unSubmitBizDataBillMap,
                                                Long billCalperiod,
                                                Set<String> bizDataCodes)
    {
        if (unSubmitItems == null)//unSubmitItems临界值判断
        {
            return;
        }
        for (DynamicObject unSubmitItem : unSubmitItems)
        {
            // Entries whose bill is not in the map are skipped, so only bills that passed the
            // status and type filter count.
            DynamicObject billDy = unSubmitBizDataBillMap.get(unSubmitItem.getLong("bizdatabillid"));
            if (billDy == null)
            {
                continue;
            }
            Long calperiod = billDy.getLong("calperiod.id");//生效日期对应的薪资期间
            if (billCalperiod.compareTo(calperiod) == 0)
            {//当前单据的薪资期间与unSubmitItem生效日期所在的薪资期间重叠
                bizDataCodes.add(unSubmitItem.getString("bizdatacode"));
            }
        }
    }

    /**
     * 不循环且不允许多次提报的业务项。同批次下重复，或已存在（【人员属性】相同且【生效日期对应薪资期间】有重叠）的数据时，不允许提报
     *
     */
    private void validateNotCycleNotMultiInput(Map<String, Object> responseMap,
                                               DynamicObject bizDataBill,
                                               List<DynamicObject> unSubmitItems,
                                               List<DynamicObject> submitItems,
                                               Map<Long, DynamicObject> unSubmitBizDataBillMap,
                                               Integer itemNum)
    {
        String bizDataErrorMsgOneBatch = ResManager.loadKDString("项目数据同批次下已存在（【人员属性】相同且【生效日期对应薪资期间】有重叠）且不支持多次提报","BizItemRepeatFilter_5","swc-hpdi-business",new Object[0]);
        // The batch check runs first and returns early, so a repeated occurrence is reported as a
        // batch duplicate without consulting stored data; only the first occurrence (itemNum 1)
        // reaches the period check.
        if (itemNum>=2)
        {//excel中同批次多次提报，但是一个人，一个业务项
            responseMap.put("key_result_error_msg",bizDataErrorMsgOneBatch);
            responseMap.put("key_present_error_msg",PresentErrorEnum.OUT_INPUT_TIME.getCode());
            return;
        }

        String bizDataErrorMsg = ResManager.loadKDString("项目数据已存在（【人员属性】相同且【生效日期对应薪资期间】有重叠）且不支持多次提报，业务数据识别号：{0}","BizItemRepeatFilter_7","swc-hpdi-business",new Object[0]);

        Long billCalperiod = bizDataBill.getLong("calperiod.id");//当前单据的薪资期间id
        Set<String> bizDataCodes = new HashSet<>(16);
        findSamePeriodUnSubmitItemData(unSubmitItems, unSubmitBizDataBillMap, billCalperiod, bizDataCodes);
        findSamePeriodSubmitItemData(submitItems, billCalperiod, bizDataCodes);

        // Any same-period record, unsubmitted or submitted, blocks a single-input item and is
        // listed in the message.
        if (bizDataCodes.size() >= 1)
        {
            responseMap.put("key_result_error_msg", MessageFormat.format(bizDataErrorMsg,getStrs(bizDataCodes)));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OUT_INPUT_TIME.getCode());
        }
    }

    /**
     * 获取未提交业务数据
     *
     * @param empRelIds
     *         人员工作经历id集合
     * @param itemIds
     *         业务项id集合
     * @return 包含未提交业务数据map（unSubmitBizDataMap）和未提交单据map（unSubmitBizDataBillMap）的结果
     */
    private Map<String,Object> getUnSubmitBizData(Set<Long> empRelIds, Set<Long> itemIds)
    {
        //相关的业务数据条目
        DynamicObject[] bizDataEnts = getBizDataEnts(empRelIds, itemIds);
        //查询符合条件的单据
        DynamicObject[] bizDataBillsFromDB = getUnSubmitBizDataBills(bizDataEnts);

        // Bills indexed by id for period lookup; the merge function keeps the first bill when an
        // id repeats, where toMap without it would throw.
        Map<Long, DynamicObject> unSubmitBizDataBillMap = Arrays.asList(bizDataBillsFromDB)
                .stream()
                .collect(Collectors.toMap(bu -> bu.getLong("id"), bu -> bu, (k1, k2) -> k1));

        // Ids of the bills that passed the status and type filter; entries of other bills are
        // dropped in the loop below.
        List<Long> unSubmitbillIds = Arrays.asList(bizDataBillsFromDB).stream().map(field -> field.getLong("id")).collect(Collectors.toList());
        Map<String, List<DynamicObject>> unSubmitBizDataMap = new HashMap<>(16);
        // Iterating in query order keeps each key's list in descending effective-date order, which
        // getNewItem relies on when it takes the first element.
        for (DynamicObject bizDataEnt : bizDataEnts)
        {
            //判断单据是否需要排除掉
            if (!unSubmitbillIds.contains(bizDataEnt.getLong("bizdatabillid")))
            {
                continue;
            }
            String empPosId = bizDataEnt.getString("empposorgrel.id");//人员工作经历id
            DynamicObjectCollection bizDataDetails = bizDataEnt.getDynamicObjectCollection("entryentity");
            for (DynamicObject bizDataDetail : bizDataDetails)
            {
                String bizitemId = bizDataDetail.getString("bizitem.id");
                String empItemKey = empPosId + bizitemId;
                // An entry with several details for the same item is added to that key's list once
                // per such detail.
                putValueToListValueMap(unSubmitBizDataMap, bizDataEnt, empItemKey);
            }
        }


        Map<String,Object> unSubmitBizDataResult = new HashMap<>(2);
        // Both maps are returned under fixed keys that doFilterCore reads back by the same names.
        unSubmitBizDataResult.put("unSubmitBizDataMap",unSubmitBizDataMap);
        unSubmitBizDataResult.put("unSubmitBizDataBillMap",unSubmitBizDataBillMap);
        return unSubmitBizDataResult;
    }

    /**
     * 把数值加入map中的valueList
     * @param map
     * @param value
     * @param mKey
     */
    private void putValueToListValueMap(Map<String, List<DynamicObject>> map,
                                        DynamicObject value,
                                        String mKey){
        // Creates the list on first use of a key, so every stored list holds at least one element.
        List<DynamicObject> valueList = map.get(mKey);
        if(valueList == null){
            valueList = new ArrayList<>(10);
            map.put(mKey,valueList);
        }
        valueList.add(value);
    }

    /**
     * 根据条目集合，获取符合条件的单据
     * @param bizDataEnts 条目集合
     * @return 符合条件的单据
     */
    private DynamicObject[] getUnSubmitBizDataBills(DynamicObject[] bizDataEnts){
        // Bill ids are deduplicated through a set before forming the id condition.
        Set<Long> billIds = Arrays.asList(bizDataEnts).stream().map(field -> field.getLong("bizdatabillid")).collect(Collectors.toSet());
        List<QFilter> qFilters = new ArrayList<>(3);
        // Keeps only bills whose status is not C, E or F and whose bill type is 1, limited to the
        // bills of the given entries.
        qFilters.add(new QFilter("billstatus", "!=", "F"));
        qFilters.add(new QFilter("billstatus", "not in", EXCLUDE_BILL_STATUS_ARR));
        qFilters.add(new QFilter("billtype", "=", "1"));
        qFilters.add(new QFilter("id", "in", billIds));
        // Only the bill number, period and listed entry fields are loaded; the period is what the
        // same-period checks read from these bills.
        DynamicObject[] bizDataBillsFromDB = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("billno,calperiod,"
                + "entryentity.bizitem,"
                + "entryentity.effectivedate,"
                + "entryentity.expirydate,"
                + "entryentity.empposorgrel,"
                + "entryentity.bizdatacode",qFilters.toArray(new QFilter[qFilters.size()]));
        return bizDataBillsFromDB;
    }

    /**
     * 获取相关人员和业务项的业务数据条目
     * @param empRelIds 人员工作经历
     * @param itemIds 业务项
     * @return 符合条件的条目
     */
    private DynamicObject[] getBizDataEnts(Set<Long> empRelIds, Set<Long> itemIds){
        // Entries are selected by the batch's work-experience ids and by the business items on
        // their details.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("empposorgrel", "in", empRelIds));
        qFilters.add(new QFilter("entryentity.bizitem", "in", itemIds));
        // Sorted by detail effective date descending, the order getNewItem depends on.
        return HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
                SWCHisBaseDataHelper.getSelectProperties("hpdi_bizdatabillent"),
                qFilters.toArray(new QFilter[qFilters.size()]), "entryentity.effectivedate desc");
    }

    /**
     * Joins the codes with commas and strips the trailing one, e.g. a set of A and B gives A,B in
     * the set's iteration order; an empty set would make substring throw, so callers pass it only
     * after checking it is non-empty.
     */
    public String getStrs(Set<String> strs){
        StringBuilder sb = new StringBuilder();
        for(String str:strs){
            sb.append(str);
            sb.append(',');
        }
        return sb.substring(0,sb.length()-1);
    }

}
