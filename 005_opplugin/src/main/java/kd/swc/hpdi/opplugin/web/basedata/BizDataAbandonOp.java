/*
 * Abandons business data rows inside the operation transaction, after the registered validator has
 * been attached. The selected ids are used to reload each row with the fields that the log and
 * salary-status steps read. Each row gets an operate-log entry with its old and new status, and
 * its status is set to the disabled code. Submitted rows are also collected into a table keyed by
 * data code and application number. The rows, the logs and that table are then written in this
 * order.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;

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
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 业务数据废弃
 */
public class BizDataAbandonOp extends AbstractOperationServicePlugIn {
    /**
     * Adds the status and code fields to the keys loaded for the operation's entities, so the
     * validator and later steps can read them from the entities.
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
        args.addValidator(new BizDataAbandonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs transactionArgs) {
        DynamicObject[] dataEntities = transactionArgs.getDataEntities();
        // With no entities there is nothing to abandon, and returning here means no query runs
        // with an empty id list.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        List<Long> pkIdList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pkIdList.add(dataEntity.getLong("id"));
        }
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        QFilter bizDataFilter = new QFilter("id", "in", pkIdList);

        // The operation entities carry only the prepared keys, so the rows are reloaded with the
        // extra fields that assembleOperateLogForStatus and the status table use, such as applyno,
        // submission and the org relation.
        DynamicObject[] bizDataArr = bizDataHelper.query(
                "id,bizdatastatus,bizdatacode,applyno,submission,empposorgrel,salaryfile,empposorgrel.adminorg,bizitemgroup,bizitem,bizdatadim",
                new QFilter[]{bizDataFilter});

        List<DynamicObject> waitSaveOperateLogs = new ArrayList<>(bizDataArr.length);
        Table<String, String, String> statusTable = HashBasedTable.create();
        for (DynamicObject bizDataDy : bizDataArr) {
            // The old-status description is read before the status is changed on the next line, so
            // the log records the move from the stored status to the disabled one; the record
            // variant passes true where this passes false.
            waitSaveOperateLogs.add(BizDataRollBackHelper.assembleOperateLogForStatus(bizDataDy, false,
                    BizDataStatusEnum.getDesc(bizDataDy.getString("bizdatastatus")),
                    BizDataStatusEnum.DISABLED.getDesc(), BizDataOperateEnum.OPERATE_ABANDON.getCode()));
            bizDataDy.set("bizdatastatus", BizDataStatusEnum.DISABLED.getCode());
            // Only rows whose submission is "1" enter the table; the value read back is already
            // the disabled code. For example, code X with applyno Y gives cell (X, Y) set to the
            // disabled code, and a repeated (X, Y) pair overwrites the earlier cell.
            if ("1".equals(bizDataDy.getString("submission"))) {
                statusTable.put(bizDataDy.getString("bizdatacode"),
                        bizDataDy.getString("applyno"),
                        bizDataDy.getString("bizdatastatus"));
            }
        }
        // The rows are written first, then the operate logs, then the transfer salary status for
        // the submitted rows.
        bizDataHelper.update(bizDataArr);
        HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(waitSaveOperateLogs.toArray(new DynamicObject[0]));
        BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
    }
}
