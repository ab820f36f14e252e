// Stand-in for the maker's verify-bill handler factory: handlers that apply a summary bill's operation to related bills in the store.
package kd.swc.hsbp.business.cloudcolla.verify.handler.factory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cloudcolla.verify.handler.IVerifyBillDataHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.VerifyBillHandlerType;

public class VerifyBillHandlerFactory {

    /** The summary verify bill; every other verify bill points at it through LINK_FIELD. */
    public static final String SUMMARY_FORM = "hpdi_summaryvbill";

    public static final String LINK_FIELD = "sumverifybillid";

    public static IVerifyBillDataHandler create(VerifyBillHandlerType type) {
        return new StoreHandler(type);
    }

    private static class StoreHandler implements IVerifyBillDataHandler, Serializable {

        private static final long serialVersionUID = 1L;

        private final VerifyBillHandlerType type;

        StoreHandler(VerifyBillHandlerType type) {
            this.type = type;
        }

        @Override
        public Map<String, Object> handle(String formId, Map<String, Object> data) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(formId);
            Map<String, Object> result = new HashMap<>(4);
            switch (type) {
                case SAVE:
                    save(helper, formId, data);
                    break;
                case SUBMIT:
                    setStatus(helper, formId, summaryBills(data, "summaryBills"), "B");
                    break;
                case AUDIT:
                    setStatus(helper, formId, summaryBills(data, "summaryBills"), "C");
                    break;
                case UNAUDIT:
                    setStatus(helper, formId, summaryBills(data, "summaryBills"), "A");
                    break;
                case DISCARD:
                    setStatus(helper, formId, summaryBills(data, "summaryBills"), "F");
                    break;
                case CHANGE_STATUS:
                    copyStatus(helper, formId, summaryBills(data, "summaryBills"));
                    break;
                case DELETE:
                    delete(helper, formId, ids(data.get("summaryIds")));
                    break;
                case WRITE_BACK_TASK_ID:
                    writeBackTaskId(helper, formId, data);
                    break;
                case BATCH_CLEAR_TASK_ID:
                    clearTaskId(helper, formId, data);
                    break;
                default:
                    result.put("data", data);
                    break;
            }
            result.put("success", Boolean.TRUE);
            return result;
        }

        private static DynamicObject[] related(SWCDataServiceHelper helper, String formId, Collection<Long> summaryIds) {
            if (summaryIds.isEmpty()) {
                return new DynamicObject[0];
            }
            String field = SUMMARY_FORM.equals(formId) ? "id" : LINK_FIELD;
            return helper.query(new QFilter[] {new QFilter(field, "in", new ArrayList<>(summaryIds))});
        }

        private static Map<Long, DynamicObject> summaryBills(Map<String, Object> data, String key) {
            Map<Long, DynamicObject> bills = new HashMap<>(16);
            Object value = data.get(key);
            if (value instanceof DynamicObject[]) {
                for (DynamicObject bill : (DynamicObject[]) value) {
                    bills.put(bill.getLong("id"), bill);
                }
            }
            return bills;
        }

        private static Set<Long> ids(Object value) {
            Set<Long> ids = new HashSet<>(16);
            if (value instanceof Collection) {
                for (Object id : (Collection<?>) value) {
                    ids.add(Long.valueOf(String.valueOf(id)));
                }
            } else if (value instanceof Map) {
                for (Object id : ((Map<?, ?>) value).keySet()) {
                    ids.add(Long.valueOf(String.valueOf(id)));
                }
            }
            return ids;
        }

        private static void setStatus(SWCDataServiceHelper helper, String formId, Map<Long, DynamicObject> summaries,
                String status) {
            DynamicObject[] bills = related(helper, formId, summaries.keySet());
            for (DynamicObject bill : bills) {
                bill.set("billstatus", status);
            }
            helper.update(bills);
        }

        private static void copyStatus(SWCDataServiceHelper helper, String formId, Map<Long, DynamicObject> summaries) {
            DynamicObject[] bills = related(helper, formId, summaries.keySet());
            for (DynamicObject bill : bills) {
                long summaryId = SUMMARY_FORM.equals(formId) ? bill.getLong("id") : bill.getLong(LINK_FIELD);
                bill.set("billstatus", summaries.get(summaryId).getString("billstatus"));
            }
            helper.update(bills);
        }

        private static void delete(SWCDataServiceHelper helper, String formId, Set<Long> summaryIds) {
            if (SUMMARY_FORM.equals(formId) || summaryIds.isEmpty()) {
                return;
            }
            helper.deleteByFilter(new QFilter[] {new QFilter(LINK_FIELD, "in", new ArrayList<>(summaryIds))});
        }

