/*
 * Checks a business data batch-entry bill before submission, in three passes over all data
 * entities. The first pass checks that the bill status allows submit or submit-and-effect. The
 * second checks that the bill has at least one business data record. The third checks whether the
 * current time lies inside the pay node window found for the bill's item group and calculation
 * period. No pass stops the next, so one entity can collect several errors.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据批录单提交校验器
 */
public class BizDataBillSubmitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BizDataBillSubmitValidator.class);

    @Override
    public void validate() {
        long currTime = System.currentTimeMillis();
        logger.info("BizDataBillSubmitValidator...begin...{}", currTime);
        // The order only decides the order of the messages: status errors are ordinary errors,
        // while the missing-data and window errors are fatal.
        validateBillStatus();
        isExistEntry();
        validatePayNodeTime();
        logger.info("BizDataBillSubmitValidator...end.....{}", currTime);
    }

    /**
     * 状态：校验单据状态是否允许提交
     */
    private void validateBillStatus() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        // For any other operate key the status check adds nothing.
        if (SWCStringUtils.equals(operateKey, "submitandeffect") || SWCStringUtils.equals(operateKey, "submit")) {
            for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject entity = extendedDataEntity.getDataEntity();
                String billStatus = entity.getString("billstatus");
                // "submit" accepts status "A" or "G", while "submitandeffect" accepts only "A";
                // each key has its own message.
                if (SWCStringUtils.equals(operateKey, "submit") && !"A".equals(billStatus) && !"G".equals(billStatus)) {
                    this.addErrorMessage(extendedDataEntity, HPDIResMgrOpPlugin.getMsgOfCanBeSubmittedForStorage());
                } else if (SWCStringUtils.equals(operateKey, "submitandeffect") && !"A".equals(billStatus)) {
                    this.addErrorMessage(extendedDataEntity, HPDIResMgrOpPlugin.getMsgOfCanBeSubmittedAndEffertForStorage());
                }
            }
        }

    }

    /**
     * 状态：验证是否存在业务数据
     */
    private void isExistEntry(){
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (int i=0; i< extendedDataEntities.length; i++) {
            ExtendedDataEntity dataEntity = extendedDataEntities[i];
            // 业务数据
            DynamicObject entity = dataEntity.getDataEntity();
            int bizDataCount = entity.getInt("bizdatacount");
            // The check relies on the bizdatacount field, not on the entry rows, so a stale count
            // of zero blocks submission even when rows exist.
            if(bizDataCount == 0) {
                String msg = HPDIResMgrOpPlugin.getMsgOfPleaseAddBizData();
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 状态：验证是否在发薪期限内
     */
    private void validatePayNodeTime(){
        // The current time is read once before the loop, so every entity in the batch is compared
        // against the same instant.
        Date currentDate = new Date();
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        for (int i=0; i< extendedDataEntities.length; i++) {
            ExtendedDataEntity dataEntity = extendedDataEntities[i];

            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject bizItemGroup = entity.getDynamicObject("bizitemgroup");
            DynamicObject calPeriod = entity.getDynamicObject("calperiod");
            String handleType = entity.getString("handletype");
            // A bill missing its item group, its calculation period or its handletype is skipped,
            // with no window check and no error.
            if(SWCObjectUtils.isEmpty(bizItemGroup) || SWCObjectUtils.isEmpty(calPeriod) || SWCObjectUtils.isEmpty(handleType)) {
                continue;
            }
            String billType = entity.getString("billtype");
            // Only bills whose handletype is "A" and whose billtype is not "2" are checked against
            // the window.
            if("2".equals(billType) || !"A".equals(handleType)) {
                continue;
            }

            Map<String, Object> parameterMap = Maps.newHashMapWithExpectedSize(3);
            parameterMap.put("bizitemgroupid", bizItemGroup.getLong("id"));
            parameterMap.put("periodnumber", calPeriod.getString("number"));
            parameterMap.put("calperiodtype", calPeriod.getLong("periodtypeid"));
            parameterMap.put("org", entity.getLong("bizitemgroup.createorg.id"));

            // The lookup combines the group id, the period number, the period type and the group's
            // creating organization.
            Map<String, Object> payNodeTime = HPDIServiceUtils.queryPayNodeTime(parameterMap);
            Object endTimeObj = payNodeTime.get("endtime");
            Object startTimeObj = payNodeTime.get("starttime");
            // When no window bound is found, the bill passes this check.
            if(endTimeObj == null && startTimeObj == null) {
                continue;
            }

            // Either bound may be missing, and a missing bound never fails the check. For example,
            // if only an end time is set and the current time is later than it, the bill fails.
            boolean isCurrentDateAfterNodeEndTime = endTimeObj != null && currentDate.after((Date)endTimeObj);
            boolean isCurrentDateBeforeNodeStartTime = startTimeObj != null && currentDate.before((Date) startTimeObj);
            if(isCurrentDateAfterNodeEndTime || isCurrentDateBeforeNodeStartTime) {

                // A missing bound is shown with the localized "unlimited" text, so in the example
                // above the start position of the message shows that text and the end position
                // shows the formatted end time.
                String msgNoLimit = HPDIResMgrOpPlugin.getMsgOfUnlimited();
                String startTimeStr = startTimeObj == null ? msgNoLimit : SWCDateTimeUtils.format((Date) startTimeObj);
                String endTimeStr = endTimeObj == null ? msgNoLimit : SWCDateTimeUtils.format((Date) endTimeObj);

                String msg = MessageFormat.format(HPDIResMgrOpPlugin.getMsgOfNotInPayNodeTime(), startTimeStr, endTimeStr);
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }
}
