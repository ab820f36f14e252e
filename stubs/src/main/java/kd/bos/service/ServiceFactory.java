// Stand-in for the host platform's service registry: host services by interface, and the metadata files it reads.
package kd.bos.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.org.api.IOrgService;
import kd.bos.org.api.OrgService;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.Scheduler;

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
        try {
            Enumeration<URL> urls = ServiceFactory.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        int eq = line.lastIndexOf('=');
                        if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
                            continue;
                        }
                        result.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }
}
