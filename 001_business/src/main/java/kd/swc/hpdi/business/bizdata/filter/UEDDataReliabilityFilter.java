/*
 * Rejects expiry-date update entries in three cases: their original business data already has a
 * pending update recorded in queryMap, it appears on another unfinished bill, or the same original
 * code occurs earlier in this batch. doFilterCore runs validateSubmitWaitTransSalary and then
 * validateNotSubmit. Both key on the original code, which is originalbizdatacode or bizdatacode
 * when that is empty. Both write "key_result_error_msg" into responses under the entry's own code,
 * so the second check can replace a message from the first. The chain then continues to the next
 * filter.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 业务数据责任矩阵模块：提交更新失效日期可靠性
 */
public class UEDDataReliabilityFilter implements IBizDataFilter {


    /**
     * Business data status values treated as pending by the first check.
     */
    private final static String[] BIZ_DATA_STATUS_ARR = {"1","2","4"};
    /**
     * Bill statuses excluded by the bill query in the second check; a bill in any other status
     * counts as unfinished.
     */
    private final static String[] BILL_STATUS_ARR = new String[]{"C","E","F"};

    /**
     * Appends value to the list under mKey, creating the list on first use, so a key collects
     * every value in call order, repeats included.
     */
    private static void putValueToListValueMap(Map<String, List<String>> map,
                                               String value, String mKey){
        List<String> valueList = map.get(mKey);

        if(valueList == null){
            valueList = new ArrayList<>(10);
            map.put(mKey,valueList);
        }

        valueList.add(value);
    }

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        // A null queryMap skips both checks, but doFilter still delegates afterwards.
        if (queryMap == null) {
            return;
        }

