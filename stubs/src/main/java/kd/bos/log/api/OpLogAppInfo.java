// Stand-in for the host platform: an audit log entry whose operation name and description come from resource texts.
package kd.bos.log.api;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    /** The key word is not written out here. */
    public void setKeyWord(String keyWord) {
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        setOpName(opName == null ? opKey : opName.loadKDString());
    }

    /** The description text's placeholders take the params. */
    public void setOpDesc(MultiLangEnumBridge opDesc, String... params) {
        setOpDescription(opDesc == null ? null : ResManager.format(opDesc.loadKDString(), (Object[]) params));
    }
}
