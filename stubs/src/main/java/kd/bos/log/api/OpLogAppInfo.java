// Stand-in for the host platform: an audit log entry whose operation name and description come from resource texts.
package kd.bos.log.api;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    private String keyWord;
    private String opKey;

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        setOpName(opName == null ? opKey : opName.loadKDString());
    }

    /** The description text's placeholders take the params. */
    public void setOpDesc(MultiLangEnumBridge opDesc, String... params) {
        setOpDescription(opDesc == null ? null : ResManager.format(opDesc.loadKDString(), (Object[]) params));
    }
}
