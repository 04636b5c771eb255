// Stand-in for the host platform: one fixed request context (user 1, org 100000, account fi-bd-local, tenant local, zh_CN).
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * In this stub one object serves every thread, so a request id set on one thread is seen by
     * all, unlike the platform, where each thread carries its own context.
     */
    private static final RequestContext CONTEXT = new RequestContext();

    private final TenantInfo tenantInfo = new TenantInfo("local");
    private final String traceId = UUID.randomUUID().toString().replace("-", "");
    private String requestId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    /** The context is fixed, so installing a copy of one leaves the fixed context in place. */
    public static RequestContext copyAndSet(RequestContext context) {
        return CONTEXT;
    }

    public String getUserId() {
        return "1";
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserName() {
        return "administrator";
    }

    public long getOrgId() {
        return 100000L;
    }

    public String getAccountId() {
        return "fi-bd-local";
    }

    public String getTenantId() {
        return "local";
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }

    public String getGlobalSessionId() {
        return "local-session";
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public static class TenantInfo {

        private final String name;

        public TenantInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
