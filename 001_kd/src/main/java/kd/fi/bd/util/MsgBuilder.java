/*
 * Collects messages into one string until its length passes maxLength, after which further
 * messages are dropped until clear is called.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.utils.StringUtils;

/**
 * description: 提示信息构造器，信息超长，则不再构造
 */
public class MsgBuilder {
    /**
     * 最大长度（不大于0时不限制）
     */
    private final int maxLength;

    /**
     * 构造器
     */
    private final StringBuilder builder;

    /**
     * 构造器是否满（false-未超长，true-超长）
     */
    private boolean exceeded = false;

    public MsgBuilder(int maxLength) {
        this.maxLength = maxLength;
        this.builder = new StringBuilder();
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * The flag is sticky: once the length has passed maxLength it stays true until clear. A
     * maxLength of 0 or less never trips it.
     */
    public boolean isExceeded() {
        if(!this.exceeded) {
            this.exceeded = this.maxLength > 0 && this.builder.length() > this.maxLength;
        }
        return this.exceeded;
    }

    public StringBuilder getBuilder() {
        return this.builder;
    }

    public void appendMsg(String msg) {
        // Checked before appending, so one message may push the length past maxLength; only later
        // messages are dropped.
        if(this.isExceeded()) {
            return;
        }
        // Blank messages are ignored.
        if(StringUtils.isNotBlank(msg)) {
            this.builder.append(this.amendMsg(msg));
        }
    }

    private String amendMsg(String msg) {
        String fullStop = MultiLangPunc.fullStop();
        if(msg.charAt(msg.length() - 1) == fullStop.charAt(0)) {
            return msg;
        }
        return msg += fullStop;
    }

    public void clear() {
        this.builder.setLength(0);
        this.exceeded = false;
    }
}
