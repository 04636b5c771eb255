// Stand-in for the host platform: configuration of a form (the entity it edits).
package kd.bos.form;

public class FormConfig {

    private String formId;
    private String entityTypeId;

    public FormConfig(String formId, String entityTypeId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
