// Stand-in for the host platform's list/lookup show parameter: the listed entity and its filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private String appId;

    private boolean multiSelect;

    private boolean lookUp;

    private boolean showApproved;

    private boolean showUsed;

    private boolean showTitle;

    private boolean hasRight;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
