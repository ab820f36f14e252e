/*
 * Blocks abandoning business-data records unless their bizdatastatus is "1" (pending push to
 * payroll) or "4" (push failed). Every other status, null included, adds a fatal error whose text
 * starts with the record's bizdatacode and a colon.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BizDataRecordAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billStatus = dataEntity.getString("bizdatastatus");
            String bizDataCode = dataEntity.getString("bizdatacode");
            // The literal-first equals means a null status fails the check instead of throwing.
            if (!"1".equals(billStatus) && !"4".equals(billStatus)) {
                // 1-待推送算薪
                // 4-推送算薪失败
                StringBuilder sb = new StringBuilder();
                sb.append(bizDataCode);
                sb.append(':');
                // The message becomes, for a record coded "C1", "C1:" followed by the localized
                // text.
                sb.append(ResManager.loadKDString("待推送算薪、推送算薪失败的数据才能废弃。", "BizDataRecordAbandonValidator_0", "swc-hpdi-opplugin", new Object[0]));
                String errorMsg = sb.toString();
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
