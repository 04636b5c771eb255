/*
 * Single shared application descriptor created with the code "bd"; its three module methods return
 * the parent's values unchanged.
 */
package kd.fi.bd.util;

/**
 * 会计平台应用相关
 *
 */
public class FibdApp extends Application {
    /** Instance of FibdApp */
    public static final FibdApp instance = new FibdApp();

    protected FibdApp() {
        super("bd");
    }

    /**
     * 获取公共模块
     */
    @Override
    public String commonModule() {
        return super.commonModule();
    }

    /**
     * 前端插件模块
     */
    @Override
    public String formpluginModule() {
        return super.formpluginModule();
    }

    /**
     * 操作插件模块
     */
    @Override
    public String oppluginModule() {
        return super.oppluginModule();
    }

}
