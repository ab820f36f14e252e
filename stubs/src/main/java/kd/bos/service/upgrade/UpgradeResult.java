// Stand-in for the host platform's upgrade step result.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;

    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
