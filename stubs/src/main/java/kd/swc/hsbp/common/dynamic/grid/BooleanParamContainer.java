// Stand-in for the maker's parameters of a dynamically built grid column.
package kd.swc.hsbp.common.dynamic.grid;

public class BooleanParamContainer extends FieldParamContainer {
}
