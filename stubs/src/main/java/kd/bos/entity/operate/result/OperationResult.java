// Stand-in for the host platform's operation result: success, the primary keys done, the errors and a message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;

    private String message;

    private List<Object> successPkIds = new ArrayList<>();

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    /** False once the operation failed or any error was added. */
    public boolean isSuccess() {
        return success && allErrorInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** The live list of errors: validators' messages and those that plug-ins add. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }
}
