/*
 * Wraps a list in a dynamic proxy that forwards every call to that list and checks capacity before
 * add and addAll. The threshold comes from a bill parameter that defaults to 2000000.
 */
package kd.fi.bd.util.limited;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import kd.fi.bd.util.BillParamUtil;

/**
 * @Description List容量限制工具代理类
 */
public class LimitedListProxy<T> extends AbstractLimitedTool implements InvocationHandler {

    private List<T> source;


    private LimitedListProxy(List<T> source) {
        // The threshold is read once per proxy, when getProxyInstance builds its handler.
        super(BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.capacity.tools.list.limited", 2000000));
        this.source = source;
    }

    /**
     * 获取代理类
     */
    public static <T> List<T> getProxyInstance(List<T> source) {
        // The proxy implements only the List interface, so casting it to the concrete class fails.
        return (List<T>) Proxy.newProxyInstance(source.getClass().getClassLoader(),
                new Class<?>[]{List.class}, new LimitedListProxy<>(source));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Matching by name covers both add overloads and both addAll overloads, and the size
        // before the call is the value compared.
        if(method.getName().equals("add") || method.getName().equals("addAll")) {
            checkCapacity(source.size());
        }
        // Every other call, including equals, hashCode and toString, goes straight to the wrapped
        // list.
        return method.invoke(source, args);
    }
}
