// Stand-in for the host platform: the data model of a form page, kept in memory.
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class FormDataModel extends AbstractFormDataModel implements IBillModel {

    private String pageId;

    public FormDataModel() {
    }

    public FormDataModel(String entityName) {
        super(entityName);
    }

    public FormDataModel(MainEntityType entityType) {
        super(entityType);
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
