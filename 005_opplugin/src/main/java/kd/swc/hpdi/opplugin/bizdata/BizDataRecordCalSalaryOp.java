/*
 * Pushes to salary calculation the business data linked to the void records selected in the
 * operation. After the transaction, it collects the record ids and queries the hpdi_bizdata rows
 * whose bizdatarecord is among them. It then splits those rows by bill type between the update and
 * add push services, the same way the bill-level push does. It always ends by showing the
 * push-finished message.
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.business.service.UpdateTransSalaryService;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataCalSalaryValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据作废记录-推送算薪
 */
public class BizDataRecordCalSalaryOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizDataCalSalaryValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Only the id is read from the selected records. The business data itself is queried
        // separately with its own column list.
        fieldKeys.add("id");
        fieldKeys.add("bizdatacode");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] bizDataRecordArr = args.getDataEntities();
        // These ids are the void-record ids, not business-data ids, and they are matched against
        // the bizdatarecord field in the query below.
        List<Long> bizDataRecordIds = Arrays.stream(bizDataRecordArr)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());

        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        // 根据业务数据作废记录id查询业务数据
        QFilter bizDataFilter = new QFilter("bizdatarecord", "in", bizDataRecordIds);
        // The query loads only the columns named here, so the push services receive rows that hold
        // just id, bizdatacode, billtype, depemp and bizitemgroup.
        DynamicObject[] bizDataArr = bizDataHelper.query("id, bizdatacode, billtype, depemp, bizitemgroup", new QFilter[]{bizDataFilter});

        // 按单据类型分组
        Map<String, List<DynamicObject>> collect = Arrays.stream(bizDataArr)
                .collect(Collectors.groupingBy(bizData -> bizData.getString("billtype")));
        // 变动与社保
        if (!CollectionUtils.isEmpty(collect.get("2"))) {
            // Type "2" rows go to UpdateTransSalaryService in one call, before the other types.
            BizDataHelper.getTransSalaryService(UpdateTransSalaryService.class)
                    .transSalary(collect.get("2"), OperateStep.HAND_TRANS_SALARYA.getCode());
        }

        // This gathers every bill type other than "2" into one batch for AddTransSalaryService.
        List<DynamicObject> bizDataList = Lists.newArrayListWithCapacity(10);
        collect.forEach((key, val) -> { // 增补薪 & 调薪
            if (!"2".equals(key)) {
                bizDataList.addAll(val);
            }
        });

        // If no row of another type exists, no add-service call is made.
        if (!CollectionUtils.isEmpty(bizDataList)) {
            BizDataHelper.getTransSalaryService(AddTransSalaryService.class)
                    .transSalary(bizDataList, OperateStep.HAND_TRANS_SALARYA.getCode());
        }
    }

    /**
     * 操作后处理，推送算薪 - 仅显示信息
     */
    public void onReturnOperation(ReturnOperationArgs args) {

        // The message is set without checking whether the operation succeeded, unlike the
        // bill-level push plugin.
        this.getOperationResult().setMessage(HPDIResMgrOpPlugin.getMsgOfTransSalaryProcess());
    }

}
