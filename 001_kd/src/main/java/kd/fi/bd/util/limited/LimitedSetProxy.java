/*
 * Wraps a set in a dynamic proxy that implements only Set, checks capacity before add or addAll,
 * and forwards every call to the set. The threshold is a bill parameter that defaults to 2000000.
 */
package kd.fi.bd.util.limited;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

import kd.fi.bd.util.BillParamUtil;

/**
 * @Description Set容量限制工具代理类
 */
public class LimitedSetProxy<T> extends AbstractLimitedTool implements InvocationHandler {

    private Set<T> source;

    private LimitedSetProxy(Set<T> source) {
        super(BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.capacity.tools.set.limited", 2000000));
        this.source = source;
    }

    /**
     * 获取代理类
     */
    public static <T> Set<T> getProxyInstance(Set<T> source) {
        // Cast the result only to Set, since the proxy implements no other interface.
        return (Set<T>) Proxy.newProxyInstance(source.getClass().getClassLoader(),
                new Class<?>[]{Set.class}, new LimitedSetProxy<>(source));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The size before the call is compared, so at the threshold even a duplicate add is
        // refused, although it would not grow the set.
        if(method.getName().equals("add") || method.getName().equals("addAll")) {
            checkCapacity(source.size());
        }
        return method.invoke(source, args);
    }
}
