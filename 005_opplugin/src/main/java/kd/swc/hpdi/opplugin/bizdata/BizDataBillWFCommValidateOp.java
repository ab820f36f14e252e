/*
 * Operation plugin that runs the common workflow checks on business-data bills. It loads the
 * shared bill field keys and then registers BizDataBillWFCommValidator, so the bills reach the
 * validator with those fields filled.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillWFCommValidator;

/**
 * 业务数据-通用工作流校验服务
 *
 */
public class BizDataBillWFCommValidateOp extends AbstractOperationServicePlugIn implements BizDataBillConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // This uses the same shared field list as the submit plugin, so both validators see the
        // same loaded properties.
        BizDataHelper.addFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This plugin registers only this validator.
        e.addValidator(new BizDataBillWFCommValidator());
    }

}
