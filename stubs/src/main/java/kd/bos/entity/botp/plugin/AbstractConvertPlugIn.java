// Stand-in for the host platform: base of push/convert plug-ins; the host hands in the source entity type.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public void setSrcMainType(MainEntityType srcMainType) {
        this.srcMainType = srcMainType;
    }

    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }
}
