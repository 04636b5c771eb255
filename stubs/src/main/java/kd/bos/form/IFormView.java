// Stand-in for the host platform: a form page as plug-ins see it (model, controls, states, messages, forms shown).
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares only part of the platform's IFormView, so a call to any other of its methods will not
 * compile against this stub.
 */
public interface IFormView {

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    String getServiceAppId(String pageId);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonCaptions);

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString text);

    void hideLoading();

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operateKey);

    void invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void download(String url);

    void close();
}
