// Stand-in for the host platform's form operation: the key and option behind before/afterDoOperation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.IEntityOperate;

public class FormOperate implements IEntityOperate {

    private final String operateKey;

    private final OperateOption option;

    private String confirmMessage;

    private boolean cancelRefresh;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    /**
     * This is only kept: no confirmation is shown before the operation, unlike the platform.
     */
    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }
}
