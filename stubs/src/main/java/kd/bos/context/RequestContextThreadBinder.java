// Stand-in for the host platform's binder that makes a request context the current thread's.
package kd.bos.context;

public class RequestContextThreadBinder {

    public static void bind(RequestContext rc) {
        RequestContext.bind(rc);
    }
}