        @SuppressWarnings("unchecked")
        private static void writeBackTaskId(SWCDataServiceHelper helper, String formId, Map<String, Object> data) {
            Map<Long, Map<String, Object>> idMap = (Map<Long, Map<String, Object>>) data.get("idMap");
            if (idMap == null) {
                return;
            }
            DynamicObject[] bills = related(helper, formId, ids(idMap));
            for (DynamicObject bill : bills) {
                long summaryId = SUMMARY_FORM.equals(formId) ? bill.getLong("id") : bill.getLong(LINK_FIELD);
                Map<String, Object> task = idMap.get(summaryId);
                bill.set("collataskclass", task.get("collaTaskClass"));
                bill.set("collataskid", task.get("collaTaskId"));
                if (SUMMARY_FORM.equals(formId)) {
                    bill.set("collatask", reference((String) task.get("collaTaskClass"), task.get("collaTaskId")));
                }
            }
            helper.update(bills);
        }

        private static void clearTaskId(SWCDataServiceHelper helper, String formId, Map<String, Object> data) {
            Set<Long> summaryIds = ids(data.containsKey("idMap") ? data.get("idMap") : data.get("summaryIds"));
            DynamicObject[] bills = related(helper, formId, summaryIds);
            for (DynamicObject bill : bills) {
                bill.set("collataskclass", null);
                bill.set("collataskid", 0L);
                if (SUMMARY_FORM.equals(formId)) {
                    bill.set("collatask", null);
                }
            }
            helper.update(bills);
        }

        /**
         * Keeps one bill of the form per summary bill, with one entry per trigger whose target
         * object belongs to the bill's app and one sub-entry per field value.
         */
        @SuppressWarnings("unchecked")
        private static void save(SWCDataServiceHelper helper, String formId, Map<String, Object> data) {
            if (SUMMARY_FORM.equals(formId)) {
                return;
            }
            Map<Long, DynamicObject> summaries = summaryBills(data, "summaryVerifyBill");
            String notSave = (String) data.get("notSaveBillFromIds");
            Set<String> skipped = new HashSet<>(notSave == null ? new ArrayList<>()
                : Arrays.asList(notSave.split(",")));
            String app = (String) data.get("verifyApp");
            Map<Long, Map<Long, Map<String, Object>>> fieldValues =
                (Map<Long, Map<Long, Map<String, Object>>>) data.get("billFieldValues");
            Map<Long, DynamicObject> existing = new HashMap<>(16);
            for (DynamicObject bill : related(helper, formId, summaries.keySet())) {
                existing.put(bill.getLong(LINK_FIELD), bill);
            }
            List<DynamicObject> toSave = new ArrayList<>(summaries.size());
            for (Map.Entry<Long, DynamicObject> summary : summaries.entrySet()) {
                if (skipped.contains(String.valueOf(summary.getKey()))) {
                    continue;
                }
                DynamicObject bill = existing.get(summary.getKey());
                if (bill == null) {
                    bill = helper.generateEmptyDynamicObject();
                    bill.set(LINK_FIELD, summary.getKey());
                }
                bill.set("billstatus", summary.getValue().getString("billstatus"));
                Map<Long, Map<String, Object>> triggers = fieldValues == null ? null : fieldValues.get(summary.getKey());
                if (triggers != null) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                    entries.clear();
                    for (Map.Entry<Long, Map<String, Object>> trigger : triggers.entrySet()) {
                        String objectNumber = (String) trigger.getValue().get("objectNumber");
                        if (objectNumber == null || (app != null && !objectNumber.startsWith(app + "_"))) {
                            continue;
                        }
                        DynamicObject entry = helper.generateEmptyEntryDynamicObject(bill, "entryentity");
                        entry.set("triggercolla", reference("hsbs_triggercolla", trigger.getKey()));
                        entry.set("bizobject", reference("bos_entityobject", objectNumber));
                        DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                        List<Map<String, Object>> values = (List<Map<String, Object>>) trigger.getValue().get("objectValues");
                        for (Map<String, Object> value : values == null ? new ArrayList<Map<String, Object>>() : values) {
                            DynamicObject subEntry = helper.generateEmptyEntryDynamicObject(entry, "subentryentity");
                            subEntry.set("fieldnumber", value.get("fieldNumber"));
                            Object fieldValue = value.get("fieldValue");
                            if (fieldValue instanceof DynamicObject) {
                                fieldValue = ((DynamicObject) fieldValue).getPkValue();
                            }
                            subEntry.set("fieldvalue", fieldValue == null ? null : String.valueOf(fieldValue));
                            subEntries.add(subEntry);
                        }
                        entries.add(entry);
                    }
                }
                toSave.add(bill);
            }
            if (!toSave.isEmpty()) {
                helper.save(toSave.toArray(new DynamicObject[0]));
            }
        }

        private static DynamicObject reference(String entityName, Object id) {
            DynamicObject ref = new DynamicObject(new DynamicObjectType(entityName));
            ref.set("id", id);
            return ref;
        }
    }
}
