// Stand-in for the individual-tax app's tax-file service: points the person's tax files (iit_taxfile) at the current employment relation.
package standin.iit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxFileReviseService {

    public Map<String, Object> taxFileRevise(Map<Object, Object> params) {
        Object personId = params.get("personId");
        Map<String, Object> result = new HashMap<>(4);
        if (personId == null) {
            result.put("code", "500");
            result.put("errorMsg", "personId is null");
            return result;
        }
        DynamicObject relation = null;
        for (DynamicObject row : new SWCDataServiceHelper("hrpi_empposorgrel").query(new QFilter[] {
            new QFilter("person", "=", personId)})) {
            if (!"0".equals(row.getString("iscurrentversion"))) {
                relation = row;
            }
        }
        SWCDataServiceHelper files = new SWCDataServiceHelper("iit_taxfile");
        DynamicObject[] taxFiles = files.query(new QFilter[] {new QFilter("person", "=", personId)});
        for (DynamicObject taxFile : taxFiles) {
            taxFile.set("empposorgrel", relation == null ? null : relation.getPkValue());
        }
        files.update(taxFiles);
        result.put("code", "200");
        return result;
    }
}
