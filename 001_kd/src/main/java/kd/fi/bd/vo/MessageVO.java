/*
 * Instances come only from the two static factories because the constructor is private. Code, name
 * and type are fixed once built, while proxyOrgId is set only by ofDelay.
 */
package kd.fi.bd.vo;

/**
 * 校验信息：编码、内容及结果类型；延迟时带上需等待的代理组织
 */
public class MessageVO {

    public enum Type {
        FAILED, SKIP, DELAY
    }

    private final String code;
    private final String name;
    private final Type type;
    /**
     * Not final because ofDelay sets it right after construction. It stays null for every message
     * built through of, even one of type DELAY.
     */
    private Long proxyOrgId;

    private MessageVO(String code, String name, Type type) {
        this.code = code;
        this.name = name;
        this.type = type;
    }

    public static MessageVO of(String code, String name, Type type) {
        return new MessageVO(code, name, type);
    }

    /**
     * Sets the type to DELAY itself, so the caller supplies only the org to wait for.
     */
    public static MessageVO ofDelay(String code, String name, Long proxyOrgId) {
        MessageVO messageVO = new MessageVO(code, name, Type.DELAY);
        messageVO.proxyOrgId = proxyOrgId;
        return messageVO;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Long getProxyOrgId() {
        return proxyOrgId;
    }

    @Override
    public String toString() {
        return "MessageVO{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", proxyOrgId=" + proxyOrgId +
                '}';
    }
}
