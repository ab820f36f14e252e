// Stand-in for the host platform's service registry: host services by interface, and the metadata files it reads.
package kd.bos.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.org.api.IOrgService;
import kd.bos.org.api.OrgService;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.Scheduler;

import standin.MetadataLines;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ScheduleManager.class) {
            return (T) Scheduler.getManager();
        }
        if (serviceClass == IOrgService.class) {
            return (T) new OrgService();
        }
        throw new IllegalArgumentException("no host service " + serviceClass.getName());
    }

    /**
     * Reads every copy of a metadata resource on the class path: one `key=value` a line, blank lines
     * and lines starting with # skipped. The value is what follows the last '=', so keys may hold '='.
     */
    public static Map<String, String> loadMetadata(String resource) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : MetadataLines.read(resource)) {
            int eq = line.lastIndexOf('=');
            if (eq > 0) {
                result.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return result;
    }
}
