/*
 * Abandons business data records together with the business data rows that point at them, all in
 * one transaction step. Each selected record is reloaded and logged with its old and new status.
 * It is then set to the disabled code and, when submitted, entered into a status table keyed by
 * data code and application number. Rows whose bizdatarecord is one of the selected record ids are
 * set to the disabled code too. The records, the rows, the logs and the status table are then
 * written in that order.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataRollBackHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataRecordAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 业务数据记录废弃
 */
public class BizDataRecordAbandonOp extends AbstractOperationServicePlugIn {
    /**
     * Loads status and code onto the entities for the record abandon validator.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("bizdatastatus");
        fieldKeys.add("bizdatacode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BizDataRecordAbandonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty selection returns before the record and row queries run.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // These record ids filter both the records and, further down, the business data rows
        // linked through bizdatarecord.
        List<Long> pkIdList = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        SWCDataServiceHelper bizDataRecordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
        QFilter qFilter = new QFilter("id", "in", pkIdList);
        DynamicObject[] bizDataRecords = bizDataRecordHelper.query(
                "id,bizdatastatus,bizdatacode,applyno,submission,empposorgrel,salaryfile,empposorgrel.adminorg,bizitemgroup,bizdatadim",
                qFilter.toArray());
        List<DynamicObject> waitSaveOperateLogs = new ArrayList<>(bizDataRecords.length);
        Table<String, String, String> statusTable = HashBasedTable.create();
        for (DynamicObject record : bizDataRecords) {
            // The log is built before the status change, so it holds the stored status as the old
            // value; true marks the record variant, where the row abandon passes false.
            waitSaveOperateLogs.add(BizDataRollBackHelper.assembleOperateLogForStatus(record, true,
                    BizDataStatusEnum.getDesc(record.getString("bizdatastatus")),
                    BizDataStatusEnum.DISABLED.getDesc(), BizDataOperateEnum.OPERATE_ABANDON.getCode()));
            record.set("bizdatastatus", BizDataStatusEnum.DISABLED.getCode());
            // Only records with submission "1" enter the table, and the value stored is the
            // disabled code just set on the line above.
            if ("1".equals(record.getString("submission"))) {
                statusTable.put(record.getString("bizdatacode"),
                        record.getString("applyno"),
                        record.getString("bizdatastatus"));
            }
        }
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        // Linked rows are found by record id and disabled without their own operate log and
        // without a submission check.
        QFilter bizDataFilter = new QFilter("bizdatarecord", "in", pkIdList);
        DynamicObject[] bizDataArr = bizDataHelper.query("id,bizdatastatus", new QFilter[]{bizDataFilter});
        for (DynamicObject bizDataDy : bizDataArr) {
            bizDataDy.set("bizdatastatus", BizDataStatusEnum.DISABLED.getCode());
        }
        // Records are written before the linked rows, and both are written before the logs and the
        // transfer salary status update.
        bizDataRecordHelper.update(bizDataRecords);
        bizDataHelper.update(bizDataArr);
        HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(waitSaveOperateLogs.toArray(new DynamicObject[0]));
        BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
    }
}
