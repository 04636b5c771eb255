// Stand-in for the host platform: actions sent to the client side of a form.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    void preInvokeControlMethod(String key, String methodName, Object[] args);
}
