// Stand-in for the maker's parameters of a dynamically built base-data grid column.
package kd.swc.hsbp.common.dynamic.grid;

public class BasedataFieldParamContainer extends FieldParamContainer {

    private String baseEntityId;
    private String displayProp;
    private Boolean viewDetail;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setViewDetail(Boolean viewDetail) {
        this.viewDetail = viewDetail;
    }
}
