/*
 * Rejects imported business-data entries whose periodic (cycle) item would not follow the latest
 * existing record for the same empposorgrel and item. The item group comes from the first entity,
 * and that group's items decide which entities are checked and whether they are cycle items.
 * Existing data is read from two sources, keyed by empposorgrel id concatenated with bizitem id:
 * unsubmitted bills (billtype "1", status not C, E or F) and submitted data from
 * BizDataRelationHelper. getNewItem picks the latest of these, and validateCycle compares dates,
 * storing a failure code. addErrorMessage turns that code into text unless the option
 * return_error_code is "true".
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataRelationHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * 业务数据导入保存，校验周期重复性项目，条件：<br/>
 * 具备同名的业务项目和一致的的人员/任职/组织实体关系ID，有效期重合
 * 就判定为数据已存在，不能保存
 *
 */
public class BizDataSaveItemRepeatValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BizDataSaveItemRepeatValidator.class);

    /**
     * Bills in these statuses are left out of the unsubmitted-data query.
     */
    private static final String[] EXCLUDE_BILL_STATUS_ARR = {"C", "E", "F"};

    @Override
    public void validate() {
        // The same start time is logged at begin and end, which pairs the two log lines.
        long currTime = System.currentTimeMillis();
        logger.info("BizDataSaveItemRepeatValidator...begin...{}", currTime);
        // 校验导入的分录中，是否存在循环项目（周期性项目）重复数据，如果存在，做出报错提示
        this.validateBizItemRepeat();
        logger.info("BizDataSaveItemRepeatValidator...end.....{}", currTime);
    }

    private void validateBizItemRepeat() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // 根据业务项目组ID查出对应的业务项目数据集合
        DynamicObject dy = dataEntities[0].getDataEntity();
        // Only the first entity's item group is read, and it is applied to the whole batch.
        Long bizItemGrpId = dy.getLong("bizitemgroup.id");
        Map<Long, DynamicObject> bizItemObjFromItemGroupMap = getBizItemFormBizItemGroup(bizItemGrpId);
        // If the group cannot be loaded or has no items, no entity is checked.
        if (bizItemObjFromItemGroupMap.isEmpty()) {
            return;
        }
        // 条件：人员实体关系ID，本次导入的业务项目
        Set<Long> empRelIds = Arrays.stream(dataEntities).map(dy1 -> dy1.getDataEntity().getLong("empposorgrel.id")).collect(Collectors.toSet());
        Set<Long> itemIds = Arrays.stream(dataEntities).map(dy1 -> dy1.getDataEntity().getLong("bizitem.id")).collect(Collectors.toSet());
        Set<String> bizDataCodes = Arrays.stream(dataEntities).map(dy1 -> dy1.getDataEntity().getString("bizdatacode")).collect(Collectors.toSet());
        // 1 已保存且没有提交的数据
        Map<String, Object> unSubmitBizDataResult = getUnSubmitBizData(empRelIds, itemIds);
        Map<String, List<DynamicObject>> unSubmitBizDataMap = (Map<String, List<DynamicObject>>) unSubmitBizDataResult.get("unSubmitBizDataMap");
        Map<Long, DynamicObject> unSubmitBizDataBillMap =  (Map<Long, DynamicObject>)unSubmitBizDataResult.get("unSubmitBizDataBillMap");
        // 2 与导入数据相同编号的在已提交中的分录数据 类似与已保存但没有提交的数据结构
        Map<String, List<DynamicObject>> submitBizDataMap = BizDataRelationHelper.getSubmitBizData(empRelIds, itemIds, bizDataCodes);
        // Counts how many entities in this batch share each relation-plus-item key.
        Map<String, Integer> itemBatchNumMap = new HashMap<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bizDataDy = dataEntity.getDataEntity();
            Long empPosId = bizDataDy.getLong("empposorgrel.id");
            Long bizitemId = bizDataDy.getLong("bizitem.id");
            if (empPosId == null || bizitemId == null) {
                continue;
            }
            // 获取次数
            String key = String.valueOf(empPosId) + bizitemId;
            Integer itemNum = itemBatchNumMap.get(key);
            if (itemNum == null) {
                itemNum = 1;
            } else {
                itemNum = itemNum + 1;
            }
            itemBatchNumMap.put(key, itemNum);
            // Entities whose item is not in the group are skipped.
            DynamicObject bizItemObjFromItemGroup = bizItemObjFromItemGroupMap.get(bizitemId);
            if (bizItemObjFromItemGroup == null) {
                continue;
            }
            // Only items flagged cycle go through the date check; others only update the counter.
            boolean isCycle = bizItemObjFromItemGroup.getBoolean("bizitem.cycle");
            bizItemObjFromItemGroup.getBoolean("bizitem.multipleinput");
            // 循环项目重复校验
            List<DynamicObject> unSubmitItems = unSubmitBizDataMap.get(key);
            // Both lists are null when no existing data has this key; getNewItem then returns an
            // empty map and the entity passes.
            List<DynamicObject> submitItems = submitBizDataMap.get(key);
            Map<String, Object> responseMap = new HashMap<>(4);
            if (isCycle) {
                validateCycle(bizDataDy, responseMap, unSubmitItems, submitItems);
            }
            // 错误信息
            String msg = (String) responseMap.get("key_result_error_msg");
            // A missing message means the entity passed.
            if (msg == null) {
                continue;
            }
            // This goes through the overridden addErrorMessage, which may translate the code.
            this.addErrorMessage(dataEntity, msg);
        }
    }

    /**
     * 循项目重复校验
     * @param bizDataDy
     * @param responseMap
     * @param unSubmitItems
     * @param submitItems
     */
    private void validateCycle(DynamicObject bizDataDy, Map<String, Object> responseMap, List<DynamicObject> unSubmitItems, List<DynamicObject> submitItems) {
        // An empty map means no earlier record was found, so there is nothing to compare against.
        Map<String, Object> newItemMap = getNewItem(bizDataDy, unSubmitItems, submitItems);
        if (newItemMap == null || newItemMap.isEmpty()) {
            return;
        }
        // effectDate and newEffectDate are compared directly, so both are expected to be set.
        Date effectDate = bizDataDy.getDate("effectivedate");
        Date expiryDate = bizDataDy.getDate("expirydate");
        Date newEffectDate = (Date) newItemMap.get("effectivedate");
        Date newExpiryDate = (Date) newItemMap.get("expirydate");
        // 【FAILSTATUS_4205】此项目为周期性项目，生效日期必须大于当前最新生效日期
        if (effectDate.compareTo(newEffectDate) <= 0) {
            responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_4205.getCode());
        }
        // With a strictly later effective date, the entity still fails when the latest record is
        // open-ended and the import has an end date, or when the import ends before the latest
        // record does; an import with no expiry date passes.
        if (effectDate.compareTo(newEffectDate) > 0) {
            // 失效日期不能早于最新数据的失效日期
            if ((newExpiryDate == null && expiryDate != null)
                    || (newExpiryDate != null && expiryDate != null && expiryDate.before(newExpiryDate))) {

                logger.info("excelEffectDate_after_transSalaryDate_and_contain");
                // 【FAILSTATUS_4205】周期性项目不能提前失效日期
                responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_4205.getCode());
            }
        }
    }

    /**
     * Takes the first element of each list as the latest record. For unsubmitted data that holds
     * because getBizDataEnts sorts by effective date descending.
     */
    private Map<String, Object> getNewItem(DynamicObject bizDataDy, List<DynamicObject> unSubmitItems, List<DynamicObject> submitItems) {
        Map<String, Object> newItemMap = new HashMap<>(4);
        DynamicObject unSubmitNewItem = null;
        DynamicObject submitNewItem = null;
        if (unSubmitItems != null && unSubmitItems.size() >= 1) {
            unSubmitNewItem = unSubmitItems.get(0);
        }
        if (submitItems != null && submitItems.size() >= 1) {
            submitNewItem = submitItems.get(0);
        }
        if (unSubmitNewItem != null && submitNewItem == null) {
            getEffectiveDateForUnSubmit(newItemMap, unSubmitNewItem, bizDataDy);
        }
        if (unSubmitNewItem == null && submitNewItem != null) {
            getEffectiveDateForSubmit(newItemMap, submitNewItem);
        }
        if (unSubmitNewItem != null && submitNewItem != null) {
            DynamicObject bizDataEntItem = getBizDataEntItem(unSubmitNewItem, bizDataDy.getLong("bizitem.id"));
            // The unsubmitted record wins only when its item's effective date is strictly later;
            // ties and a missing item fall back to the submitted record.
            if (bizDataEntItem != null && bizDataEntItem.getDate("effectivedate").compareTo(submitNewItem.getDate("effectivedate")) > 0) {
                getEffectiveDateForUnSubmit(newItemMap, unSubmitNewItem, bizDataDy);
            } else {
                getEffectiveDateForSubmit(newItemMap, submitNewItem);
            }
        }
        return newItemMap;
    }

    /**
     * Submitted records carry the dates directly, so they are copied as they are.
     */
    private void getEffectiveDateForSubmit(Map<String, Object> newItemMap, DynamicObject submitNewItem) {
        newItemMap.put("bizdatacode", submitNewItem.get("bizdatacode"));
        newItemMap.put("effectivedate", submitNewItem.get("effectivedate"));
        newItemMap.put("expirydate", submitNewItem.get("expirydate"));
    }

    /**
     * Unsubmitted records hold dates per item in entryentity, so the row for this entity's item is
     * looked up first. If no row matches, the map stays empty and the check is skipped.
     */
    private void getEffectiveDateForUnSubmit(Map<String, Object> newItemMap, DynamicObject unSubmitNewItem, DynamicObject bizDataDy) {
        DynamicObject bizDataEntItem = getBizDataEntItem(unSubmitNewItem, bizDataDy.getLong("bizitem.id"));
        if (bizDataEntItem != null) {
            newItemMap.put("bizdatacode", unSubmitNewItem.get("bizdatacode"));
            newItemMap.put("effectivedate", bizDataEntItem.get("effectivedate"));
            newItemMap.put("expirydate", bizDataEntItem.get("expirydate"));
        }
    }

    /**
     * Linear scan that returns the first detail row whose bizitem id equals the given one, or null
     * if none does.
     */
    private DynamicObject getBizDataEntItem(DynamicObject bizDataEnt, Long bizItemId) {
        DynamicObjectCollection bizDataDetails = bizDataEnt.getDynamicObjectCollection("entryentity");
        for (DynamicObject bizDataDetail : bizDataDetails) {
            Long bizItemIdTmp = bizDataDetail.getLong("bizitem.id");
            if (bizItemIdTmp.compareTo(bizItemId) == 0) {
                return bizDataDetail;
            }
        }
        return null;
    }

    private Map<String, Object> getUnSubmitBizData(Set<Long> empRelIds, Set<Long> itemIds) {
        // 查询数据库中【业务数据】下有效的业务项目数据
        // 转换为map结构的业务项目数据
        // 1 查询分录数据
        DynamicObject[] bizDataEnts = getBizDataEnts(empRelIds, itemIds);
        // 2 查询单据数据
        DynamicObject[] bizDataBillsFromDB = getUnSubmitBizDataBills(bizDataEnts);
        // 转换单据的数据结构， <billId, -> DynamicObject>
        Map<Long, DynamicObject> unSubmitBizDataBillMap = Arrays.asList(bizDataBillsFromDB)
                .stream().collect(Collectors.toMap(bu -> bu.getLong("id"), bu -> bu, (k1, k2) -> k1));
        // Only entries whose bill survived the status and type filters are kept below.
        List<Long> unSubmitbillIds = Arrays.asList(bizDataBillsFromDB).stream().map(field -> field.getLong("id")).collect(Collectors.toList());
        // 根据人员任职key分组保存单据分录最新数据
        Map<String, List<DynamicObject>> unSubmitBizDataMap = new HashMap<>(16);
        // The entries keep the effective-date-descending order of the query, so each key's list
        // starts with its latest entry.
        for (DynamicObject bizDataEnt : bizDataEnts) {
            if (!unSubmitbillIds.contains(bizDataEnt.getLong("bizdatabillid"))) {
                continue;
            }
            // For example, relation 12 and item 345 give the key "12345", the same form used in
            // validateBizItemRepeat.
            String empPosId = bizDataEnt.getString("empposorgrel.id");
            DynamicObjectCollection bizDataDetails = bizDataEnt.getDynamicObjectCollection("entryentity");
            for (DynamicObject bizDataDetail : bizDataDetails) {
                String bizitemId = bizDataDetail.getString("bizitem.id");
                // An entry is filed once for each detail row, under that row's item key.
                String empItemKey = empPosId + bizitemId;
                putValueToListValueMap(unSubmitBizDataMap, bizDataEnt, empItemKey);
            }
        }
        Map<String, Object> unSubmitBizDataResult = new HashMap<>(2);
        unSubmitBizDataResult.put("unSubmitBizDataMap", unSubmitBizDataMap);
        unSubmitBizDataResult.put("unSubmitBizDataBillMap", unSubmitBizDataBillMap);
        return unSubmitBizDataResult;
    }

    /**
     * Appends to the list under the key, creating the list on first use.
     */
    private void putValueToListValueMap(Map<String, List<DynamicObject>> map, DynamicObject value, String mKey) {
        List<DynamicObject> valueList = map.get(mKey);
        if (valueList == null) {
            valueList = new ArrayList<>(10);
            map.put(mKey, valueList);
        }
        valueList.add(value);
    }

    private DynamicObject[] getUnSubmitBizDataBills(DynamicObject[] bizDataEnts) {
        // 根据业务数据分录的单据id查询单据数据
        Set<Long> billIds = Arrays.asList(bizDataEnts)
                .stream()
                .map(field -> field.getLong("bizdatabillid"))
                .collect(Collectors.toSet());
        List<QFilter> qFilters = new ArrayList<>(3);
        // Together with the next filter this keeps out "C", "E" and "F" bills, and only bills
        // whose ids come from the queried entries are read.
        qFilters.add(new QFilter("billstatus", "!=", "F"));
        qFilters.add(new QFilter("billstatus", "not in", EXCLUDE_BILL_STATUS_ARR));
        // Only import-add bills count as existing unsubmitted data.
        qFilters.add(new QFilter("billtype", "=", "1"));
        qFilters.add(new QFilter("id", "in", billIds));
        DynamicObject[] bizDataBillsFromDB = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER
                .query("billno,calperiod,entryentity.bizitem,entryentity.effectivedate,entryentity.expirydate,entryentity.empposorgrel,entryentity.bizdatacode",
                        qFilters.toArray(new QFilter[qFilters.size()]));
        return bizDataBillsFromDB;
    }

    /**
     * Entries are matched by relation and by any detail row with one of the items. The descending
     * effective-date sort is what makes the first element of each list the newest.
     */
    private DynamicObject[] getBizDataEnts(Set<Long> empRelIds, Set<Long> itemIds) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("empposorgrel", "in", empRelIds));
        qFilters.add(new QFilter("entryentity.bizitem", "in", itemIds));
        return HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(SWCHisBaseDataHelper.getSelectProperties("hpdi_bizdatabillent"),
                qFilters.toArray(new QFilter[qFilters.size()]), "entryentity.effectivedate desc");
    }

    private Map<Long, DynamicObject> getBizItemFormBizItemGroup(Long bizItemGrpId) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add(bizItemGrpId);
        DynamicObject[] itemGroupList = null;
        try {
            // A lookup failure is logged and treated like an empty group, so the repeat check is
            // skipped.
            itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);

        } catch (Exception exception) {
            logger.error(MessageFormat.format("BizDataHelper-getBizItemFormBizItemGroup getBizItemGroupById Exception:{0}", exception));
        }
        if (itemGroupList == null || itemGroupList.length == 0) {
            return result;
        }
        DynamicObject queryBizItemGroup = itemGroupList[0];
        DynamicObjectCollection bizItems = queryBizItemGroup.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(bizItems)) {
            return result;
        }
        // Keyed by bizitem id; if the group lists an item twice, the first row is kept.
        Map<Long, DynamicObject> bizItemMap = bizItems.stream().collect(Collectors.toMap(bu -> bu.getLong("bizitem.id"), bu -> bu, (k1, k2) -> k1));
        return bizItemMap;
    }

    /**
     * 返回错误码对应的翻译文本
     * @param dataEntity
     * @param content
     */
    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        // The option defaults to "false", so codes are translated unless the caller asks for raw
        // codes.
        String returnErrorCode = this.getOption().getVariableValue("return_error_code", "false");
        if (!"true".equals(returnErrorCode)) {
            // Unknown codes have no description and are reported as they are.
            String desc = BizDataFailStatusEnum.getDesc(content);
            if (desc == null) {
                desc = content;
            }
            super.addErrorMessage(dataEntity, desc);
        } else {
            super.addErrorMessage(dataEntity, content);
        }
    }

}
