/*
 * Immutable identity of a registered service, with all three parts fixed in the constructor and
 * exposed read-only. toString joins them with hyphens in cloud, app, serviceName order; a null
 * part appears as the text null.
 */
package kd.fi.bd.accounttableref;

/**
 * 注册的科目表版本化业务服务：云、应用及服务名
 */
public class AccountTableRefService {

    private final String cloud;

    private final String app;

    private final String serviceName;

    public AccountTableRefService(String cloud, String app, String serviceName) {
        this.cloud = cloud;
        this.app = app;
        this.serviceName = serviceName;
    }

    public String getCloud() {
        return cloud;
    }

    public String getApp() {
        return app;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * cloud-app-serviceName，如 fi-bd-CommonFormImpl
     */
    @Override
    public String toString() {
        return cloud + "-" + app + "-" + serviceName;
    }
}
