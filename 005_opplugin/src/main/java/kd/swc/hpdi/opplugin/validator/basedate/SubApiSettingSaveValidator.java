/*
 * Validates the API entries of an external-interface setting on save, adding non-fatal errors. For
 * each entry it records the API name when the entry converts to a business object but has no
 * target object, and checks every output row's field key against a naming pattern. Missing-object
 * names from all entries are collected and reported in one message per setting after the loop,
 * while bad field keys are reported in one message per entry.
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 外部接口配置-校验
 *
 */
public class SubApiSettingSaveValidator extends AbstractValidator {
    /**
     * Matches any run of characters other than letters, digits and underscore, or a digit at the
     * start; "abc_1" passes, while "1abc", "a-b" and keys with non-ASCII letters fail, since
     * Java's \w covers only ASCII by default.
     */
    private static final Pattern ILLEGAL_KEY_PATTERN = Pattern.compile("[^\\w\\d_]+|^\\d");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObject = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntities = dataObject.getDynamicObjectCollection("entryentity");
            // A missing or empty entryentity collection is handled by the early return in
            // validateEntryEntity.
            this.validateEntryEntity(dataEntity, entryEntities);
        }
    }

    /**
     * 校验分录数据
     */
    private void validateEntryEntity(ExtendedDataEntity dataEntity,
                                     DynamicObjectCollection entryEntities) {
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }

        List<String> apiNameList = new ArrayList<>(entryEntities.size());
        for (DynamicObject entryEntity : entryEntities) {
            String targetObjectName = this.validateTargetObject(dataEntity, entryEntity);
            if (!SWCStringUtils.isEmpty(targetObjectName)) {
                apiNameList.add(targetObjectName);
            }
            this.validateMapFieldKey(dataEntity, entryEntity);
        }
        // All names go into one message; APIs P and Q are joined as P”、“Q inside the quoted
        // placeholder.
        if (!CollectionUtils.isEmpty(apiNameList)) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("请按要求填写API参数配置“{0}”的“业务对象”。", "SubApiSettingSaveValidator_0",
                            "swc-hpdi-opplugin",
                            apiNameList.stream().collect(Collectors.joining("”、“"))));
        }

    }

    private void validateMapFieldKey(ExtendedDataEntity dataEntity, DynamicObject entryEntity) {
        DynamicObjectCollection outputSubEntryEntity = entryEntity.getDynamicObjectCollection("outputsubentryentity");
        if (CollectionUtils.isEmpty(outputSubEntryEntity)) {
            return;
        }
        List<String> outputErrorMsg = new ArrayList<>(outputSubEntryEntity.size());
        for (int i = 0; i < outputSubEntryEntity.size(); i++) {
            DynamicObject dynamicObject = outputSubEntryEntity.get(i);
            int seq = dynamicObject.getInt("seq");
            String mapFieldKey = dynamicObject.getString("mapfieldkey");
            // Empty keys are not checked by this validator.
            if (!SWCStringUtils.isEmpty(mapFieldKey)) {
                Matcher matcher = ILLEGAL_KEY_PATTERN.matcher(mapFieldKey);
                // find() is used rather than matches(), so one illegal character anywhere in the
                // key fails it.
                if (matcher.find()) {
                    // Reported row numbers are positions in the collection counted from 1, not the
                    // seq field; failing first and third rows produce "1、3".
                    outputErrorMsg.add(String.valueOf(i + 1));
                }
            }
        }
        if (!CollectionUtils.isEmpty(outputErrorMsg)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                    "API参数配置中“{0}”的返回参数的第{1}行“对应字段标识”不符合规范，请重新填写。", "SubApiSettingSaveValidator_1",
                    "swc-hpdi-opplugin",
                    entryEntity.getString("apideploy.name"),
                    outputErrorMsg.stream().collect(Collectors.joining("、"))));
        }
    }

    /**
     * 转换业务对象但未填写业务对象时，返回API名称
     */
    private String validateTargetObject(ExtendedDataEntity dataEntity, DynamicObject entryEntity) {
        boolean isConvertObject = entryEntity.getBoolean("isconvertobject");
        // Entries that do not convert never need a target object, so null tells the caller there
        // is nothing to report.
        if (!isConvertObject) {
            return null;
        }
        DynamicObject targetObject = entryEntity.getDynamicObject("targetobject");
        if (targetObject == null) {
            return entryEntity.getString("apideploy.name");
        }
        return null;

    }
}
