/*
 * Picks one value checker by a numeric data type code and hands back its message text; an
 * unmatched code yields null, and so does a checker that returns null.
 */
package kd.swc.hpdi.business.service.bizdataentryvalidate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据项目值校验服务
 */
public class BizDataValuePolicyService {

    /**
     * Index is the entry's zero-based row, passed through so messages can report it; the map is
     * only needed by the decimal and date checkers.
     */
    public static String validate(long type, Map<Long, DynamicObject> bizItemGroupEntMap, DynamicObject entry, int index) {

        String result = null;

        // 按数据类型分派：1010 小数、1020 金额、1050 日期、1030 文本
        if (1010L == type) {
            result = BizDataValueValidatorService.checkDecimalTypeValue(entry, bizItemGroupEntMap, index);
        } else if (1020L == type) {
            result = BizDataValueValidatorService.checkAmountTypeValue(entry, index);
        } else if (1050L == type) {
            result = BizDataValueValidatorService.checkDateTypeValue(entry, bizItemGroupEntMap, index);
        } else if (1030L == type) {
            result = BizDataValueValidatorService.checkTextTypeValue(entry, index);
        }

        return result;
    }
}
