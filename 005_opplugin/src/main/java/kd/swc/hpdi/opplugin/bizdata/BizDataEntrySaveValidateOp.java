/*
 * Save-time check plugin for business-data entries. It reads the OPERATE_SRC option variable to
 * pick between the import validator and the normal validator, and it adds a fixed list of entry
 * field keys so the chosen validator gets those properties loaded.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataEntrySaveImportValidator;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataEntrySaveValidator;

/**
 * 业务数据-保存校验
 * <br>
 * 根据操作来源使用对应的校验器
 */
public class BizDataEntrySaveValidateOp extends AbstractOperationServicePlugIn {

    /**
     * This is compared against the OPERATE_SRC option value.
     */
    private static final String IMPORT = "import";

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        // Passing null as the default means that a missing OPERATE_SRC variable returns null.
        String opSrc = getOption().getVariableValue("OPERATE_SRC", null);
        // 来源为导入时使用导入校验器
        if (IMPORT.equals(opSrc)) {
            // Only the exact value "import" picks the import validator. A null or any other value
            // falls through to the normal validator.
            eventArgs.addValidator(new BizDataEntrySaveImportValidator());
        } else {
            eventArgs.addValidator(new BizDataEntrySaveValidator());
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        List<String> fieldKeys = eventArgs.getFieldKeys();
        addFieldKeys(fieldKeys);
    }

    /**
     * 业务数据固定要用的字段
     *
     * @param fieldKeys
     */
    private void addFieldKeys(List<String> fieldKeys) {
        // Every key here is added on each load, whichever validator is chosen, so both validators
        // can rely on these fields being present.
        fieldKeys.add("bizdatabillid");// 业务数据单据id
        fieldKeys.add("empposorgrel");// 任职经历ID
        fieldKeys.add("bizdate");// 业务日期
        fieldKeys.add("relationdata");// 关联业务数据
        fieldKeys.add("currency");// 币别
        fieldKeys.add("calfrequency");// 计薪频率
        fieldKeys.add("effectivedateent");// 生效开始
        fieldKeys.add("expirydateent");// 生效截止
        fieldKeys.add("updateexpirydate");// 是否修改截止
        fieldKeys.add("updateddesc");// 修改说明
        fieldKeys.add("remark");// 备注
        fieldKeys.add("dataapprovestatus");// 数据审核状态
        fieldKeys.add("approvedesc");// 审核说明
        fieldKeys.add("bizdatastatus");// 业务数据状态
        fieldKeys.add("errormsg");// 错误信息
        fieldKeys.add("submiterror");// 提交错误
        fieldKeys.add("bizdatacode");// 业务数据编号
        fieldKeys.add("bizitem");// 业务项目
        fieldKeys.add("value");// 业务数据
        fieldKeys.add("effectivedate");// 生效日期
        fieldKeys.add("expirydate");// 截止日期
    }
}
