/*
 * Checks business data entities before save and records each failure as an error message instead
 * of throwing. Three passes run over the same batch: the effective date must not be after the
 * expiry date, the business data code must be present and unique both within the batch and against
 * the hpdi_bizdata and hpdi_bizdatabillent tables, and the effective date must fall inside the
 * calculation period. Failures are recorded as BizDataFailStatusEnum codes, which addErrorMessage
 * turns into descriptions unless the return_error_code option is "true".
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据保存校验器
 */
public class BizDataSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(BizDataSaveValidator.class);

    @Override
    public void validate() {
        // The same start timestamp is logged at begin and end, so the two log lines of one run can
        // be paired.
        long currTime = System.currentTimeMillis();
        logger.info("BizDataBillSaveValidator...begin...{}", currTime);
        // Each check only adds messages and none stops the others, so one entity can collect
        // errors from several passes.
        validateEffectiveDate();
        validateBizDataCode();
        validateBizDataCalPeriod();
        logger.info("BizDataBillSaveValidator...end.....{}", currTime);
    }

    /**
     * 校验生效日期是否在计算周期的起始日期及截至日期之内
     */
    private void validateBizDataCalPeriod() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bizDataDy = dataEntity.getDataEntity();
            Date startDate = bizDataDy.getDate("calperiod.startdate");
            Date endDate = bizDataDy.getDate("calperiod.enddate");
            Date effectiveDate = bizDataDy.getDate("effectivedate");
            // 校验失败时只加入错误信息，不抛出异常
            if (effectiveDate == null) {
                // A missing effective date is reported as 4005, and the period range is then not
                // checked.
                addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4005.getCode());
            } else if (startDate != null && endDate != null) {
                // Both bounds are inclusive because before and after are strict, so an effective
                // date equal to the period start or end passes.
                if (effectiveDate.before(startDate) || effectiveDate.after(endDate)) {
                    addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4202.getCode());
                }
            } else {
                // If either period date is missing, the entity fails with 4202, the same code as
                // an out-of-range date.
                addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4202.getCode());
            }
        }
    }

    /**
     * 校验业务数据编号
     */
    private void validateBizDataCode() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 获取所有的业务数据编号
        Set<String> bizDataCodes = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getString("bizdatacode"))
                .collect(Collectors.toSet());

        // 在数据库中查询与之相同的业务数据编号 hpdi业务数据
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hpdi_bizdata");
        // The code set may contain null or empty codes, and those entities are reported as 4007 in
        // the loop below whatever the query returns.
        QFilter filter = new QFilter("bizdatacode", "in", bizDataCodes);
        // Each table is queried once for the whole batch, and the results are matched in memory.
        DynamicObject[] bizDatas = bizDataHelper.query("bizdatacode", new QFilter[]{filter});
        Set<String> bizDataCodesDB = Arrays.stream(bizDatas)
                .map(dataEntity -> dataEntity.getString("bizdatacode"))
                .collect(Collectors.toSet());
        // 在业务数据单据中查询与之相同的业务数据编号
        SWCDataServiceHelper bizBillDataHelper = new SWCDataServiceHelper("hpdi_bizdatabillent");
        QFilter billFilter = new QFilter("bizdatacode", "in", bizDataCodes);
        DynamicObject[] bizDatasBill = bizBillDataHelper.query("bizdatacode", new QFilter[]{billFilter});
        Set<String> bizDatasBillDB = Arrays.stream(bizDatasBill)
                .map(dataEntity -> dataEntity.getString("bizdatacode"))
                .collect(Collectors.toSet());

        // Tracks codes already seen in this batch, so only the first entity with a given code is
        // checked against the tables. For example, codes A, A, B with B already in hpdi_bizdata
        // give: first A passes, second A gets 1010, B gets 1010.
        Set<String> existsSet = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bizDataDy = dataEntity.getDataEntity();
            String bizDataCode = bizDataDy.getString("bizdatacode");
            if (SWCStringUtils.isEmpty(bizDataCode)) {
                addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4007.getCode());
            } else if (existsSet.contains(bizDataCode)) {
                addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
            } else {
                existsSet.add(bizDataCode);
                // A code found in either hpdi_bizdata or hpdi_bizdatabillent counts as a duplicate
                // and gets the same 1010 code.
                if (bizDataCodesDB.contains(bizDataCode)) {
                    addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
                } else if (bizDatasBillDB.contains(bizDataCode)) {
                    addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
                }
            }
        }
    }

    /**
     * 校验生效日期
     */
    private void validateEffectiveDate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bizDataDy = dataEntity.getDataEntity();
            Date effectiveDate = bizDataDy.getDate("effectivedate");
            Date expiryDate = bizDataDy.getDate("expirydate");
            // 校验失败时只加入错误信息，不抛出异常
            if (!SWCObjectUtils.isEmpty(expiryDate) && !SWCObjectUtils.isEmpty(effectiveDate)
                    && effectiveDate.after(expiryDate)) {
                // This is reported only when both dates are set and the effective date is strictly
                // after the expiry date, so equal dates pass.
                addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4201.getCode());
            }
        }
    }

    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        // The option defaults to "false". Only the exact string "true" keeps raw codes, and any
        // other value switches to descriptions.
        String returnErrorCode = getOption().getVariableValue("return_error_code", "false");
        if (!"true".equals(returnErrorCode)) {
            // 未要求返回错误码时，将错误码转换为描述
            String desc = BizDataFailStatusEnum.getDesc(content);
            // When the enum has no description for the content, the raw content is used so the
            // message still carries the code.
            if (desc == null) {
                desc = content;
            }
            super.addErrorMessage(dataEntity, desc);
        } else {
            super.addErrorMessage(dataEntity, content);
        }
    }
}
