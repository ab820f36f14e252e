// Stand-in for the host platform's micro-service dispatcher: services by app and name, methods by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;

/**
 * The project's own services (app hpdi) are named in its metadata file hpdi-services.properties, other
 * apps' replacements in standin-services.properties; both hold `<app>.<serviceName>=<class>`. One
 * instance serves every call of a class. The method is the public one of that name and argument count.
 */
public class DispatchServiceHelper {

    private static volatile Map<String, String> registry;

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /**
     * The cloudId argument is ignored here, and the service is found only by appId and
     * serviceName, while the platform uses cloudId with appId to locate the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    /**
     * The factoryQualifiedPrefix argument is ignored here, so no service factory is looked up by
     * that prefix as the platform does; the service is resolved from the same registry as
     * invokeBizService.
     */
    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName,
        String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    private static Map<String, String> registry() {
        if (registry == null) {
            Map<String, String> names = new HashMap<>(ServiceFactory.loadMetadata("standin-services.properties"));
            names.putAll(ServiceFactory.loadMetadata("hpdi-services.properties"));
            registry = names;
        }
        return registry;
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object[] callArgs = args == null ? new Object[0] : args;
        String className = registry().get(appId + "." + serviceName);
        if (className == null) {
            throw new KDException(null, new ErrorCode("serviceNotFound", "service not found: {0}"),
                appId + "." + serviceName);
        }
        Object service = INSTANCES.computeIfAbsent(className, DispatchServiceHelper::create);
        Method method = findMethod(service.getClass(), methodName, callArgs);
        try {
            return method.invoke(service, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("serviceError", "{0}"), String.valueOf(cause));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + className, e);
        }
    }

    private static Method findMethod(Class<?> serviceClass, String methodName, Object[] args) {
        Method byCount = null;
        for (Method method : serviceClass.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                continue;
            }
            if (accepts(method.getParameterTypes(), args)) {
                return method;
            }
            byCount = method;
        }
        if (byCount == null) {
            throw new KDException(null, new ErrorCode("methodNotFound", "method not found: {0}"),
                serviceClass.getName() + "." + methodName + "/" + args.length);
        }
        return byCount;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
