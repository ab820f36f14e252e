// Stand-in for the maker's micro-service call helpers: each cloud's call goes through the host's service dispatcher.
package kd.swc.hsbp.common.util;

import kd.bos.servicehelper.DispatchServiceHelper;

public class SWCMServiceUtils {

    public static Object invokeSWCService(String app, String service, String method, Object... args) {
        return invokeBizService("swc", app, service, method, args);
    }

    public static Object invokeHRMPService(String app, String service, String method, Object... args) {
        return invokeBizService("hrmp", app, service, method, args);
    }

    public static Object invokeSITService(String app, String service, String method, Object... args) {
        return invokeBizService("sit", app, service, method, args);
    }

    public static Object invokeHRService(String app, String service, String method, Object... args) {
        return invokeBizService("hr", app, service, method, args);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService(cloud, app, service, method, args);
    }
}
