// Stand-in for the host platform's event when a list's filter panel is built.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
