// Stand-in for the host platform's entry grid: selected rows, column properties, hidden row operations.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    private final List<Control> items = new ArrayList<>();

    private final Map<String, Object> columnProperties = new HashMap<>();

    private final Map<Integer, List<String>> hiddenOperateItems = new HashMap<>();

    private Map<String, String> floatButtomData;

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public List<Control> getItems() {
        return items;
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public void setFloatButtomData(Map<String, String> data) {
        this.floatButtomData = data;
    }

    /**
     * The operation column is ignored and hidden keys are kept per row only, whereas the platform
     * hides the items in the named column.
     */
    public void hideOperateItems(String operationColumn, int row, List<String> operateKeys) {
        hiddenOperateItems.computeIfAbsent(row, k -> new ArrayList<>()).addAll(operateKeys);
    }

    public List<String> getHiddenOperateItems(int row) {
        return hiddenOperateItems.getOrDefault(row, new ArrayList<>());
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** A hyperlink cell of this grid is clicked: the listeners get hyperLinkClick. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener listener : hyperClickListeners) {
            listener.hyperLinkClick(event);
        }
    }
}
