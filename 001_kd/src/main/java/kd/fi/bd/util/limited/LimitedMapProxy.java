/*
 * Wraps a map in a dynamic proxy that checks capacity before methods that may add entries, and
 * forwards every call to the map. The threshold is a bill parameter that defaults to 1000000.
 */
package kd.fi.bd.util.limited;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import kd.fi.bd.util.BillParamUtil;

/**
 * @Description Map容量限制工具代理类
 */
public class LimitedMapProxy<K,V> extends AbstractLimitedTool implements InvocationHandler{

    private Map<K,V> source;

    private LimitedMapProxy(Map<K,V> source) {
        super(BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.capacity.tools.map.limited", 1000000));
        this.source = source;
    }

    /**
     * 获取代理类
     */
    public static <K,V> Map<K,V> getProxyInstance(Map<K,V> source) {
        // The proxy implements the interfaces declared directly by the map's own class, so it can
        // be cast only to those.
        return (Map<K,V>) Proxy.newProxyInstance(source.getClass().getClassLoader(),
                source.getClass().getInterfaces(), new LimitedMapProxy<>(source));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Prefix matching catches put, putAll, putIfAbsent, compute, computeIfAbsent and
        // computeIfPresent.
        if(method.getName().startsWith("put") || method.getName().startsWith("compute")) {
            checkCapacity(source.size());
        }
        return method.invoke(source, args);
    }
}
