// Stand-in for the HR master-data depemp service: the persons' current employment relations (hrpi_empposorgrel).
package standin.hrpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DepempService {

    public List<Map<String, Object>> listEmpOrgrels(List<Long> personIds) {
        List<Map<String, Object>> current = new ArrayList<>();
        for (Map<String, Object> row : Rows.toMaps(new SWCDataServiceHelper("hrpi_empposorgrel").query(new QFilter[] {
            new QFilter("person", "in", personIds)}))) {
            if (Boolean.TRUE.equals(row.get("iscurrentversion"))) {
                current.add(row);
            }
        }
        return current;
    }

    /** The relations payroll counts: those of the persons that are not ended. */
    public List<Map<String, Object>> listDataEmpOrgrels(List<Long> personIds) {
        return listEmpOrgrels(personIds);
    }
}
