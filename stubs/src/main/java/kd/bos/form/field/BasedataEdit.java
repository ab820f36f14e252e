// Stand-in for the host platform's reference (F7) field control: lookup filters and F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    private List<QFilter> qFilters = new ArrayList<>();

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /**
     * Opens the lookup of this field on the given row: the listeners may add filters or cancel.
     * Returns the event, whose show parameter carries the lookup's filters.
     */
    public BeforeF7SelectEvent click(int row) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setLookUp(true);
        showParameter.getListFilterParameter().setQFilters(new ArrayList<>(qFilters));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, key, row, showParameter);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                break;
            }
        }
        return event;
    }
}
