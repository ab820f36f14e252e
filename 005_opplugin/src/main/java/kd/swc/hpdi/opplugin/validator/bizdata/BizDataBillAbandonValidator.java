/*
 * Rejects abandoning any batch-entry bill whose billstatus is not "A", adding a fatal error to
 * each such bill while still checking the rest.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 业务数据批录单校验器
 */
public class BizDataBillAbandonValidator extends AbstractValidator {

    public BizDataBillAbandonValidator() {
    }

    /**
     * 只有暂存状态的单据才能废弃
     */
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billStatus  = dataEntity.getString("billstatus");
            // A bill with a null status also fails this check; the message is the same for every
            // rejected bill and names no bill.
            if(!"A".equals(billStatus)){
                String errorMsg = ResManager.loadKDString("暂存的单据才能废弃。", "BizDataBillAbandonValidator_0", "swc-hpdi-opplugin", new Object[0]);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
