/*
 * Checks the detail rows of one business data entry against the rules of each row's business item,
 * one data type per method, and returns the problems found as text. Each method keeps only the
 * rows of "entryentity" whose item data type number matches its own code and skips rows with no
 * item or an empty value. Failures are gathered as localized messages joined by newlines, each
 * naming row index plus one and the item name, so an empty string means every checked row passed.
 * The decimal and date checks also narrow the item's limits by a matching group entry looked up by
 * item id. The amount check can return null instead when the entry has no currency.
 */
package kd.swc.hpdi.business.service.bizdataentryvalidate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务项目值校验器
 */
public class BizDataValueValidatorService {

    /**
     * 检查小数类型下的数值是否合法
     *
     * @param entry
     * @param bizItemGroupEntMap 业务组下面的业务项目
     * @param index
     */
    public static String checkDecimalTypeValue(DynamicObject entry, Map<Long, DynamicObject> bizItemGroupEntMap, int index) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
        // Rows of other data types are left to the other checkers, so a mixed entry needs every
        // type's method called to be fully checked.
        List<DynamicObject> decimalDetails = details.stream().filter(dy -> "1010_S".equals(dy.getString("bizitem.datatype.number"))).collect(Collectors.toList());

        // A newline goes in before every message but the first, giving one message per line with
        // no trailing separator.
        StringBuilder msgBuilder = new StringBuilder();
        for (DynamicObject detail : decimalDetails) {
            String value = detail.getString("value");
            DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
            // A missing item or an empty value skips this detail. Messages already gathered are
            // kept and later details are still checked.
            if (SWCObjectUtils.isEmpty(bizItemObj) || SWCStringUtils.isEmpty(value)) {
                continue;
            }

            // Non-numeric text gets the data type message and skips the other checks.
            BigDecimal decimalValue;
            try {
                decimalValue = new BigDecimal(value);
            } catch (NumberFormatException exception) {
                if (msgBuilder.length() > 0) {
                    msgBuilder.append('\n');
                }
                msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”数据不符合业务项目数据类型要求。",
                        "BizDataValueValidatorService_11", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name")));
                continue;
            }

            // 46 is the character '.', and the precision is the count of characters after the
            // first dot, trailing zeros included: "3.140" gives 3. A value with no dot, or one
            // starting with a dot such as ".5", gives 0.
            int indexOf = value.indexOf(46);
            int precision = 0;
            if (indexOf > 0) {
                String subDecimal = value.substring(indexOf + 1);
                precision = subDecimal.length();
            }

            String scaleLimit = bizItemObj.getString("scalelimit");
            // With no scale limit on the item, up to 10 decimal places are allowed; a non-numeric
            // limit makes parseInt throw out of the whole method.
            int scale = 10;
            if (!SWCStringUtils.isEmpty(scaleLimit)) {
                scale = Integer.parseInt(scaleLimit);
            }

            // With scale 2, "1.234" has precision 3 and fails here; range checks are skipped for
            // that row.
            if (scale < precision) {
                if (msgBuilder.length() > 0) {
                    msgBuilder.append('\n');
                }
                msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”项目值小数位数需控制在{2}内。",
                        "BizDataValueValidatorService_01", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name"), scale));
                continue;
            }

            // 项目的值范围
            boolean isMinValNull = bizItemObj.getBoolean("isminvalnull");
            boolean isMaxValNull = bizItemObj.getBoolean("ismaxvalnull");
            BigDecimal minVal = bizItemObj.getBigDecimal("minvalue");
            BigDecimal maxVal = bizItemObj.getBigDecimal("maxvalue");

            // 获取项目组下面的项目
            DynamicObject bizItemGroupEnt = bizItemGroupEntMap.get(bizItemObj.getLong("id"));
            if (!SWCObjectUtils.isEmpty(bizItemGroupEnt)) {
                BigDecimal submitMaxValue = bizItemGroupEnt.getBigDecimal("submitmaxvalue");
                BigDecimal submitMinValue = bizItemGroupEnt.getBigDecimal("submitminvalue");

                if (null != submitMinValue) {
                    minVal = isMinValNull ? submitMinValue : submitMinValue.max(minVal);
                    isMinValNull = false;
                }
                if (null != submitMaxValue) {
                    maxVal = isMaxValNull ? submitMaxValue : submitMaxValue.min(maxVal);
                    isMaxValNull = false;
                }

            }

            // 有最小值无最大值
            if (!isMinValNull && isMaxValNull) {
                if (minVal.compareTo(decimalValue) > 0) {
                    if (msgBuilder.length() > 0) {
                        msgBuilder.append('\n');
                    }
                    msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”项目值不符合最小（{2}）输入值的要求。",
                            "BizDataValueValidatorService_02", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name"), minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    continue;
                }
            }

            // 无最小值有最大值
            if (isMinValNull && !isMaxValNull) {
                if (maxVal.compareTo(decimalValue) < 0) {
                    if (msgBuilder.length() > 0) {
                        msgBuilder.append('\n');
                    }
                    msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”项目值不符合最大（{2}）输入值的要求。",
                            "BizDataValueValidatorService_03", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name"), maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    continue;
                }
            }

            // 有最小值有最大值
            if (!isMinValNull && !isMaxValNull) {

                // Both bounds are inclusive: with min 1 and max 10, the values 1 and 10 pass and
                // 10.01 fails.
                if (maxVal.compareTo(decimalValue) < 0 || minVal.compareTo(decimalValue) > 0) {
                    if (msgBuilder.length() > 0) {
                        msgBuilder.append('\n');
                    }
                    msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”项目值不符合最小（{2}）、最大（{3}）输入值的要求。",
                            "BizDataValueValidatorService_04", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name"), minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString(), maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    continue;
                }
            }
        }

