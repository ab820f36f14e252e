// Stand-in for the maker's extension-point proxy: calls the registered extensions in place of the default implementation.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;

    private final List<T> extensions;

    HRPluginProxy(T defaultImpl, List<T> extensions) {
        this.defaultImpl = defaultImpl;
        this.extensions = extensions;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(Math.max(extensions.size(), 1));
        if (extensions.isEmpty()) {
            results.add(call.apply(defaultImpl));
            return results;
        }
        for (T extension : extensions) {
            results.add(call.apply(extension));
        }
        return results;
    }
}
