// Stand-in for the host platform's validator base: the operation dispatcher hands it the rows and keys, runs validate() and keeps its messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private OperateOption option;

    private String operateKey;

    private String entityKey;

    private String operationName;

    private ValidateContext validateContext;

    private OperationResult operationResult;

    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();

    /** Called by the operation dispatcher before validate(); messages go into the given result. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey,
            String entityKey, String operationName, ValidateContext validateContext, OperationResult operationResult) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.entityKey = entityKey;
        this.operationName = operationName;
        this.validateContext = validateContext;
        this.operationResult = operationResult;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    /** The rows this validator has reported. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pkValue = dataEntity == null ? null : dataEntity.getDataEntity().getPkValue();
        operationResult.getAllErrorInfo().add(new OperateErrorInfo(getClass().getSimpleName(), String.valueOf(level),
                message, pkValue));
        if (dataEntity != null && !falseDataEntities.contains(dataEntity)) {
            falseDataEntities.add(dataEntity);
        }
    }
}
