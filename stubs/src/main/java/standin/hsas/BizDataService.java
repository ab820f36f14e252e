// Stand-in for the payroll app's business-data service: records the pushed business data in hsas_bizdata and answers per item.
package standin.hsas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataService {

    /** The business data payroll holds: bizdatacode, bizitem, employee, depemp, salaryfile, payrollgrp, bsed, bsled, calperiod, value, usageperiod, usagecount. */
    public static final String BIZDATA = "hsas_bizdata";

    private final SWCDataServiceHelper bizData = new SWCDataServiceHelper(BIZDATA);

    public Map<String, Object> synBizData(Map<String, Object> params) {
        return add(params, false);
    }

    public Map<String, Object> synBizDataBySalaryFile(Map<String, Object> params) {
        return add(params, true);
    }

    /** Moves the end date (bsled) of recorded data. */
    public Map<String, Object> updateBlsed(Map<String, Object> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : data(params)) {
            DynamicObject row = find(item);
            if (row == null) {
                result.add(item(item.get("bizdatacode"), "0", "4210"));
                continue;
            }
            row.set("bsled", item.get("bsled"));
            bizData.updateOne(row);
            result.add(item(item.get("bizdatacode"), "1", null));
        }
        return response(result);
    }

    public Map<String, Object> delBizData(Map<String, Object> params) {
        return remove(params);
    }

    public Map<String, Object> rollBackBizData(Map<String, Object> params) {
        return remove(params);
    }

    public Map<String, Object> queryUsageCount(Map<String, Object> params) {
        return usage(params);
    }

    public Map<String, Object> queryUsagePeriod(Map<String, Object> params) {
        return usage(params);
    }

    private Map<String, Object> add(Map<String, Object> params, boolean bySalaryFile) {
        List<Map<String, Object>> result = new ArrayList<>();
        SalaryFileService files = new SalaryFileService();
        for (Map<String, Object> item : data(params)) {
            Object code = item.get("bizdatacode");
            if (find(item) != null) {
                result.add(item(code, "0", "1010"));
                continue;
            }
            List<DynamicObject> matched = bySalaryFile
                ? files.byIds(item.get("salaryfileid"))
                : files.current(item.get("employeeid"), item.get("depempid"));
            if (matched.size() != 1) {
                result.add(item(code, "0", matched.isEmpty() ? "1032" : "1033"));
                continue;
            }
            DynamicObject file = matched.get(0);
            DynamicObject row = bizData.generateEmptyDynamicObject();
            row.set("bizdatacode", code);
            row.set("bizitem", item.get("bizitemid"));
            row.set("employee", item.get("employeeid"));
            row.set("depemp", item.get("depempid"));
            row.set("salaryfile", file.getLong("id"));
            row.set("payrollgrp", file.getLong("payrollgroup.id"));
            row.set("bsed", item.get("bsed"));
            row.set("bsled", item.get("bsled"));
            row.set("calperiod", item.get("calperiodid"));
            row.set("value", item.get("value"));
            row.set("batchcode", item.get("batchcode"));
            row.set("srcsystem", item.get("srcsystem"));
            row.set("usagecount", 0);
            bizData.saveOne(row);
            Map<String, Object> answer = item(code, "1", null);
            answer.put("calperiodid", item.get("calperiodid"));
            answer.put("calpayrollid", file.getLong("payrollgroup.id"));
            answer.put("salaryfileid", file.getLong("id"));
            result.add(answer);
        }
        return response(result);
    }

    /** Removes every row of a code, when payroll has used none of them yet. */
    private Map<String, Object> remove(Map<String, Object> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : data(params)) {
            QFilter byCode = new QFilter("bizdatacode", "=", item.get("bizdatacode"));
            if (!bizData.isExists(new QFilter[] {byCode})) {
                result.add(item(item.get("bizdatacode"), "0", "4210"));
            } else if (bizData.isExists(new QFilter[] {byCode, new QFilter("usagecount", ">", 0)})) {
                result.add(item(item.get("bizdatacode"), "0", "4215"));
            } else {
                bizData.deleteByFilter(new QFilter[] {byCode});
                result.add(item(item.get("bizdatacode"), "1", null));
            }
        }
        return response(result);
    }

    /** Where and how often payroll used each item; usageperiod -1 for an unknown or unused item. */
    private Map<String, Object> usage(Map<String, Object> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : data(params)) {
            DynamicObject row = find(item);
            Map<String, Object> answer = new HashMap<>(4);
            answer.put("bizdatacode", item.get("bizdatacode"));
            long period = row == null ? 0L : row.getLong("usageperiod");
            answer.put("usageperiod", period == 0L ? (Object) Integer.valueOf(-1) : (Object) Long.valueOf(period));
            answer.put("usagecount", row == null ? 0 : row.getInt("usagecount"));
            result.add(answer);
        }
        return response(result);
    }

    /** The row of the code and, when the request names one, the item. */
    private DynamicObject find(Map<String, Object> item) {
        QFilter filter = new QFilter("bizdatacode", "=", item.get("bizdatacode"));
        if (item.get("bizitemid") != null) {
            filter.and("bizitem", "=", item.get("bizitemid"));
        }
        DynamicObject[] rows = bizData.query(new QFilter[] {filter});
        return rows.length == 0 ? null : rows[0];
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> params) {
        Object data = params.get("data");
        return data == null ? new ArrayList<>() : (List<Map<String, Object>>) data;
    }

    private static Map<String, Object> item(Object code, String status, String errorCode) {
        Map<String, Object> answer = new HashMap<>(8);
        answer.put("bizdatacode", code);
        answer.put("status", status);
        answer.put("errorcode", errorCode);
        return answer;
    }

    private static Map<String, Object> response(List<Map<String, Object>> result) {
        Map<String, Object> response = new HashMap<>(4);
        response.put("success", Boolean.TRUE);
        response.put("message", null);
        response.put("result", result);
        return response;
    }
}
