/*
 * Pushes business-data rows to salary calculation. The validator screens the rows first. After the
 * operation transaction, the rows are split by bill type: type "2" goes to
 * UpdateTransSalaryService, and all other types go together to AddTransSalaryService. When the
 * operation succeeds, a message tells the user to refresh the list to see the push result.
 */
package kd.swc.hpdi.opplugin.bizdata;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.business.service.UpdateTransSalaryService;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataCalSalaryValidator;

/**
 * 业务数据-推送算薪
 *
 */
public class BizDataCalSalaryOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // These keys decide which properties are loaded on each row. The validator and both push
        // services read from this set, including the nested bizitemgroup ids and billtype, which
        // the grouping below uses.
        fieldKeys.add("id");
        fieldKeys.add("bizdatastatus");
        fieldKeys.add("batchnum");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("salaryfile");
        fieldKeys.add("payrollgrp");
        fieldKeys.add("bizitemgroup");
        fieldKeys.add("bizitemgroup.calperiodtype.id");
        fieldKeys.add("bizitemgroup.createorg.id");
        fieldKeys.add("bizitem");
        fieldKeys.add("currency");
        fieldKeys.add("effectivedate");
        fieldKeys.add("expirydate");
        fieldKeys.add("bizdatacode");
        fieldKeys.add("description");
        fieldKeys.add("value");
        fieldKeys.add("transsalaryerror");
        fieldKeys.add("submitdate");
        fieldKeys.add("errormsg");
        fieldKeys.add("billtype");
        fieldKeys.add("depemp");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizDataCalSalaryValidator());
    }

    /**
     * 推送算薪，按单据类型分组后分别调用对应的推送服务
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] bizDataArr = args.getDataEntities();
        // Rows are grouped by the billtype string. If a row has a null billtype, groupingBy
        // throws, because it rejects null keys.
        Map<String, List<DynamicObject>> collect = Arrays.stream(bizDataArr)
                .collect(Collectors.groupingBy(bizData -> bizData.getString("billtype")));
        // 变动与社保
        if (!CollectionUtils.isEmpty(collect.get("2"))) {
            // Type "2" rows are pushed first, in a single call. Any other types go afterwards
            // through the other service.
            BizDataHelper.getTransSalaryService(UpdateTransSalaryService.class)
                    .transSalary(collect.get("2"), OperateStep.HAND_TRANS_SALARYA.getCode());
        }

        // A capacity of 10 is only a starting size, and the list grows as needed.
        List<DynamicObject> bizDataList = Lists.newArrayListWithCapacity(10);
        collect.forEach((key, val) -> { // 增补薪 & 调薪
            // Every group except "2" is merged into one list. For example, if groups "1" and "3"
            // hold 4 and 2 rows, one call sends all 6.
            if (!"2".equals(key)) {
                bizDataList.addAll(val);
            }
        });

        // The second service is skipped when only type "2" rows were present.
        if (!CollectionUtils.isEmpty(bizDataList)) {
            BizDataHelper.getTransSalaryService(AddTransSalaryService.class)
                    .transSalary(bizDataList, OperateStep.HAND_TRANS_SALARYA.getCode());
        }
    }

    /**
     * The message is set only when the operation result reports success, so a failed run keeps the
     * framework's own messages.
     */
    public void onReturnOperation(ReturnOperationArgs args) {

        // 判断是否提交成功
        final boolean isSucc = args.getOperationResult().isSuccess();
        // 提交成功
        if (isSucc) {
            getOperationResult().setMessage(HPDIResMgrOpPlugin.getMsgOfTransSalaryProcess());
        }
    }
}
