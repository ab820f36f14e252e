package kd.swc.hpdi.common.entity;

/**
 * Result of a project service call: code "200" is success, "500" an error. The result may be
 * set on failure too.
 */
public class ResponseDTO<T> {

    public static final String SUCCESS_CODE = "200";

    private String code;

    private T result;

    private String errorMsg;

    public ResponseDTO(String code, T result, String errorMsg) {
        this.code = code;
        this.result = result;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }

    public String getCode() {
        return code;
    }

    public T getResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "ResponseDTO{code=" + code + ", result=" + result + ", errorMsg=" + errorMsg + "}";
    }
}
