// Stand-in for the payroll app's salary-file service: matches salary file versions (hsas_salaryfile) in the store.
package standin.hsas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryFileService {

    /** One row per salary file version: boid, person, employee, depemp, payrollgroup, org, status, datastatus, bsed, bsled, iscurrentversion. */
    public static final String SALARY_FILE = "hsas_salaryfile";

    private final SWCDataServiceHelper files = new SWCDataServiceHelper(SALARY_FILE);

    /** Per condition (depEmpId, optional employeeId, endDate, status): the versions valid on endDate. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("depemp", "=", param.get("depEmpId")));
            if (param.get("employeeId") != null) {
                filters.add(new QFilter("employee", "=", param.get("employeeId")));
            }
            Collection<String> status = (Collection<String>) param.get("status");
            Date endDate = (Date) param.get("endDate");
            List<DynamicObject> versions = new ArrayList<>();
            for (DynamicObject version : files.query(filters.toArray(new QFilter[0]))) {
                if ((status == null || status.contains(version.getString("status"))) && validOn(version, endDate)) {
                    versions.add(version);
                }
            }
            Map<String, Object> answer = new HashMap<>(param);
            answer.put("queryRowCount", count(versions));
            answer.put("matchSalaryFileVers", versions);
            result.add(answer);
        }
        return result;
    }

    /** Per condition (person, payrollgrp, bizdatacode): the person's current files in that payroll group. */
    public List<Map<String, Object>> matchSalaryFileByPerson(List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            List<DynamicObject> matched = currentOnly(files.query(new QFilter[] {
                new QFilter("person", "=", param.get("person")), new QFilter("payrollgroup", "=", param.get("payrollgrp"))}));
            Map<String, Object> answer = new HashMap<>(4);
            answer.put("bizdatacode", param.get("bizdatacode"));
            answer.put("queryRowCount", count(matched));
            answer.put("matchSalaryFiles", matched);
            result.add(answer);
        }
        return result;
    }

    List<DynamicObject> current(Object employeeId, Object depEmpId) {
        return currentOnly(files.query(new QFilter[] {new QFilter("employee", "=", employeeId),
            new QFilter("depemp", "=", depEmpId)}));
    }

    List<DynamicObject> byIds(Object salaryFileId) {
        return currentOnly(files.query(new QFilter[] {new QFilter("id", "=", salaryFileId)}));
    }

    private static List<DynamicObject> currentOnly(DynamicObject[] rows) {
        List<DynamicObject> current = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            if (!"0".equals(row.getString("iscurrentversion"))) {
                current.add(row);
            }
        }
        return current;
    }

    private static boolean validOn(DynamicObject version, Date date) {
        Date start = version.getDate("bsed");
        Date end = version.getDate("bsled");
        return date == null || ((start == null || !start.after(date)) && (end == null || !end.before(date)));
    }

    /** Distinct files among the rows, 2 standing for "more than one". */
    private static Integer count(List<DynamicObject> rows) {
        Set<Long> fileIds = new HashSet<>();
        for (DynamicObject row : rows) {
            long boid = row.getLong("boid");
            fileIds.add(boid == 0L ? row.getLong("id") : boid);
        }
        return Math.min(fileIds.size(), 2);
    }
}
