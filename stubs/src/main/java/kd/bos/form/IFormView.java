// Stand-in for the host platform's form view: model, page cache, controls, notifications, operations.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setStatus(OperationStatus status);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateView();

    void updateView(String key);

    void cacheFormShowParameter();
}
