/*
 * Dialog plugin where the user chooses a business application and then opens the fa_billparam bill
 * list for it. The application picker is restricted to one fixed business cloud and to type "0".
 * Pressing OK with no application selected shows a tip. Otherwise the list opens in a new main
 * tab, with the cloud id and chosen application id passed as custom parameters.
 */
package kd.fi.bd.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @description 单据参数设置插件
 */
public class BillParamPlugin extends AbstractFormPlugin {
    private static final String OK_BTN = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(OK_BTN);
        BasedataEdit bizAppEdit = (BasedataEdit) this.getControl("bizapp");
        // The same cloud id is used here and in the custom parameter set in click, so the picker
        // and the opened list refer to the same cloud.
        bizAppEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("bizcloud", "=", "83bfebc8000002ac"));
            qFilters.add(new QFilter("type", "=", "0"));
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (OK_BTN.equals(key)) {
            // bizapp_id is the id of the picked application. Blank means nothing was chosen, so
            // the dialog stays open.
            String bizAppId = (String) getModel().getValue("bizapp_id");
            if (StringUtils.isBlank(bizAppId)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5e94\u7528\u3002", "BillParamPlugin_0", "fi-bd-formplugin"));
                return;
            }
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_billparam");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The list page receives the cloud and application as custom parameters, so it can
            // work out which application's bill parameters to show.
            parameter.setCustomParam("bizcloud", "83bfebc8000002ac");
            parameter.setCustomParam("bizapp", bizAppId);

            this.getView().showForm(parameter);
        }
    }

}
