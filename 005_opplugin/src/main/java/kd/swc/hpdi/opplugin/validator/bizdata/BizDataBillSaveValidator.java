/*
 * Checks a business data batch-entry bill on save. It first validates each entry row's business
 * items, then turns the rows into business-data entry objects and runs the "save_validate"
 * operation on them through BizDataBillEntryHelper. validate handles the bills one at a time, and
 * validateBill only converts the rows and invokes the operation when the bill has rows and
 * validateBeforeConvertData passes. Settings for the nested operation come from two places: this
 * validator's own option (bizItemKeys, deleteentryids) and the bill itself (handletype).
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据批录单保存校验器
 */
public class BizDataBillSaveValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(BizDataBillSaveValidator.class);
    private static final String QUERY_FIELDS = "bizdatabillid,empposorgrel,bizdate,relationdata,currency,calfrequency,effectivedateent,expirydateent,"
            + "updateexpirydate,updateddesc,remark,dataapprovestatus,approvedesc,bizdatastatus,errormsg,submiterror,bizdatacode,originalbizdatacode,"
            + "entryentity.bizitem,entryentity.value,entryentity.effectivedate,entryentity.expirydate";

    public BizDataBillSaveValidator() {
    }

    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            validateBill(extendedDataEntity);
        }
    }

    /**
     * 将批录单分录转换为业务数据并执行校验操作
     */
    private void validateBill(ExtendedDataEntity extendedDataEntity) {
        // currTime serves only as a tag that pairs the begin and end log lines of one call; it is
        // never used to measure time.
        long currTime = System.currentTimeMillis();
        logger.info("BizDataBillSaveValidator...begin...{}", currTime);

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryentities;
        // Any exception while reading the entry collection is treated as having no collection,
        // which sends the bill down the else branch, where it is only logged and not validated.
        try {
            entryentities = dataEntity.getDynamicObjectCollection("entryentity");
        } catch (Exception e) {
            entryentities = null;
        }
        if (entryentities != null) {
            // A bill with an empty entry collection returns here with no checks and no messages,
            // so it passes this validator.
            if (entryentities.isEmpty()) {
                return;
            }
            // When this returns false it has already added the error messages, so the rows are
            // neither converted nor sent to the nested operation.
            boolean pass = validateBeforeConvertData(extendedDataEntity);
            if(!pass){
                return;
            }

            long billId = dataEntity.getLong("id");
            logger.info("BizDataBillSaveValidator getDataEntities from bill, billNo is {}", dataEntity.getString("billno"));

            // 明细数据
            List<DynamicObject> bizDataEntryEntites = entryentities.stream().collect(Collectors.toList());
            //转换
            List<DynamicObject> toEntryEntities = this.convertData(bizDataEntryEntites, billId, dataEntity.getDynamicObject("bizitemgroup"));

            // 校验业务数据
            String operateKey = this.getOperateKey();
            OperateOption opOption = OperateOption.create();
            // Only the "save" key sets notValidatePeriod to "1"; for any other operate key the
            // variable stays unset on the new option.
            if (SWCStringUtils.equals("save", operateKey)) {
                opOption.setVariableValue("notValidatePeriod", "1");
            }

            // The new OperateOption starts empty, so the bill's handletype and the caller's
            // deleteentryids have to be copied in for the nested operation to see them;
            // deleteentryids is null when the caller did not set it.
            opOption.setVariableValue("handletype", dataEntity.getString("handletype"));
            opOption.setVariableValue("deleteentryids", (String)this.getOption().getVariableValue("deleteentryids", (String)null));
            logger.info("BizDataBillSaveValidator...begin...{}...invokeOperation", currTime);
            BizDataBillEntryHelper.invokeOperation("save_validate", opOption, toEntryEntities.toArray(new DynamicObject[0]));
            logger.info("BizDataBillSaveValidator...end.....{}...invokeOperation", currTime);

        } else {
            logger.info("BizDataBillSaveValidator...begin...{}...validateOfList", currTime);
            logger.info("BizDataBillSaveValidator...end.....{}...validateOfList", currTime);
        }

        logger.info("BizDataBillSaveValidator...end.....{}", currTime);
    }

    /**
     * 转换业务数据
     */
    private List<DynamicObject> convertData(List<DynamicObject> bizDataEntryEntites, long billId, DynamicObject bizItemGroup) {
        // 根据明细数据，转换成业务数据
        List<DynamicObject> toEntryEntities = new ArrayList(bizDataEntryEntites.size());
        // Each source row gives exactly one converted entry, in the same order. The object
        // returned by dealEntry replaces the empty template, and dealDetail then fills that
        // returned object.
        for (DynamicObject fromEntry : bizDataEntryEntites) {
            DynamicObject toEntry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyDynamicObject();
            toEntry = BizDataBillEntryHelper.dealEntry(billId, fromEntry, toEntry);
            //处理明细
            BizDataBillEntryHelper.dealDetail(fromEntry,toEntry, bizItemGroup);
            toEntryEntities.add(toEntry);
        }
        return toEntryEntities;
    }

    /**
     * 根据入参获取业务数据进行校验
     *
     * @return boolean 校验是否通过
     */
    private boolean validateBeforeConvertData(ExtendedDataEntity extendedDataEntity) {
        // Returns true when no row fails. It adds error messages to the entity as a side effect.
        boolean isPass = true;
        DynamicObject bizDataBill = extendedDataEntity.getDataEntity();
        // Bills whose billtype is "2" skip the business item check entirely and always pass.
        if (SWCStringUtils.equals(bizDataBill.getString("billtype"), "2")) {
            return isPass;
        }
        //初始化业务项校验信息
        boolean isHorizontal = "2".equals(bizDataBill.getString("bizitemgroup.modeltype"));
        String bizItemKeyStr  = (String) this.getOption().getVariables().get("bizItemKeys");
        Set<String> currentBizItemKeys  = new HashSet<>(16);
        // bizItemKeys is a JSON set passed in the operation option. When it is missing or empty,
        // an empty set is passed to the row check.
        if(SWCStringUtils.isNotEmpty(bizItemKeyStr)) {
            currentBizItemKeys = SerializationUtils.fromJsonString(bizItemKeyStr, Set.class);
        }
        // 当前的业务组所有业务项
        Map<String, DynamicObject> bizItemMap = BizDataBillEntryHelper.getHorizontalBizItemMap(bizDataBill.getDynamicObject("bizitemgroup"));
        Set<String> effectiveBizItemKeys = bizItemMap.keySet();

        //获取分录集合
        DynamicObjectCollection entryEntities = bizDataBill.getDynamicObjectCollection("entryentity");
        List<String> errorMsgList = new ArrayList(entryEntities.size());
        // 逐行校验业务项有效性
        for(int i=0; i< entryEntities.size(); i++){
            DynamicObject entryEntity = entryEntities.get(i);

            // 修改提交时，需要获取实际行号
            int rowNum = BizDataBillEntryHelper.getRealRowIndex(bizDataBill.getLong("id"), entryEntity.getLong("id"), i+1);
            String msg = BizDataBillEntryHelper.checkBizItemInvalid(entryEntity, rowNum, isHorizontal, effectiveBizItemKeys, currentBizItemKeys);
            if(SWCStringUtils.isNotEmpty(msg)){
                // In horizontal mode the first invalid row adds one error and returns at once, so
                // later rows are not checked. Otherwise every invalid row is collected.
                if(isHorizontal) {
                    this.addErrorMessage(extendedDataEntity, msg);
                    return false;
                }else{
                    errorMsgList.add(msg);
                    isPass = false;
                }
            }
        }

        if(!isPass){
            // For example, if rows 2 and 5 are invalid, one error message holds both texts on
            // separate lines, joined with the platform line separator.
            this.addErrorMessage(extendedDataEntity, errorMsgList.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        return isPass;
    }
}
