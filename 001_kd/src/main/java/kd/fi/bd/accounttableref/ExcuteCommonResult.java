/*
 * Collects one execution's outcome and messages. The final message list is exposed live through
 * getMsgs. Success has to be cleared explicitly, because adding messages never changes it.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 执行通用结果：是否成功及提示信息；新建时为成功、无信息
 */
public class ExcuteCommonResult {

    private boolean success = true;

    private final List<String> msgs = new ArrayList<>(4);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getMsgs() {
        return msgs;
    }

    /**
     * 空信息不记录
     */
    public void addMsg(String msg) {
        // Filters both entry points, so the list never holds null or empty strings.
        if (msg != null && !msg.isEmpty()) {
            msgs.add(msg);
        }
    }

    /**
     * A null collection is ignored, and each element goes through addMsg; for example, ["a", "",
     * null] adds only "a".
     */
    public void addMsgs(Collection<String> newMsgs) {
        if (newMsgs != null) {
            for (String msg : newMsgs) {
                addMsg(msg);
            }
        }
    }

    @Override
    public String toString() {
        return "ExcuteCommonResult{success=" + success + ", msgs=" + msgs + '}';
    }
}
