// Stand-in for the rule designer's validation result: success unless a message says otherwise.
package kd.bos.ext.hr.ruleengine.infos;

public class RuleValidateInfo {

    private boolean success = true;

    private String message;

    public boolean isSuccess() {
        return success;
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
}
