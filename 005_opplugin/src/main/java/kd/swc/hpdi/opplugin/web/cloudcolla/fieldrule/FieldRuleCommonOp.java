/*
 * Base operation plugin that, once the operation transaction begins, collects the policy id
 * referenced by each record and hands the list to a subclass hook that acts on those policies. The
 * policy field is requested in onPreparePropertys so that policy.id can be read from every record.
 * A response that is not successful aborts the operation with a business exception.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla.fieldrule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 *  流程引擎操作插件父类,为了减少重复代码
 */
public abstract class FieldRuleCommonOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(FieldRuleCommonOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the policy reference so that beginOperationTransaction can read policy.id from
        // each record.
        e.getFieldKeys().add("policy");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] datas = e.getDataEntities();
        // When the operation carries no records, the method returns and the hook is not called.
        if (null == datas || datas.length < 1) {
            return;
        }
        // 1.查询需要处理的流程引擎
        List<Long> policyIds = Arrays.stream(datas).map(obj -> obj.getLong("policy.id")).collect(Collectors.toList());
        // The list holds one id per record and keeps duplicates, so it is empty only when there
        // were no records to map.
        if (CollectionUtils.isEmpty(policyIds)) {
            return;
        }
        // 2.引擎数据处理（启用，禁用或者删除)
        ResponseDTO<Boolean> response = handlerPolicyData(policyIds);
        if (!response.isSuccess()) {
            LOGGER.error("PayRollActGrpEnableOp操作失败，失败信息:{}", response.getErrorMsg());
            // Throwing here stops the operation. The response's error message goes only to the
            // log, and the exception carries the helper's default error code.
            throw new KDBizException(PayRollActGrpHelper.getDefaultErrorCode());
        }
    }

    /**
     * 1.启用引擎
     * 2.禁用引擎
     * 3.删除引擎
     * @param policyIds 流程引擎id
     * @return 处理结果
     */
    public abstract ResponseDTO<Boolean> handlerPolicyData(List<Long> policyIds);
}
