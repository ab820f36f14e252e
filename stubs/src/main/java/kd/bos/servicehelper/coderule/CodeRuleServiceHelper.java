// Stand-in for the host platform's coding-rule service: one running number per entity, skipping numbers the store already holds.
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Every entity has one rule: its number in upper case, '-', and a six-digit sequence
 * (HPDI_COLLATASK-000001). readNumber shows the next free number without taking it; getNumber takes it.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, Integer> LAST = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return next(codeRule.getEntityNumber(), true);
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return next(entityNumber, true);
    }

    public static String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return next(entityNumber, false);
    }

    private static synchronized String next(String entityNumber, boolean take) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        int seq = LAST.getOrDefault(entityNumber, 0);
        String number;
        do {
            seq++;
            number = String.format(Locale.ROOT, "%s-%06d", entityNumber.toUpperCase(Locale.ROOT), seq);
        } while (helper.isExists(new QFilter[] {new QFilter("number", "=", number)}));
        if (take) {
            LAST.put(entityNumber, seq);
        }
        return number;
    }
}
