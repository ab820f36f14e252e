// Stand-in for the host platform's operation helper: runs an operation by key on an entity through the operation dispatcher.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationDispatcher;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationDispatcher.execute(operationKey, entityNumber, dataEntities, option);
    }
}
