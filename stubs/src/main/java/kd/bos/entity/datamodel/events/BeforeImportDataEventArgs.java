// Stand-in for the host platform: the event before one imported row is set into the model; can cancel it.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {

    private final Map<String, Object> sourceData;
    private boolean cancel;
    private String cancelMessage;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
