// Stand-in for the maker's parameters of a dynamically built decimal grid column.
package kd.swc.hsbp.common.dynamic.grid;

public class DecimalFieldParamContainer extends FieldParamContainer {

    protected Integer scale;

    public void setScale(Integer scale) {
        this.scale = scale;
    }
}
