/*
 * Operation plugin for submitting a business-data bill. It adds the shared bill field keys before
 * the data is loaded, then registers the submit validator that checks each bill before the
 * operation runs.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillSubmitValidator;

/**
 * 业务数据-提交保存
 *
 */
public class BizDataBillSubmitOp extends AbstractOperationServicePlugIn implements BizDataBillConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The loaded bill must carry every field the validator reads, so the shared key list from
        // BizDataHelper is added here.
        BizDataHelper.addFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A new validator instance is created for each operation run.
        e.addValidator(new BizDataBillSubmitValidator());
    }

}
