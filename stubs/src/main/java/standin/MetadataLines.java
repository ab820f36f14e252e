// Stand-in for the host platform's metadata reader: the lines of the project's plain-text metadata files on the class path.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class MetadataLines {

    private MetadataLines() {
    }

    /** The trimmed lines of every copy of the resource on the class path; blank lines and lines starting with # skipped. */
    public static List<String> read(String resource) {
        List<String> lines = new ArrayList<>();
        try {
            Enumeration<URL> urls = MetadataLines.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            lines.add(line);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("can't read " + resource, e);
        }
        return lines;
    }
}
