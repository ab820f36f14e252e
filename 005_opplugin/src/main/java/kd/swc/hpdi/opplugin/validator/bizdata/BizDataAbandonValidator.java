/*
 * Rejects abandoning any business data record whose bizdatastatus is not one of the two allowed
 * codes. Each rejected record gets its own fatal error, so every record in the batch is checked
 * and only the failing ones are marked.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 业务数据校验器
 */
public class BizDataAbandonValidator extends AbstractValidator {

    public BizDataAbandonValidator() {
    }

    /**
     * 只有状态为1或4的业务数据才能废弃
     */
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billStatus  = dataEntity.getString("bizdatastatus");
            String bizDataCode = dataEntity.getString("bizdatacode");
            // A null or empty status fails both equality checks, so a record with no status is
            // also rejected.
            if(!"1".equals(billStatus) && !"4".equals(billStatus)){
                StringBuilder sb = new StringBuilder();
                // The record's bizdatacode is put in front of the localized text, separated by a
                // colon, so the user can tell which record in a batch the message belongs to.
                sb.append(bizDataCode).append(':');
                sb.append(ResManager.loadKDString("待推送算薪、推送算薪失败的数据才能废弃。", "BizDataAbandonValidate_0", "swc-hpdi-opplugin", new Object[0]));
                String errorMsg = sb.toString();
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
