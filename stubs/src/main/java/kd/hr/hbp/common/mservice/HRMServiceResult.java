// Stand-in for the maker's micro-service result: success, or failure with a message.
package kd.hr.hbp.common.mservice;

import java.io.Serializable;

public class HRMServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;

    private final String message;

    private HRMServiceResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static HRMServiceResult success() {
        return new HRMServiceResult(true, null);
    }

    public static HRMServiceResult fail(String message) {
        return new HRMServiceResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
