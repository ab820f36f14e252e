/*
 * Abandons business data bills. After the registered validator, the transaction step reloads each
 * selected bill's id and status from the database, sets the status to the code "F", and writes the
 * bills back.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据单据废弃
 */
public class BizDataBillAbandonOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Loads the bill status onto the operation entities so the abandon validator can check it.
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BizDataBillAbandonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs transactionArgs) {
        DynamicObject[] dataEntities = transactionArgs.getDataEntities();
        // An empty selection returns before any query is built.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        List<Long> pkIdList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pkIdList.add(dataEntity.getLong("id"));
        }
        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        QFilter filter = new QFilter("id", "in", pkIdList);
        // Only id and billstatus are fetched, because the status is the only field this step
        // changes.
        DynamicObject[] bizDataBillArr = bizDataBillHelper.query("id,billstatus", new QFilter[]{filter});
        for (DynamicObject bizDataBillDy : bizDataBillArr) {
            // Every reloaded bill gets the same status code, whatever its current status.
            bizDataBillDy.set("billstatus", "F");
        }
        bizDataBillHelper.update(bizDataBillArr);
    }
}
