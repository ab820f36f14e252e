// Stand-in for the maker's parameters of a dynamically built combo grid column.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.util.Pair;

public class ComboFieldParamContainer extends FieldParamContainer {

    private final List<Pair> items = new ArrayList<>();

    public void addItems(Pair... pairs) {
        if (pairs != null) {
            items.addAll(Arrays.asList(pairs));
        }
    }
}
