/*
 * Runs before the history-confirm transaction to disable the policy of each confirmed group's
 * current version. It reads each history entity's boid and queries that group's current-version
 * rows. It then passes their non-zero policy ids to disableHrPolicys. If that call fails, it logs
 * the error and throws, which stops the operation. When no policy id is found, nothing is called.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Title: 历史数据确认操作，执行前停用当前版本关联的policy
 */
public class PayRollActGrpHisConfirmOp extends AbstractOperationServicePlugIn implements  PayRollActGrpConstants  {

    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpCommonOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("policy");
        // Loads the policy references of the history entities.
        e.getFieldKeys().add("frpolicy");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] historyDatas = e.getDataEntities();
        // The result is null when there are no entities, and isEmpty treats null as empty.
        List<Long> ids = getCurrentPageDynamicObjects(historyDatas);
        // 查当前版本数据关联的policy id，没有则不处理
        if (!CollectionUtils.isEmpty(ids)) {
            // 调用policy的接口
            ResponseDTO<Boolean> response = handlerPolicyData(ids);
            if (!response.isSuccess()) {
                LOGGER.error("PayRollActGrpHisConfirmOp操作失败，失败信息:{}", response.getErrorMsg());
                throw new KDBizException(PayRollActGrpHelper.getDefaultErrorCode());
            }
        }

    }

    /**
     * The policy is read from the current-version row, not from the history row being confirmed.
     */
    private List<Long> getCurrentPageDynamicObjects(DynamicObject[] historyDatas) {
        if (historyDatas == null || historyDatas.length < 1) {
            return null;
        }
        List<Long> payRollActGrpIds = new ArrayList<Long>();
        for (int i = 0; i < historyDatas.length; i++) {
            DynamicObject hisDatas = historyDatas[i];
         // boid links a history row to its group, and non-positive values are skipped.
         long id = hisDatas.getLong("boid");
            if (id > 0) {
                payRollActGrpIds.add(id);
            }
        }
        SWCDataServiceHelper payRollActGrpOrm =
            new SWCDataServiceHelper(historyDatas[0].getDynamicObjectType().getName());
        QFilter idFilter = new QFilter("id", "in", payRollActGrpIds);
        // Only current-version rows are matched, so a boid with no current version adds no policy.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] payRollActGrpObjects =
            payRollActGrpOrm.query("id,name,number,policy", new QFilter[] {idFilter, currentVersionFilter});
        List<Long> policyIdList = new ArrayList<>(10);
        for (DynamicObject payRollActGrpObject : payRollActGrpObjects) {
            long policyId = payRollActGrpObject.getLong("policy.id");
            // A policy of 0 means none is set. Duplicates are kept, as in the shared-policy case.
            if (policyId != 0) {
                policyIdList.add(policyId);
            }
        }

        return policyIdList;
    }


    /**
     * Disables the given policies with a null second argument, the same call the disable operation
     * uses.
     */
    private ResponseDTO<Boolean> handlerPolicyData(List<Long> ids) {
        return PayRollActGrpHelper.disableHrPolicys(ids, null);
    }

}
