/*
 * Salary verify bill listener that adjusts the salary file field data in the save source before
 * the shared save handling runs. It reads the summary verify bills and the per-bill field values
 * from the source. It reloads each summary bill's employee boid and change time and looks up
 * existing salary files keyed "boid#changetime millis". For each sub bill whose object is
 * hsas_salaryfile, it adds an org field when none exists and overwrites an existing payrollgroup
 * field with the salary file's group. These edits change lists and maps inside the source in
 * place, so super.save works on the adjusted data.
 */
package kd.swc.hpdi.business.verify.listener;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillSaveEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryVerifyBillListener extends BaseVerifyBillListener {
    @Override
    String getVerifyApp() {
        return "hsas";
    }

    @Override
    public String getBillFormId() {
        return "hpdi_salaryverbill";
    }

    @Override
    @Subscribe
    public void save(BillSaveEvent event) {
        // This runs first so that the handler created in super.save gets the adjusted field
        // values.
        beforeSalaryBillSave(event);
        super.save(event);
    }

    private void beforeSalaryBillSave(BillSaveEvent event) {
        Map<String, Object> source = event.getSource();
        // The source must hold a non-null array under summaryVerifyBill, because Arrays.asList
        // runs before the empty check; when ids are duplicated, the first row is kept.
        DynamicObject[] obj = (DynamicObject[]) source.get("summaryVerifyBill");
        // 汇总核算核对单集合
        List<DynamicObject> summaryVerifyBills = Arrays.asList(obj);
        // summaryVerifyBills 是 source 里的数据行
        // sumVerifyBillMap 是 source 里的数据行 map
        Map<Long, DynamicObject> sumVerifyBillMap = summaryVerifyBills.stream()
                .collect(
                        Collectors.toMap(
                                item -> item.getLong("id"),
                                Function.identity(),
                                (first, second) -> first
                        ));
        // Keys are summary bill ids, and each value is a map from sub verify bill id to that sub
        // bill's data map, which processData reads.
        Map<Long, Object> billFieldValues = (Map<Long, Object>) source.get("billFieldValues");
        // Without field values there is nothing to adjust, and save goes ahead unchanged.
        if (CollectionUtils.isEmpty(billFieldValues)) {
            return;
        }

        SWCDataServiceHelper sumOrm = new SWCDataServiceHelper("hpdi_summaryvbill");
        // Only the summary bills named in billFieldValues are reloaded, to get the employee boid
        // and change time that the salary file lookup needs.
        DynamicObject[] dbSumVerifyBills = sumOrm.query("id,depemp.id,depemp.boid,changetime", new QFilter[]{new QFilter("id", "in", billFieldValues.keySet())});
        // This early return also skips processOrg, so no org entry is added when no bill is found.
        if (dbSumVerifyBills == null || dbSumVerifyBills.length == 0) {
            return;
        }
        List<Map<String, Object>> queryParam = new ArrayList<>(10);
        // Each query entry asks for files in status A, B or C for one employee boid and end date.
        List<String> status = Arrays.asList("A", "B", "C");
        Map<Long, String> keyMap = new HashMap<>(16);
        for (DynamicObject dbSumVerifyBill : dbSumVerifyBills) {
            Date endDate = dbSumVerifyBill.getDate("changetime");
            long depEmpId = dbSumVerifyBill.getLong("depemp.boid");
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("status", status);
            tempMap.put("endDate", endDate);
            tempMap.put("depEmpId", depEmpId);
            queryParam.add(tempMap);
            // Example: boid 1001 with a changetime of 1700000000000 ms gives "1001#1700000000000",
            // which has to match the keys that getExistSalaryFile returns; a null changetime
            // throws here.
            keyMap.put(dbSumVerifyBill.getLong("id"), depEmpId + "#" + endDate.getTime());
        }
        // 查询工资薪金档案
        Map<String, DynamicObject> existSalaryFiles = CollaMsgVerifyBillHelper.getInstance().getExistSalaryFile(queryParam);

        // processData gets the summary bill id, not the sub bill id, so all sub bills of one
        // summary bill share its org and salary file.
        billFieldValues.forEach((sumBillId, data) -> ((Map<Long, Object>) data).forEach((subVerifyBillId, subData) -> processData(sumVerifyBillMap, keyMap, existSalaryFiles, sumBillId, (Map<String, Object>) subData)));
    }

    private static void processData(Map<Long, DynamicObject> sumVerifyBillMap, Map<Long, String> keyMap, Map<String, DynamicObject> existSalaryFiles, Long sumBillId, Map<String, Object> subData) {
        // Only salary file sub bills are adjusted; the others keep their values.
        if (!"hsas_salaryfile".equalsIgnoreCase((String) subData.get("objectNumber"))) {
            return;
        }
        List<Map<String, Object>> objectValues = (List<Map<String, Object>>) subData.get("objectValues");
        // The org step runs before the payroll group step, and objectValues must be mutable
        // because processOrg may insert into it.
        processOrg(sumVerifyBillMap, sumBillId, objectValues);
        processPayRollGroup(keyMap, existSalaryFiles, sumBillId, objectValues);
    }

    /**
     * 设置薪资薪金组织
     */
    private static void processOrg(Map<Long, DynamicObject> sumVerifyBillMap, Long sumBillId, List<Map<String, Object>> objectValues) {
        // Any existing org entry, even one with a null value, is left as it is.
        Optional<Map<String, Object>> first = objectValues.stream().filter(item -> "org".equalsIgnoreCase((String) item.get("fieldNumber"))).findFirst();

        if (!first.isPresent()) {
            Map<String, Object> tempValue = new HashMap<>(16);
            DynamicObject dynamicObject = sumVerifyBillMap.get(sumBillId);
            Long orgValue = null;
            if (dynamicObject != null) {
                // Task rule bills take the org field; any other arrange class, including null,
                // takes morg. These values come from the source rows, not from the reloaded ones.
                String trClass = dynamicObject.getString("taskarrangeclass");
                Object org = dynamicObject.get("hpdi_taskrule".equalsIgnoreCase(trClass) ? "org" : "morg");

                // 确保 org 是 DynamicObject 类型，拦截异常情况
                if (org instanceof DynamicObject) {
                    orgValue = ((DynamicObject) org).getLong("id");
                } else if (org instanceof Long) {
                    orgValue = (Long) org;
                }
            }
            // When no source row matches or the value is of neither type, the org entry is still
            // added, with a null value.
            tempValue.put("fieldNumber", "org");
            tempValue.put("fieldValue", orgValue);
            // Inserting at index 0 puts org ahead of every other field entry.
            objectValues.add(0, tempValue);
        }
    }

    private static void processPayRollGroup(Map<Long, String> keyMap, Map<String, DynamicObject> existSalaryFiles, Long sumBillId, List<Map<String, Object>> objectValues) {
        // A summary bill that was not reloaded has no key here.
        String key = keyMap.get(sumBillId);
        DynamicObject existSalaryFile = existSalaryFiles.get(key);
        if (existSalaryFile == null) {
            return;
        }
        DynamicObject payRollGroup = existSalaryFile.getDynamicObject("payrollgroup");
        if (payRollGroup == null) {
            return;
        }
        // Only an existing payrollgroup entry is overwritten; unlike org, none is added when it is
        // missing.
        Optional<Map<String, Object>> firstPayRollGroup = objectValues.stream().filter(item -> "payrollgroup".equalsIgnoreCase((String) item.get("fieldNumber"))).findFirst();
        // 如果有，则替换为工资薪金档案的
        if (firstPayRollGroup.isPresent()) {
            Map<String, Object> objectMap = firstPayRollGroup.get();
            // The whole DynamicObject is stored as the field value, not its id.
            objectMap.put("fieldValue", payRollGroup);
        }
    }
}
