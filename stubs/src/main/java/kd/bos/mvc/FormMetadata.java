// Stand-in for the host platform's form designer metadata: read from the plain "hpdi-forms.properties" resources.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Keys per form id: {@code plugins} (plug-in classes in creation order), {@code entity} (the entity the
 * form edits, when it is not the form id), {@code refs} (field:entity of reference fields that plug-ins
 * set by id), {@code controls} (key:control type the plug-ins cast to), {@code defaults} (field:value a new
 * record starts with; true/false as booleans), and for the list of an entity
 * {@code listplugins}, {@code listcolumns}, {@code listfilters}.
 */
public class FormMetadata {

    private static final String RESOURCE = "hpdi-forms.properties";

    private static volatile Properties properties;

    private static Properties properties() {
        if (properties == null) {
            synchronized (FormMetadata.class) {
                if (properties == null) {
                    Properties loaded = new Properties();
                    try {
                        Enumeration<URL> resources = FormMetadata.class.getClassLoader().getResources(RESOURCE);
                        while (resources.hasMoreElements()) {
                            try (Reader reader = new InputStreamReader(resources.nextElement().openStream(),
                                StandardCharsets.UTF_8)) {
                                loaded.load(reader);
                            }
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    properties = loaded;
                }
            }
        }
        return properties;
    }

    public static String getEntity(String formId) {
        return properties().getProperty(formId + ".entity", formId);
    }

    public static List<String> getList(String formId, String key) {
        List<String> values = new ArrayList<>();
        for (String value : properties().getProperty(formId + "." + key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /** The value paired with name in a "name:value" list, or null. */
    public static String getPaired(String formId, String key, String name) {
        for (String pair : getList(formId, key)) {
            String[] parts = pair.split(":", 2);
            if (parts.length == 2 && parts[0].trim().equals(name)) {
                return parts[1].trim();
            }
        }
        return null;
    }
}
