// Stand-in for the host platform's client proxy of a view: records the control methods called on the client.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<Object[]> invokedControlMethods = new ArrayList<>();

    public void invokeControlMethod(String key, String methodName, Object... args) {
        invokedControlMethods.add(new Object[] {key, methodName, args});
    }

    public List<Object[]> getInvokedControlMethods() {
        return invokedControlMethods;
    }
}
