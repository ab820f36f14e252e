/*
 * Processes expiry-date updates of salary business data. initValidateFilter installs two
 * validation filters, and beforeTransSalary passes the list through untouched. After super marks a
 * record successful, updateBizDataSuccess loads the bill type "1" source record with the same
 * bizdatacode and writes the new expiry date onto it. It then adds that record to the caller's
 * list, copies its calculation period back, and appends a change-history record plus an operate
 * log holding the old and new dates. synBizData sends each successful record's code, item id and
 * expiry date to HPDIServiceUtils.updateBlsed.
 */
package kd.swc.hpdi.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataCaledFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataUpdateCODFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * @Description: 变更历史薪酬服务类
 */
public class UpdateTransSalaryService extends AbstractTransSalaryService {

    private static final Log LOGGER = LogFactory.getLog(UpdateTransSalaryService.class);

    /**
     * No pre-processing: the list received is the list transferred.
     */
    @Override
    protected List<DynamicObject> beforeTransSalary(List<DynamicObject> bizDataList, String operateType) {
        return bizDataList;
    }

    @Override
    public Map<String, Object> synBizData(List<DynamicObject> successBizDatas) {
        // The request has two keys, opsystem and data; each data entry carries the expiry date
        // under the key bsled, and an empty successBizDatas still sends a request with an empty
        // data list.
        Map<String, Object> reqMap = Maps.newHashMapWithExpectedSize(2);
        List<Map<String, Object>> paramList = Lists.newArrayListWithCapacity(successBizDatas.size());

        for (DynamicObject bizDataDy : successBizDatas) {
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("bizdatacode", bizDataDy.getString("bizdatacode"));
            paramMap.put("bizitemid", bizDataDy.getLong("bizitem.id"));
            paramMap.put("bsled", bizDataDy.getDate("expirydate"));
            paramList.add(paramMap);
        }
        reqMap.put("opsystem", "hpdi");
        reqMap.put("data", paramList);
        return HPDIServiceUtils.updateBlsed(reqMap);
    }

    /**
     * 初始化过滤器
     */
    @Override
    protected void initValidateFilter() {
        // Replaces any earlier filter list; the calculated-data filter is added before the update
        // filter.
        bizDataFilters = Lists.newArrayListWithCapacity(4);
        bizDataFilters.add(new BizDataCaledFilter());
        bizDataFilters.add(new BizDataUpdateCODFilter());
    }

