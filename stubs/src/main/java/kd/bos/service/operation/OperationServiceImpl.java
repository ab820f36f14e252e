// Stand-in for the host platform's operation service: runs an operation by key on the rows' entity through the operation dispatcher.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities == null || dataEntities.length == 0 ? null
                : dataEntities[0].getDataEntityType().getName();
        return OperationDispatcher.execute(operationKey, entity, dataEntities, option);
    }

    public OperationResult invokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        return localInvokeOperation(operationKey, dataEntities, option);
    }
}
