// Stand-in for the maker's code-rule helper: numbers made of an entity-scoped prefix and a counter.
package kd.swc.hsbp.business.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>(16);

    /**
     * ruleId is ignored here, unlike the maker's helper, which numbers by that code rule.
     */
    public static String[] getBatchNumber(DynamicObject obj, String ruleId, int count) {
        String entityName = obj.getDataEntityType().getName();
        String collaNumber = obj.getString("collanumber");
        String prefix = collaNumber == null || collaNumber.isEmpty() ? entityName.toUpperCase() : collaNumber;
        AtomicLong counter = COUNTERS.computeIfAbsent(entityName + "#" + prefix, key -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", counter.incrementAndGet());
        }
        return numbers;
    }
}
