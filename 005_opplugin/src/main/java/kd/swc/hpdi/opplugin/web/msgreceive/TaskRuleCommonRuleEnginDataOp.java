/*
 * Package-private base for task rule operations. Once the transaction begins, it collects policy
 * ids from the records through TaskRuleHelper and passes them to a subclass hook that acts on
 * those policies. Every subclass inherits the loading of ruledesign and ismanualverify and the
 * range validator. A response that is not successful aborts the operation.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hpdi.opplugin.validator.TaskRuleVerifyRangeValidator;

/**
 * @description:外网端任务规则定义操作插件父类,为了减少重复代码
 */
abstract class TaskRuleCommonRuleEnginDataOp  extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(TaskRuleCommonRuleEnginDataOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("ruledesign");
        fieldKeys.add("ismanualverify");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Every subclass runs this range validator before the operation.
        args.addValidator(new TaskRuleVerifyRangeValidator());
    }

    /**
     * 由子类实现具体的引擎数据处理
     *
     * @param policyIds 引擎id
     * @return 返回结果
     */
    abstract ResponseDTO<Boolean> handlerPolicyData(List<Long> policyIds);


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] datas = args.getDataEntities();
        if (null == datas || datas.length < 1) {
            return;
        }
        // 1.查询需要处理的引擎id
        List<Long> ids = TaskRuleHelper.getAllPolicyIds(datas);
        // When the records yield no policy ids, the hook is skipped.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // 2.引擎数据处理（启用，禁用或者删除)
        ResponseDTO<Boolean> response = handlerPolicyData(ids);
        if (!response.isSuccess()) {
            LOGGER.error("PayRollActGrpEnableOp操作失败，失败信息:{}", response.getErrorMsg());
            // The response's error message is only logged; the exception carries the helper's
            // default error code.
            throw new KDBizException(TaskRuleHelper.getDefaultErrorCode());
        }
    }
}
