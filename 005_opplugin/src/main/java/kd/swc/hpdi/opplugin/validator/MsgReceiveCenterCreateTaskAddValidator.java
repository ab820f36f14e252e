/*
 * Rejects creating a collaboration task for a business event that is already held by an enabled
 * collaboration task. It collects the number of every record in the batch. It then runs one query
 * on the current collaboration task entity for enabled tasks whose event entry carries one of
 * those numbers. It maps each event number to its task number and flags each batch record whose
 * number appears in that map.
 */
package kd.swc.hpdi.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 协作任务新增校验： <br>
 * 1、创建协作任务时，业务事件重复；
 * </p>
 *
 */
public class MsgReceiveCenterCreateTaskAddValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Gathers every record's number so a single "in" filter covers the whole batch in one
        // query.
        List<String> numbers = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String number = dataEntity.getDataEntity().getString("number");
            numbers.add(number);
        }
        // orgmsgrecvcenter是协作任务中心分录-业务事件
        SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper(HPDICloudCollaHelper.getInstance()
            .getCurrentCollaTaskNumber());
        QFilter numberFilter = new QFilter("orgmsgrecvcenter.number", "in", numbers);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] existTaskCenter = taskCenterOrm.query("orgmsgrecvcenter.number,number",
            new QFilter[] {numberFilter, enableFilter});
        // No enabled task holds any of these events, so no record can conflict and no error is
        // added.
        if (existTaskCenter == null || existTaskCenter.length == 0) {
            return;
        }

        // Keyed by event number. If several enabled tasks hold the same event, the last row read
        // wins, and its task number is the one shown in the message. Example: batch numbers E1 and
        // E2 with an enabled task T9 listing E1 give the map E1→T9, so only the E1 record gets an
        // error naming T9.
        Map<String, String> errorMsgNumbers = new HashMap<>(16);
        for (DynamicObject taskCenter : existTaskCenter) {
            errorMsgNumbers.put(taskCenter.getString("orgmsgrecvcenter.number"), taskCenter.getString("number"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String number = data.getString("number");
            String taskCenterNumer = errorMsgNumbers.get(number);
            if (SWCStringUtils.isNotEmpty(taskCenterNumer)) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("该业务事件已经存在协作任务{0}，无法重复创建，请先废弃协作任务。",
                        "MsgReceiveCenterCreateTaskAddValidator_0", "swc-hpdi-opplugin",
                        taskCenterNumer));
            }
        }

    }
}
