// Stand-in for the host platform's operation error: code, level, message and the row's primary key.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String errorCode;

    private String errorLevel;

    private String message;

    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String errorLevel, String message, Object pkValue) {
        this.errorCode = errorCode;
        this.errorLevel = errorLevel;
        this.message = message;
        this.pkValue = pkValue;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return message;
    }
}
