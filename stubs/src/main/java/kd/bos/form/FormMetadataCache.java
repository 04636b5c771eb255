// Stand-in for the host platform: form configurations by form id (a form edits the entity of the same id unless registered otherwise).
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, id -> new FormConfig(id, id));
    }
}