        validateSubmitWaitTransSalary(queryMap, bizDataBillEntries, responses);
        validateNotSubmit(bizDataBillEntries, responses);
    }

    // 1：原始业务数据已经存在待提交到工资核算的业务数据
    private void validateSubmitWaitTransSalary(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        // {0} is filled with the comma-joined matching codes.
        String existsWaitMsg = ResManager.loadKDString("原业务数据已存在更新失效日期业务数据，业务数据识别号：{0}", "UEDDataReliabilityFilter_0", "swc-hpdi-business");

        List<String> waitTransSalaryBizCodes = getWaitTransSalaryBizCodes(queryMap);
        // With no pending records, no entry can fail this check.
        if (CollectionUtils.isEmpty(waitTransSalaryBizCodes)) {
            return;
        }

        for (int i = 0; i < bizDataBillEntries.size(); i++) {

            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            String originalBizDataCode = bizDataBillEntry.getString("originalbizdatacode");
            // An entry not derived from another record is matched by its own code.
            if (SWCStringUtils.isEmpty(originalBizDataCode)) {
                originalBizDataCode = bizDataCode;
            }
            //根据oBizDataCode，判断此次更新过程中，是否存在待提交到工资核算的数据
            List<String> matchedBizDataCodes = new ArrayList<>(10);
            // Every occurrence is added, so two pending records with code "X" produce the text
            // "X,X" in the message.
            for (String matchedBizDataCode : waitTransSalaryBizCodes) {
                // 相同则加入匹配列表
                if(SWCStringUtils.equals(originalBizDataCode, matchedBizDataCode)){
                    matchedBizDataCodes.add(matchedBizDataCode);
                }
            }
            if (!SWCListUtils.isEmpty(matchedBizDataCodes)) {
                Map<String, Object> responseMap = new HashMap<>(3);
                responseMap.put("key_result_error_msg", MessageFormat.format(existsWaitMsg,String.join(",", matchedBizDataCodes)));
                // put replaces any earlier response stored for this code.
                responses.put(bizDataCode, responseMap);
            }
        }
    }

    // 从queryMap中筛选符合状态与单据类型的业务数据识别号
    private List<String> getWaitTransSalaryBizCodes(Map<String, Object> queryMap) {

        Object bizDataObj = queryMap.get("bizDataDynamicArray");
        List<String> waitTransSalaryBizCodes = new ArrayList<>(10);
        // The value must be a DynamicObject[] when it is present, otherwise the cast fails.
        if (!SWCObjectUtils.isEmpty(bizDataObj) && !SWCArrayUtils.isEmpty((DynamicObject[])bizDataObj)){
            DynamicObject[] bizDataObjArr= (DynamicObject[])bizDataObj;
            // Codes are collected inside the predicate itself as the stream runs. A record
            // qualifies when its status is 1, 2 or 4 and its billtype is "2".
            Arrays.stream(bizDataObjArr).filter(bizData -> {
                // 过滤出符合的业务数据
                boolean isContains = Arrays.asList(BIZ_DATA_STATUS_ARR).contains(bizData.getString("bizdatastatus"))
                        && SWCStringUtils.equals(bizData.getString("billtype"),"2");
                // 放入list
                if (isContains){
                    waitTransSalaryBizCodes.add(bizData.getString("bizdatacode"));
                }
                return isContains;
            }).collect(Collectors.toList());
            return waitTransSalaryBizCodes;
        }

        return waitTransSalaryBizCodes;
    }

    private void validateNotSubmit(List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        String existsNotSubmitMsg = ResManager.loadKDString("原业务数据已存在更新失效日期的业务数据，单据编号：{0}。", "UEDDataReliabilityFilter_1", "swc-hpdi-business");
        String batchExistsMsg = ResManager.loadKDString("同批次下人员已存在更新该业务项目失效日期的业务数据。", "UEDDataReliabilityFilter_2", "swc-hpdi-business");

        List<String> bizDataCodes = new ArrayList(bizDataBillEntries.size());
        List<Long> bizDataEntIds = new ArrayList(bizDataBillEntries.size());

        // Builds two lists: the original codes to search for, and the current entries' ids, which
        // are excluded from the search so that entries do not match themselves.
        for (DynamicObject entry : bizDataBillEntries) {
            String obizDataCode = entry.getString("originalbizdatacode");
            if (SWCStringUtils.isEmpty(obizDataCode)) {
                obizDataCode = entry.getString("bizdatacode");
            }
            bizDataCodes.add(obizDataCode);
            bizDataEntIds.add(entry.getLong("id"));
        }
        // 查询其他单据分录中包含相同原始业务数据识别号的业务数据
        DynamicObject[] bizDataEntities = getBizDataEntity(bizDataCodes,bizDataEntIds);
        if (SWCObjectUtils.isEmpty(bizDataEntities)) {
            bizDataEntities = new DynamicObject[0];
        }

        //查询状态不属于C、E、F的单据信息
        List<Long> bizDataBillIds = new ArrayList(bizDataEntities.length);
        Arrays.asList(bizDataEntities).forEach(bizDataEntry -> bizDataBillIds.add(bizDataEntry.getLong("bizdatabillid")));
        // 查询单据
        DynamicObject[] bizDataBills = bizDataBillIds.isEmpty() ? null : getBizDataBill(bizDataBillIds);
        if (SWCObjectUtils.isEmpty(bizDataBills)) {
            bizDataBills = new DynamicObject[0];
        }
        // key单据id ,value 单据对象的map
        Map<Long, DynamicObject> billMap = Arrays.asList(bizDataBills).stream()
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));

        //key 原始业务数据识别号，value 包含该业务数据的其他单据编号
        Map<String,List<String>> oBizDataCodeHasNotSubmitMap = new HashMap(16);
        // 本批次已校验通过的原始业务数据识别号
        Set<String> oBizDataCodeBatch = new HashSet(16);

        // 先处理单据
        for (int j = 0; j < bizDataEntities.length; j++) {
            DynamicObject bizDataEntity = bizDataEntities[j];
            long bizDataBillId = bizDataEntity.getLong("bizdatabillid");
            String oBizDataCode = bizDataEntity.getString("bizdatacode");
            DynamicObject bizDataBill = billMap.get(bizDataBillId);
            // Entries whose bill is absent from billMap (status C, E or F, or not returned) add no
            // bill number.
            if (bizDataBill != null) {
                String billNo = bizDataBill.getString("billno");
                putValueToListValueMap(oBizDataCodeHasNotSubmitMap, billNo, oBizDataCode);
            }
        }
        // 逐条校验当前分录
        for (int i = 0; i < bizDataBillEntries.size(); i++) {

            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            String oBizDataCode = bizDataBillEntry.getString("originalbizdatacode");
            if (SWCStringUtils.isEmpty(oBizDataCode)) {
                oBizDataCode = bizDataCode;
            }
            if (oBizDataCodeBatch.contains(oBizDataCode)) {
                Map<String, Object> responseMap = new HashMap<>(3);
                responseMap.put("key_result_error_msg", batchExistsMsg);
                responses.put(bizDataCode, responseMap);
            } else {
                List<String> codeAndBillNo = oBizDataCodeHasNotSubmitMap.get(oBizDataCode);
                if (SWCListUtils.isEmpty(codeAndBillNo)) {
                    // 记录到当前批次
                    oBizDataCodeBatch.add(oBizDataCode);
                } else {
                    Map<String, Object> responseMap = new HashMap<>(3);
                    responseMap.put("key_result_error_msg", MessageFormat.format(existsNotSubmitMsg, String.join(",", codeAndBillNo)));
                    responses.put(bizDataCode, responseMap);
                }
            }
        }
    }

    /**根据单据id 查询单据*/
    private DynamicObject[] getBizDataBill(List<Long> bizDataBillIds) {
        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;

        // Only id and billno are loaded, which is all billMap needs.
        QFilter qFilter = new QFilter("billstatus", "not in", BILL_STATUS_ARR);
        qFilter.and("id", "in", bizDataBillIds);

        return bizDataBillHelper.query("id,billno", new QFilter[]{qFilter});
    }

    /**查询过滤的实体业务数据*/
    private DynamicObject[] getBizDataEntity(List<String> bizDataCodes,List<Long> bizDataEntIds) {
        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        // 根据业务数据，查询那些单据中包含这些业务数据
        QFilter qFilter = new QFilter("bizdatacode", "in", bizDataCodes);
        // Excluding the current entries by id keeps them out of the result.
        QFilter idFilter = new QFilter("id", "not in", bizDataEntIds);

        return bizDataBillHelper.query("id,bizdatabillid,bizdatacode", new QFilter[]{qFilter,idFilter});
    }


}