    @Override
    public void updateBizDataSuccess(List<DynamicObject> bizDataHisList, List<DynamicObject> bizDataOperateLogList,
        List<DynamicObject> bizDataList, DynamicObject bizDataDy, Table<String, String, String> statusTable) {
        // 更新状态和错误信息等基础数据
        super.updateBizDataSuccess(bizDataHisList, bizDataOperateLogList, bizDataList, bizDataDy, statusTable);
        LOGGER.info(
            MessageFormat.format("UpdateTransSalaryService-updateBizDataSuccess,bizdatacode is :{0}, bizdatastatus is:{1}",
                bizDataDy.getString("bizdatacode"), bizDataDy.getString("bizdatastatus")));
        // Matches the source record by the incoming record's bizdatacode, limited to billtype "1".
        QFilter bizDataFilter = new QFilter("bizdatacode", "=", bizDataDy.getString("bizdatacode"));
        QFilter typeFilter = new QFilter("billtype", "=", "1");
        // 取薪酬数据的核算期间
        DynamicObject bizSourceData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne(
            "id, calperiod, bizdatastatus, errormsg, transsalaryerror, bizdatacode,"
                + "calsalarydate, batchnum, applyno,expirydate,billtype,empposorgrel,empposorgrel.adminorg,"
                + "bizitemgroup,bizitem,bizdatadim,relationrecord,payrollgrp,salaryfile, bizdatarecord, overdue, matchrule, updateddesc, submission",
            new QFilter[] {bizDataFilter, typeFilter});
        // With no source record the method stops after super has already updated status, so no
        // history or log entry is added.
        if (bizSourceData == null) {
            LOGGER.info("UpdateTransSalaryService-updateBizDataSuccess,bizSourceData is null");
            return;
        }
        LOGGER
            .info(
                MessageFormat
                    .format(
                        "UpdateTransSalaryService-updateBizDataSuccess,query salaryfileID is:{0}, payrollgrpID is:{1}",
                        bizSourceData.getLong("salaryfile.id"), bizSourceData.getLong("payrollgrp.id")));
        LOGGER.info(
            "UpdateTransSalaryService-updateBizDataSuccess,bizSourceData bizdatacode is :{},query bizdatastatus is:{}, calPeriodId is:{}",
            bizSourceData.getString("bizdatacode"), bizSourceData.getString("bizdatastatus"),
            bizSourceData.getLong("calperiod.id"));
        // The old expiry date is kept before being overwritten, so the history record can hold
        // both the before and after values.
        Date backUpDate = bizSourceData.getDate("expirydate");
        bizSourceData.set("expirydate", bizDataDy.getDate("expirydate"));
        bizSourceData.set("relationrecord", "A");
        // The source record, now carrying the new expiry date, is appended to bizDataList next to
        // the records the caller already holds.
        bizDataList.add(bizSourceData);

        // The incoming record takes the source record's calculation period id.
        bizDataDy.set("calperiod", bizSourceData.getLong("calperiod.id"));
        // 生成变更历史
        LOGGER.info("updateBizDataSuccess_record");
        DynamicObject bizDataHis = HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.generateEmptyDynamicObject();
        // Both empposorgrel and bizitem must be set on the incoming record, since getPkValue is
        // called on them directly.
        bizDataHis.set("empposorgrel", bizDataDy.getDynamicObject("empposorgrel").getPkValue());
        bizDataHis.set("bizitem", bizDataDy.getDynamicObject("bizitem").getPkValue());

        // The same code goes into both the current and operate fields, because an update keeps the
        // record's own code.
        bizDataHis.set("currentbizdatacode", bizDataDy.getString("bizdatacode"));
        bizDataHis.set("operatebizdatacode", bizDataDy.getString("bizdatacode"));
        bizDataHis.set("beforupdatedate", backUpDate);
        bizDataHis.set("afterupdatedate", bizDataDy.getDate("expirydate"));
        bizDataHis.set("operatetype", BizDataOperateEnum.OPERATE_UPDATE.getCode());
        bizDataHis.set("operater", RequestContext.get().getCurrUserId());
        bizDataHis.set("operatetime", new Date());
        bizDataHis.set("bizdata", bizDataDy.getPkValue());

        bizDataHisList.add(bizDataHis);
        // The log is built from the history record, so its before value is the saved old expiry
        // date.
        bizDataOperateLogList.add(assembleOperateLog(bizDataHis, bizDataDy));
    }

    // 组装操作日志
    private DynamicObject assembleOperateLog(DynamicObject recordDy, DynamicObject bizData) {
        // Copies the business data's references into a modeltype "1" log of an update to the
        // expiry-date field; adminorg is read through the empposorgrel path.
        DynamicObject operateLog = HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.generateEmptyDynamicObject();
        operateLog.set("dataid", bizData.getLong("id"));
        operateLog.set("modeltype", "1");
        operateLog.set("empposorgrel", bizData.getDynamicObject("empposorgrel"));
        operateLog.set("salaryfile", bizData.getDynamicObject("salaryfile"));
        operateLog.set("adminorg", bizData.getDynamicObject("empposorgrel.adminorg"));
        operateLog.set("bizitemgroup", bizData.getDynamicObject("bizitemgroup"));

        operateLog.set("bizdatacode", bizData.getString("bizdatacode"));
        operateLog.set("bizitem", bizData.getDynamicObject("bizitem"));
        operateLog.set("bizdatadim", bizData.getDynamicObject("bizdatadim"));
        operateLog.set("description", bizData.getString("updateddesc"));
        operateLog.set("operatetype", BizDataOperateEnum.OPERATE_UPDATE.getCode());
        operateLog.set("updatefield", BizDataUpdateFieldEnum.FIELD_EXPIRYDATE.getCode());
        String beforeUpdate = null;
        String afterUpdate = null;
        // Each date is formatted with SWCDateTimeUtils.formatDate, and a missing date is stored as
        // null instead of being formatted.
        beforeUpdate = null == recordDy.getDate("beforupdatedate") ? null : SWCDateTimeUtils.formatDate(recordDy.getDate("beforupdatedate"));
        afterUpdate = null == bizData.getDate("expirydate") ? null :SWCDateTimeUtils.formatDate(bizData.getDate("expirydate"));
        operateLog.set("beforeupdate", beforeUpdate);
        operateLog.set("afterupdate", afterUpdate);
        return operateLog;
    }

}
