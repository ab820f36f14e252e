// Stand-in for the maker's filters of history-versioned base data (current version and version rows).
package kd.swc.hsbp.business.historynew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }

    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "0"));
    }

    /** A version row points at its business object through boid and is not that object itself. */
    public static boolean isHisPage(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        long boid = data.getLong("boid");
        return boid != 0L && boid != data.getLong("id");
    }
}
