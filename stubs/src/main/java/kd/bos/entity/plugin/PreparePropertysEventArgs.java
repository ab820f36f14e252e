// Stand-in for the host platform's event args asking an op plug-in which fields the operation must load.
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
