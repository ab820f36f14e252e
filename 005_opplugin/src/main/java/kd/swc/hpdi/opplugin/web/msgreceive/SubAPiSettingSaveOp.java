/*
 * Save operation for subscription API settings. It loads the mapping, deployment, conversion,
 * target and field source fields, and registers two validators: one for the setting and one for
 * its mapped field keys.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.opplugin.validator.basedate.SubApiSettingMappedFieldKeySaveValidator;
import kd.swc.hpdi.opplugin.validator.basedate.SubApiSettingSaveValidator;

/**
 * 订阅接口设置保存操作
 */
public class SubAPiSettingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fieldKeys = args.getFieldKeys();
        // These fields are loaded so the records carry them during the save. apideploy.name brings
        // the deployment's name along with the reference.
        fieldKeys.add("mapfieldkey");
        fieldKeys.add("apideploy");
        fieldKeys.add("apideploy.name");
        fieldKeys.add("isconvertobject");
        fieldKeys.add("targetobject");
        fieldKeys.add("targetobject");
        fieldKeys.add("fieldsource");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Adding to getValidators after the superclass call keeps any validators the superclass
        // registered. Both validators run on the same save.
        args.getValidators().add(new SubApiSettingSaveValidator());
        args.getValidators().add(new SubApiSettingMappedFieldKeySaveValidator());
    }
}