        // Empty when there were no decimal rows or all of them passed.
        return msgBuilder.toString();
    }


    /**
     * 检查金额类型下的数值是否合法
     *
     * @param entry
     * @param index
     */
    public static String checkAmountTypeValue(DynamicObject entry, int index) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
        // The currency belongs to the entry, so every amount row is checked against the same one.
        DynamicObject currency = entry.getDynamicObject("currency");
        List<DynamicObject> amountDetails = details.stream().filter(dy -> "1020_S".equals(dy.getString("bizitem.datatype.number"))).collect(Collectors.toList());

        // Both templates are loaded once before the loop and filled per row.
        String rangeErrorMsg = ResManager.loadKDString("“业务数据”第{0}行，金额类型的项目“{1}”币别需要在业务项目规定的币别范围内{2}。",
                "BizDataValueValidatorService_06", "swc-hpdi-business", new Object[0]);
        String precisionErrorMsg = ResManager.loadKDString("“业务数据”第{0}行，“{1}”项目值需控制在对应币别的币别精度范围{2}内。",
                "BizDataValueValidatorService_05", "swc-hpdi-business", new Object[0]);

        StringBuilder msgBuilder = new StringBuilder();
        for (DynamicObject detail : amountDetails) {
            String value = detail.getString("value");
            DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
            if (SWCObjectUtils.isEmpty(bizItemObj) || SWCStringUtils.isEmpty(value)) {
                continue;
            }

            // Decimal places are counted as in the decimal check, but the value is never parsed as
            // a number, so non-numeric text is not reported here.
            int indexOf = value.indexOf(46);
            int precision = 0;
            if (indexOf > 0) {
                String subDecimal = value.substring(indexOf + 1);
                precision = subDecimal.length();
            }

            // Reached only for a row with an item and a value. An entry without a currency then
            // ends the method with null, and any messages already gathered are not returned.
            if (SWCObjectUtils.isEmpty(currency)) {
                return null;
            }


            // With a currency amount precision of 2, "10.005" has 3 decimal places and fails; the
            // currency range check is then skipped for that row.
            int amtPrecision = currency.getInt("amtprecision");
            if (amtPrecision < precision) {
                if (msgBuilder.length() > 0) {
                    msgBuilder.append('\n');
                }
                msgBuilder.append(MessageFormat.format(precisionErrorMsg, index + 1, bizItemObj.getString("name"), amtPrecision));
                continue;
            }

            // The item's allowed currencies; their ids are matched against the entry currency, and
            // their names are listed in the message in the set's bracketed form.
            DynamicObjectCollection currencyColl = bizItemObj.getDynamicObjectCollection("currency");

            Set<Long> currencyIdSet = new HashSet<>(16);
            Set<String> currencyNameSet = new HashSet<>(16);

            for (DynamicObject currencyObj : currencyColl) {
                currencyIdSet.add(currencyObj.getLong("fbasedataid_id"));
                currencyNameSet.add(currencyObj.getString("fbasedataid.name"));
            }

            // An item with no allowed currencies places no currency restriction on the row.
            if (currencyColl.size() <= 0) {
                continue;
            }

            // A mismatch adds a message but nothing is skipped, since this is the last check for
            // the row.
            if (!currencyIdSet.contains(currency.getLong("id"))) {
                if (msgBuilder.length() > 0) {
                    msgBuilder.append('\n');
                }
                msgBuilder.append(MessageFormat.format(rangeErrorMsg, index + 1, bizItemObj.getString("name"), currencyNameSet.toString()));
            }
        }

        return msgBuilder.toString();
    }

    /**
     * 检查日期类型下的数值是否合法
     *
     * @param entry
     * @param index
     */
    public static String checkDateTypeValue(DynamicObject entry, Map<Long, DynamicObject> bizItemGroupEntMap, int index) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");

        List<DynamicObject> dateDetails = details.stream().filter(dy -> "1050_S".equals(dy.getString("bizitem.datatype.number"))).collect(Collectors.toList());

        StringBuilder msgBuilder = new StringBuilder();
        for (DynamicObject detail : dateDetails) {
            String value = detail.getString("value");
            DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
            if (SWCObjectUtils.isEmpty(bizItemObj) || SWCStringUtils.isEmpty(value)) {
                continue;
            }

            // The trimmed value must split on '-' into exactly three parts; split drops trailing
            // empty parts, so "abcd-ef-" gives two and fails.
            String[] splitStr = value.trim().split("-");
            if (splitStr.length != 3) {
                if (msgBuilder.length() > 0) {
                    msgBuilder.append('\n');
                }
                msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”数据不符合业务项目数据类型要求(yyyy-MM-dd)。",
                        "BizDataValueValidatorService_13", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name")));
                continue;
            }

            String year = splitStr[0];
            String month = splitStr[1];
            String day = splitStr[2];
            // Parts must be 4, 2 and 2 characters long, so a single-digit month or day is rejected
            // before parsing.
            if (year.length() != 4 || month.length() != 2 || day.length() != 2) {
                if (msgBuilder.length() > 0) {
                    msgBuilder.append('\n');
                }
                msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”数据不符合业务项目数据类型要求(yyyy-MM-dd)。",
                        "BizDataValueValidatorService_13", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name")));
                continue;
            }

            Date dateValue;
            // The untrimmed value is parsed, and any exception, such as letters of the right
            // length, is reported with the same format message as the structure checks.
            try {
                dateValue = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
            } catch (Exception exception) {
                if (msgBuilder.length() > 0) {
                    msgBuilder.append('\n');
                }
                msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”数据不符合业务项目数据类型要求(yyyy-MM-dd)。",
                        "BizDataValueValidatorService_13", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name")));
                continue;
            }

            Date earliestDate = bizItemObj.getDate("earliestdate");
            Date lastDate = bizItemObj.getDate("lastdate");

            // 获取项目组下面的项目
            DynamicObject bizItemGroupEnt = bizItemGroupEntMap.get(bizItemObj.getLong("id"));
            if (!SWCObjectUtils.isEmpty(bizItemGroupEnt)) {
                Date submitStartDate = bizItemGroupEnt.getDate("submitstartdate");
                Date submitEndDate = bizItemGroupEnt.getDate("submitenddate");

                earliestDate = BizDataHelper.getMaxDate(earliestDate, submitStartDate);
                lastDate = BizDataHelper.getMinDate(lastDate, submitEndDate);
            }

            // With neither bound set the date passes. Both bounds are inclusive, and they appear
            // in messages via SWCDateTimeUtils.formatDate.
            if (earliestDate != null && lastDate == null) {
                if (earliestDate.compareTo(dateValue) > 0) {
                    if (msgBuilder.length() > 0) {
                        msgBuilder.append('\n');
                    }
                    msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”项目值不符合最早（{2}）日期要求。",
                            "BizDataValueValidatorService_07", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name"), SWCDateTimeUtils.formatDate(earliestDate)));
                }
            } else if (earliestDate == null && lastDate != null) {
                if (lastDate.compareTo(dateValue) < 0) {
                    if (msgBuilder.length() > 0) {
                        msgBuilder.append('\n');
                    }
                    msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”项目值不符合最晚（{2}）日期要求。",
                            "BizDataValueValidatorService_08", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name"), SWCDateTimeUtils.formatDate(lastDate)));
                }
            } else if (earliestDate != null && lastDate != null) {
                if (earliestDate.compareTo(dateValue) > 0 || lastDate.compareTo(dateValue) < 0) {
                    if (msgBuilder.length() > 0) {
                        msgBuilder.append('\n');
                    }
                    msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”项目值不符合最早（{2}）、最晚（{3}）日期要求。",
                            "BizDataValueValidatorService_09", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name"), SWCDateTimeUtils.formatDate(earliestDate), SWCDateTimeUtils.formatDate(lastDate)));
                }
            }
        }

        // Empty when there were no date rows or all of them passed.
        return msgBuilder.toString();
    }

    /**
     * 检查文本类型下的数值是否合法
     *
     * @param entry
     */
    public static String checkTextTypeValue(DynamicObject entry, int index) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");

        // Only rows whose item data type number is "1030_S" are checked.
        List<DynamicObject> dateDetails = details.stream().filter(dy -> "1030_S".equals(dy.getString("bizitem.datatype.number"))).collect(Collectors.toList());

        StringBuilder msgBuilder = new StringBuilder();
        for (DynamicObject detail : dateDetails) {
            String value = detail.getString("value");
            DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
            if (SWCObjectUtils.isEmpty(bizItemObj) || SWCStringUtils.isEmpty(value)) {
                continue;
            }

            // Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane
            // counts as two. With a data length of 5, "abcdef" has length 6 and fails, while
            // "abcde" passes.
            int dataLength = bizItemObj.getInt("datalength");
            char[] chars = value.toCharArray();
            int length = chars.length;

            if (length > dataLength) {
                if (msgBuilder.length() > 0) {
                    msgBuilder.append('\n');
                }
                msgBuilder.append(MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，“{1}”项目值长度不符合业务项目数据长度（{2}）要求。", "BizDataValueValidatorService_10", "swc-hpdi-business", new Object[0]), index + 1, bizItemObj.getString("name"), dataLength));
            }
        }

        // Empty when there were no text rows or no value exceeded its item's length.
        return msgBuilder.toString();
    }


}
