/*
 * Checks the pay node time window for business data batch-entry bills in the workflow path. The
 * check works the same way as the window check on submit: it takes the bill's item group,
 * calculation period and organization, looks up a start and end time, and adds a fatal error when
 * the current time falls outside them.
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

/**
 * 业务数据批录单工作流校验器
 */
public class BizDataBillWFCommValidator extends AbstractValidator {


    private static final Log logger = LogFactory.getLog(BizDataBillWFCommValidator.class);

    @Override
    public void validate() {
        long currTime = System.currentTimeMillis();
        logger.info("BizDataBillWFCommValidator...begin...{}", currTime);
        validatePayNodeTime();
        logger.info("BizDataBillWFCommValidator...end.....{}", currTime);
    }

    /**
     * 状态：验证是否在发薪期限内
     */
    private void validatePayNodeTime(){
        // The current time is read once before the loop, so every bill in the batch is compared
        // against the same instant.
        Date currentDate = new Date();
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        for (int i=0; i< extendedDataEntities.length; i++) {
            ExtendedDataEntity dataEntity = extendedDataEntities[i];

            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject bizItemGroup = entity.getDynamicObject("bizitemgroup");
            DynamicObject calPeriod = entity.getDynamicObject("calperiod");
            String handleType = entity.getString("handletype");
            // Bills missing their item group, their calculation period or their handletype are
            // skipped, with no error.
            if(SWCObjectUtils.isEmpty(bizItemGroup) || SWCObjectUtils.isEmpty(calPeriod) || SWCObjectUtils.isEmpty(handleType)) {
                continue;
            }
            String billType = entity.getString("billtype");
            // Only bills whose handletype is "A" and whose billtype is not "2" reach the window
            // lookup.
            if("2".equals(billType) || !"A".equals(handleType)) {
                continue;
            }

            Map<String, Object> parameterMap = Maps.newHashMapWithExpectedSize(3);
            parameterMap.put("bizitemgroupid", bizItemGroup.getLong("id"));
            parameterMap.put("periodnumber", calPeriod.getString("number"));
            parameterMap.put("calperiodtype", calPeriod.getLong("periodtypeid"));
            parameterMap.put("org", entity.getLong("bizitemgroup.createorg.id"));

            // The four parameters select the window by item group id, period number, period type
            // and the group's creating organization.
            Map<String, Object> payNodeTime = HPDIServiceUtils.queryPayNodeTime(parameterMap);
            Object endTimeObj = payNodeTime.get("endtime");
            Object startTimeObj = payNodeTime.get("starttime");
            // When neither bound is returned, the bill passes.
            if(endTimeObj == null && startTimeObj == null) {
                continue;
            }

            // A missing bound never fails the check. For example, if only a start time is set and
            // the current time is earlier than it, the bill fails.
            boolean isCurrentDateAfterNodeEndTime = endTimeObj != null && currentDate.after((Date)endTimeObj);
            boolean isCurrentDateBeforeNodeStartTime = startTimeObj != null && currentDate.before((Date) startTimeObj);
            if(isCurrentDateAfterNodeEndTime || isCurrentDateBeforeNodeStartTime) {
                // In that example the end position of the message shows the localized "unlimited"
                // text, and the start position shows the formatted start time.
                String msgNoLimit = HPDIResMgrOpPlugin.getMsgOfUnlimited();
                String startTimeStr = startTimeObj == null ? msgNoLimit : SWCDateTimeUtils.format((Date) startTimeObj);
                String endTimeStr = endTimeObj == null ? msgNoLimit : SWCDateTimeUtils.format((Date) endTimeObj);

                String msg = MessageFormat.format(HPDIResMgrOpPlugin.getMsgOfNotInPayNodeTime(), startTimeStr, endTimeStr);
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }
}
