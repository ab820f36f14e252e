// Stand-in for the maker's salary-parameter service: a parameter set read from the store as key/value rows.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCSalaryParameterServiceHelper {

    /** One row per parameter: paramset (the set id), paramkey, paramvalue. */
    public static final String ENTITY = "hsbs_salaryparam";

    public static Map<String, Object> getSalaryParam(long paramId) {
        Map<String, Object> result = new HashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper(ENTITY).queryOriginalCollection("paramkey,paramvalue",
            new QFilter[] {new QFilter("paramset", "=", paramId)})) {
            result.put(row.getString("paramkey"), row.getString("paramvalue"));
        }
        return result;
    }
}
