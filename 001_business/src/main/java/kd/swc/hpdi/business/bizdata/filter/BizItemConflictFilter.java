/*
 * Before pushed business data is saved, links each bill entry to earlier submitted data with the
 * same person and business item, skipping items whose cycle flag is false. doFilterCore stops
 * early when no item group entries or no dimension rule is found. Otherwise match rule "2" keys
 * the lookup by person, payroll group and item, and any other rule keys it by employment relation
 * and item. The chosen method fills a list of codes and a list of new relation objects; relations
 * for those codes are deleted before the new ones are saved, and then the arguments go on to the
 * given filter.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.BizDataRelationHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 重复推送校验（业务验证有关联关系但本系统校验无法校验的数据，需要设置已失效）
 */
public class BizItemConflictFilter implements IBizDataFilter {

    private static Log logger = LogFactory.getLog(BizItemConflictFilter.class);

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String,Map<String,Object>> responses) {
        //执行业务处理
        doFilterCore(queryMap, bizDataBillEntries);
        // Runs after the relation changes are written, so the next filter sees them already
        // stored; an exception in doFilterCore stops the chain before this call.
        filter.doFilter(queryMap, bizDataBillEntries, filter,responses);
    }

    /**
     * The two result lists are filled only by the deal methods, and relations for every queued
     * code are deleted before the new relations are saved.
     */
    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries) {
        logger.info("repeatFilte_step_1");
        // 读取业务项对应的周期计薪标记
        Map<Long, DynamicObject> bizItemObjFromItemGroupMap = BizDataHelper.getBizItemFormBizItemGroup(queryMap, bizDataBillEntries);
        // 如果周期计薪标记都为false则说明不需要进行重复校验处理，直接返回
        if (bizItemObjFromItemGroupMap.isEmpty()) {
            return;
        }

        // The dimension rule is looked up from the item group that queryMap holds under
        // bizitemgroup.
        DynamicObject bizDataObjRule = BizDataBillEntryHelper.getBizDataObjRuleByItemGroup((DynamicObject) queryMap.get("bizitemgroup"));
        // 非空校验，如果没有取到匹配的薪酬数据维度规则则不需要进行重推处理
        if (SWCObjectUtils.isEmpty(bizDataObjRule)){
            return;
        }
        String matchRule = bizDataObjRule.getString("matchrule");
        // 定义待删数据的业务数据简单对象
        List<String> waitDelRelCodes = new ArrayList<>(10);
        // 定义待保存的的数据
        List<DynamicObject> waitSaveRels = new ArrayList<>(10);
        // Only the exact string "2" selects the dimension path; a null or any other rule value
        // falls back to the employee path.
        if ("2".equals(matchRule)) {
            // 针对薪酬数据维度为组合项目的处理，按人员+算薪维度+业务项，则一个人有且只有一份使用中的数据
            dealRelationDataByDim(waitDelRelCodes, waitSaveRels, queryMap, bizDataBillEntries, bizItemObjFromItemGroupMap);
        } else {
            // 针对薪酬数据维度不是组合项目的的处理，按人员+业务项，则一个人有且只有一份使用中的数据
            dealRelationDataByEmp(waitDelRelCodes, waitSaveRels, queryMap, bizDataBillEntries, bizItemObjFromItemGroupMap);
        }
        // 删除待删业务数据编码对应的关联数据
        HPDIDataServiceHelper.HPDI_BIZDATARELATION_HELPER.deleteByFilter(new QFilter[] {new QFilter("bizdatacode", "in", waitDelRelCodes)});
        // 保存关联数据
        HPDIDataServiceHelper.HPDI_BIZDATARELATION_HELPER.save(waitSaveRels.stream().toArray(DynamicObject[]::new));

    }

    /**
     * 按人员+业务项维度获取日志信息，一个人+业务项只允许下发一个有效的做，后次下发作废前者
     */
    private void dealRelationDataByEmp(List<String> waitDelRelCodes, List<DynamicObject> waitSaveRels, Map<String, Object> queryMap,
                                       List<DynamicObject> bizDataBillEntries, Map<Long, DynamicObject> bizItemObjFromItemGroupMap) {
        // Filled by getEmpRelsAndItems from the entries and used only as the query scope for
        // getSubmitBizData.
        Set<Long> empRelIds = new HashSet<>(16);
        Set<Long> itemIds = new HashSet<>(16);
        // 当前人员任职id及业务项id集合
        BizDataRelationHelper.getEmpRelsAndItems(bizDataBillEntries, empRelIds, itemIds);
        // 当前业务数据code集合
        Set<String> bizDataCodes = bizDataBillEntries.stream().map(dy -> dy.getString("bizdatacode")).collect(Collectors.toSet());
        // 获取推送成功或已下发数据，将待删除数据从取出来并放入集合：getSubmitBizData
        Map<String, List<DynamicObject>> submitBizDataMap = BizDataRelationHelper.getSubmitBizData(empRelIds, itemIds, bizDataCodes);

        // Every entry's code is queued for deletion before any item checks, so its existing
        // relations are cleared even when no new relation is built for it.
        for (int i = 0; i < bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            // 将单据中的业务数据编码添加至待删除的code中
            waitDelRelCodes.add(bizDataCode);
            // 人员任职id
            String empPosId = bizDataBillEntry.getString("empposorgrel.id");
            // 从业务数据中获取分录实体
            DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");

            for (DynamicObject bizItem : details) {
                String bizitemId = bizItem.getString("bizitem.id");
                // 获取业务项对应的周期计薪标记，如果周期计薪标记为否，则不处理
                DynamicObject bizItemObjFromItemGroup = bizItemObjFromItemGroupMap.get(bizItem.getLong("bizitem.id"));
                // Each detail's item id is expected to be a key of the map built in doFilterCore;
                // a false cycle flag leaves the item without a new relation.
                boolean isCycle = bizItemObjFromItemGroup.getBoolean("bizitem.cycle");
                if (!isCycle) {
                    continue;
                }
                // 根据规则校验数据，验证是否有重复的数据，如果有取出对应业务项的最新的联系数据
                // 人员任职id+业务项
                String key = empPosId + bizitemId;
                // The key joins the two ids as strings with no separator, e.g. employment relation
                // 100 and item 200 give "100200", so the lookup depends on the submitted-data map
                // using the same concatenation.
                List<DynamicObject> submitItems = submitBizDataMap.get(key);
                if (submitItems == null || submitItems.size() == 0) {
                    continue;
                }
                // 找到对应的重复数据，取出对应的最新的关联数据
                DynamicObject transformSalaryData = submitItems.get(0);
                // An empty first element counts as no match; later elements of the list are not
                // examined.
                if (SWCObjectUtils.isEmpty(transformSalaryData)) {
                    continue;
                }
                // Built from the query map, the earlier submitted data and the current entry; one
                // relation can be added per matching cycle item.
                DynamicObject relationDy = BizDataRelationHelper.setRelationShip(queryMap, transformSalaryData, bizDataBillEntry);
                // 返回的关联数据不为空时才保存
                if (relationDy != null) {
                    waitSaveRels.add(relationDy);
                }
            }
        }
    }

    /**
     * 按人员+算薪维度+业务项维度获取日志信息，一个人+维度+业务项只允许下发一个有效的稀疏，后次下发作废前者
     */
    private void dealRelationDataByDim(List<String> waitDelRelCodes, List<DynamicObject> waitSaveRels, Map<String, Object> queryMap,
                                       List<DynamicObject> bizDataBillEntries, Map<Long, DynamicObject> bizItemObjFromItemGroupMap) {
        //查询参数
        Set<Long> personIds = new HashSet<>(16);
        Set<Long> payrollGrpIds = new HashSet<>(16);
        Set<Long> bizItemIds = new HashSet<>(16);
        Set<String> bizDataCodes = new HashSet<>(bizDataBillEntries.size());
        //获取日志单据参数
        getEntryInfo(bizDataBillEntries, personIds, payrollGrpIds, bizItemIds, bizDataCodes);
        // When no entry has a payroll group dimension, nothing is queried: every code is still
        // queued, so old relations are deleted, and no new relations are added.
        if (CollectionUtils.isEmpty(payrollGrpIds)) {
            waitDelRelCodes.addAll(bizDataCodes);
            return;
        }
        // 获取推送成功或已下发数据，将待删除数据从取出来并放入集合：getSubmitBizDataByDim
        Map<String, List<DynamicObject>> submitBizDataMap = BizDataRelationHelper.getSubmitBizDataByDim(personIds, payrollGrpIds, bizItemIds, bizDataCodes);
        for (DynamicObject bizDataBillEntry : bizDataBillEntries) {
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            // 将单据中的业务数据编码添加至待删除的code中
            waitDelRelCodes.add(bizDataCode);
            // An entry without a dimension keeps its code in the delete list but gets no new
            // relations.
            DynamicObject bizDataDim = bizDataBillEntry.getDynamicObject("bizdatadim");
            if (SWCObjectUtils.isEmpty(bizDataDim)) {
                continue;
            }
            String payrollGrpId = bizDataDim.getString("payrollgroup.id");
            // Person and payroll group ids are read as strings to build the key, while
            // getEntryInfo collected them as longs for the query.
            String personId = bizDataBillEntry.getString("empposorgrel.person.id");

            // 从业务数据中获取分录实体
            DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");

            for (DynamicObject bizItem : details) {
                String bizitemId = bizItem.getString("bizitem.id");
                // 获取业务项对应的周期计薪标记，如果周期计薪标记为否，则不处理
                DynamicObject bizItemObjFromItemGroup = bizItemObjFromItemGroupMap.get(bizItem.getLong("bizitem.id"));
                boolean isCycle = bizItemObjFromItemGroup.getBoolean("bizitem.cycle");
                if (!isCycle) {
                    continue;
                }
                // 根据规则校验数据，验证是否有重复的数据，如果有取出对应业务项的最新的联系数据
                // 人员id+薪酬数据维度+业务项
                String key = personId + payrollGrpId + bizitemId;
                // Key order is person, payroll group, item with no separators, e.g. ids 1, 2 and 3
                // give "123".
                List<DynamicObject> submitItems = submitBizDataMap.get(key);
                if (submitItems == null || submitItems.size() == 0) {
                    continue;
                }
                // 找到对应的重复数据，取出对应的最新的关联数据
                DynamicObject transformSalaryData = submitItems.get(0);
                if (SWCObjectUtils.isEmpty(transformSalaryData)) {
                    continue;
                }
                DynamicObject relationDy = BizDataRelationHelper.setRelationShip(queryMap, transformSalaryData, bizDataBillEntry);
                // 返回的关联数据不为空时才保存
                if (relationDy != null) {
                    waitSaveRels.add(relationDy);
                }

            }
        }

    }

    /**
     * Gathers the query scope for getSubmitBizDataByDim in one pass over the entries. A payroll
     * group id is added only for entries that have a dimension, which lets the caller detect the
     * case where no entry has one.
     */
    private void getEntryInfo(List<DynamicObject> bizDataBillEntries, Set<Long> personIds, Set<Long> payrollGrpIds, Set<Long> bizItemIds, Set<String> bizDataCodes) {
        for (DynamicObject entryEntity : bizDataBillEntries) {
            personIds.add(entryEntity.getLong("empposorgrel.person.id"));
            bizDataCodes.add(entryEntity.getString("bizdatacode"));
            DynamicObject bizDataItem = entryEntity.getDynamicObject("bizdatadim");
            if (!SWCObjectUtils.isEmpty(bizDataItem)){
                payrollGrpIds.add(bizDataItem.getLong("payrollgroup.id"));
            }
            DynamicObjectCollection bizDataDetails = entryEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject bizDataDetail : bizDataDetails) {
                bizItemIds.add(bizDataDetail.getLong("bizitem.id"));
            }
        }
    }
}
