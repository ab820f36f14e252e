// Stand-in for the host platform's event when a list's filter panel is searched.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
