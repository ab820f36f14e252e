// Stand-in for the maker's parameters of a dynamically built amount grid column.
package kd.swc.hsbp.common.dynamic.grid;

public class AmountFieldParamContainer extends DecimalFieldParamContainer {

    private String currencyFieldId;

    public void setCurrencyFieldId(String currencyFieldId) {
        this.currencyFieldId = currencyFieldId;
    }
}
