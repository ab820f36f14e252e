/*
 * Checks the required header fields of a business-data bill for its bill type, then saves the bill
 * and switches the form to modify.
 */
package kd.swc.hpdi.business.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 业务数据新增编辑的帮助类
 */
public class BizDataBillHelper {

    /**
     * Validation failure cancels args and returns false. A save that reports a message returns
     * false but leaves args uncancelled. A true result means the bill was saved and "modify" was
     * invoked.
     */
    public static boolean checkAndSaveBaseData(IFormView formView, BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        String billNo = dataEntity.getString("billno");
        String billName = dataEntity.getString("billname");
        DynamicObject adminOrgObj = dataEntity.getDynamicObject("adminorg");
        DynamicObject bizItemGroupObj = dataEntity.getDynamicObject("bizitemgroup");
        String billType = formView.getModel().getDataEntity().getString("billtype");
        // Bill type "1" also requires calperiod. Type "2" requires the other four fields. Any
        // other type, null included, skips validation and goes straight to saving.
        if ("1".equals(billType)) {
            if (SWCStringUtils.isEmpty(billNo) || SWCStringUtils.isEmpty(billName)
                    || SWCObjectUtils.isEmpty(adminOrgObj) || SWCObjectUtils.isEmpty(bizItemGroupObj)
                    || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("calperiod"))) {
                formView.showTipNotification(
                        ResManager.loadKDString("请先填写单据编号、单据名称、行政组织、业务数据模板、薪资期间",
                                "BizDataBillNewEntryPlugin_0",
                                "swc-hpdi-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return false;
            }
        } else if (SWCStringUtils.equals(billType, "2")) {
            if (SWCStringUtils.isEmpty(billNo) || SWCStringUtils.isEmpty(billName)
                    || SWCObjectUtils.isEmpty(adminOrgObj) || SWCObjectUtils.isEmpty(bizItemGroupObj)) {
                formView.showTipNotification(
                        ResManager.loadKDString("请先填写单据编号、单据名称、行政组织、业务数据模板",
                                "BizDataBillNewEntryPlugin_1",
                                "swc-hpdi-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
        // The is_self_save variable set to "true" travels with the save operation in its option,
        // so save handlers can read it.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("is_self_save", "true");
        OperationResult operationResult = formView.invokeOperation("save", operateOption);
        String resultMessage = operationResult.getMessage();
        // Any non-empty message from the save result counts as failure, and the form is not
        // switched to modify.
        if (SWCStringUtils.isNotEmpty(resultMessage)) {
            // 保存未成功返回
            return false;
        }
        formView.invokeOperation("modify");
        return true;
    }
}
