/*
 * Validates user edits to the rows of a business-data bill's entry grid, and validates batches of
 * expiry-date updates. The form-event checks (effective date, expiry date, item value, currency
 * precision) each turn the event's absolute row index into a position on the current page. They
 * then read that row from the model's "entryentity" collection. On a rule break they show an error
 * notification and, except for the currency check, return false; the value checks also write a
 * normalized or formatted value back into the field. Horizontal tables (one column per business
 * item) resolve the item from the bill's item group by field key, and use the page cache for the
 * cycle flag and the list of amount fields. checkUpdateExpiryDate works on a list of entries
 * rather than a view: it removes entries that break local date rules, then passes the rest through
 * a filter chain, and collects error maps keyed by business data code.
 */
package kd.swc.hpdi.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.UEDCommPreDataFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDDataCODFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDDataReliabilityFilter;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.time.DateUtils;

public class BizDataBillEntryCheckingHelper {


    private static final Log logger = LogFactory.getLog(BizDataBillEntryCheckingHelper.class);

    /**
     * 格式化项目值用的精度模板
     */
    private static final String INITPRECISION = "0.0000000000";

    /**
     * 校验生效日期
     *
     * @param formView
     * @param effectiveDateChangeData
     * @param effectiveDate
     */
    public static boolean checkEffectiveDate(IFormView formView, ChangeData effectiveDateChangeData, Date effectiveDate) {
        // Checks run in a fixed order: the salary-period bounds from the bill's "calperiod", then
        // the row's own expiry date, then, for vertical cycle items only, the existing submitted
        // and unsubmitted business data for the same item and employee relation. The first failure
        // shows its message and stops, so the user sees at most one error for each change.
        DynamicObject bizDataBill = formView.getModel().getDataEntity();

        DynamicObject calPeriodObj = bizDataBill.getDynamicObject("calperiod");
        Date startDate = calPeriodObj.getDate("startdate");
        Date endDate = calPeriodObj.getDate("enddate");


        // A horizontal table has no per-row item, so the cycle flag comes from the item group
        // through getHorizontalBizItemCycle. A vertical table reads it from the changed row's
        // item.
        Boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(formView);
        Boolean cycle;
        if (isHorizontal) {
            cycle = getHorizontalBizItemCycle(formView);
        } else {
            cycle = effectiveDateChangeData.getDataEntity().getBoolean("bizitem.cycle");
        }

        //校验生效日期是否在薪资期间（循环项仅校验不晚于结束日期）
        if (!cycle && startDate.compareTo(effectiveDate) > 0 || effectiveDate.compareTo(endDate) > 0) {
            String errorMsg = ResManager.loadKDString("生效日期需在薪资期间开始/结束日期[{0}~{1}]范围内。",
                    "BizDataBillEntryCheckingHelper_6", "swc-hpdi-business");
            // The cycle message uses only placeholder {1}. Both dates are still passed below, and
            // MessageFormat ignores the unused first argument.
            if (cycle) {
                errorMsg = ResManager.loadKDString("生效日期需≤薪资期间结束日期{1}。",
                        "BizDataBillEntryCheckingHelper_21", "swc-hpdi-business");
            }
            formView.showErrorNotification(MessageFormat.format(errorMsg, SWCDateTimeUtils.formatDate(startDate), SWCDateTimeUtils.formatDate(endDate)));
            return false;
        }

        //校验生效日期需早于失效日期

        int rowIndex = effectiveDateChangeData.getRowIndex();
        int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(formView);
        int dataIndex = rowIndex - startRowIndex;
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        DynamicObject row = entryEntity.get(dataIndex);

        Date expiryDate = row.getDate("expirydate");

        // The comparison is strict, so an effective date equal to the expiry date passes. An empty
        // expiry date is not checked at all.
        if (expiryDate != null && expiryDate.compareTo(effectiveDate) < 0) {
            formView.showErrorNotification(
                    ResManager.loadKDString("生效日期不能晚于失效日期。",
                            "BizDataBillEntryCheckingHelper_7", "swc-hpdi-business"));
            return false;
        }

        // Horizontal tables end here, before the cycle-item insertion checks that follow.
        if (isHorizontal) {
            return true;
        }

        // In the vertical case the cycle flag is read again from the row itself rather than
        // reusing the one computed above.
        boolean isCycle = row.getBoolean("bizitem.cycle");

        if (isCycle) {
            Long bizItemId = row.getLong("bizitem.id");

            List<Long> filterItemList = new ArrayList<>(10);
            filterItemList.add(bizItemId);

            Long empPosorgRelId = row.getDynamicObject("empposorgrel").getLong("id");
            // Looks up existing business data for just this item and this row's employee relation
            // ("empposorgrel"). A new cycle-item date must come strictly after every date
            // returned.
            DynamicObjectCollection bizDataColl = BizDataHelper.getBizData(filterItemList, null, empPosorgRelId);
            Date submitEffectiveDate = null;
            for (DynamicObject bizData : bizDataColl) {
                Date bizDataEffectiveDate = bizData.getDate("effectivedate");

                // A submitted record dated on or after the new date rejects it. Which record is
                // reported depends on the order getBizData returns.
                if (effectiveDate.compareTo(bizDataEffectiveDate) <= 0) {
                    String msg = ResManager.loadKDString("循环项数据不能在最新的已存在业务数据前或中间插入，业务数据识别号：{0}，生效日期{1}。",
                            "BizDataBillEntryCheckingHelper_20", "swc-hpdi-business");
                    formView.showErrorNotification(MessageFormat.format(msg, bizData.getString("bizdatacode"), SWCDateTimeUtils.formatDate(bizDataEffectiveDate)));
                    //校验通过的提交生效日期，跟排除当前数据已提交单据后的所有业务数据生效日期比较
                    submitEffectiveDate = bizDataEffectiveDate;
                    return false;
                }

            }

            //循环项数据,待提交业务数据生效日期验证
            //获取未提交业务数据（当前业务数据除外），并比较未提交业务数据生效日期，是否存在介于当前业务数据生效日期和已提交业务数据生效日期范围内的数据，如存在则不通过
            Long currentDataEntityId = (Long) bizDataBill.getLong("id");

            // The result is keyed by bill number, which shows in the removal by "billno" below and
            // in the key used as the message's first argument. The current bill's id is also
            // passed to the lookup.
            Map<String, List<DynamicObject>> unSubmitBizDataMap = BizDataHelper.getUnSubmitBizData(filterItemList, null, empPosorgRelId, currentDataEntityId);

            //排除当前页面的业务数据
            unSubmitBizDataMap.remove(bizDataBill.getString("billno"));

            for (Map.Entry<String, List<DynamicObject>> entry : unSubmitBizDataMap.entrySet()) {
                for (DynamicObject unSubmitBizData : entry.getValue()) {
                    Date bizDataEffectiveDate = unSubmitBizData.getDate("entryentity.effectivedate");

                    // Fails only when a submitted record was matched above (submitEffectiveDate
                    // non-null) and the unsubmitted date is on or after the new date and strictly
                    // after that submitted date. If nothing submitted matched, no unsubmitted
                    // record can fail here.
                    boolean isMismatch = bizDataEffectiveDate != null
                            && effectiveDate.compareTo(bizDataEffectiveDate) <= 0
                            && submitEffectiveDate != null
                            && bizDataEffectiveDate.compareTo(submitEffectiveDate) > 0;
                    if (isMismatch) {
                        String msg = ResManager.loadKDString("循环项数据不能在最新的已存在业务数据前或中间插入，单据编号：{0}，业务数据识别号{1}，生效日期{2}。",
                                "BizDataBillEntryCheckingHelper_19", "swc-hpdi-business");
                        formView.showErrorNotification(MessageFormat.format(msg, entry.getKey(),
                                unSubmitBizData.getString("bizdatacode"), SWCDateTimeUtils.formatDate(bizDataEffectiveDate)));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * 校验失效日期
     *
     * @param formView
     * @param expiryDateChangeData
     * @param expiryDate
     */
    public static boolean checkExpiryDate(IFormView formView, ChangeData expiryDateChangeData, Date expiryDate) {
        // Only checks against the row's stored effective date. If no effective date is set yet,
        // the user is asked to choose one first. An expiry date equal to the effective date is
        // accepted; only a strictly earlier one is rejected.
        int rowIndex = expiryDateChangeData.getRowIndex();
        int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(formView);
        int dataIndex = rowIndex - startRowIndex;
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        DynamicObject row = entryEntity.get(dataIndex);
        Date effectiveDate = row.getDate("effectivedate");

        if (effectiveDate == null) {
            formView.showErrorNotification(ResManager.loadKDString("请先选择生效日期。",
                    "BizDataBillEntryCheckingHelper_5", "swc-hpdi-business"));
            return false;
        }

        //生效日期不能晚于失效日期
        if (expiryDate.compareTo(effectiveDate) < 0) {
            formView.showErrorNotification(ResManager.loadKDString("失效日期不能早于生效日期。",
                    "BizDataBillEntryCheckingHelper_4", "swc-hpdi-business"));
            return false;
        }

        return true;
    }

    /**
     * 校验项目值
     *
     * @param formView
     * @param valueData
     * @param value
     */
    public static boolean checkValue(IFormView formView, ChangeData valueData, String value, String fieldKey) {
        // Resolves the row's business item, then branches on its data type id. 1010 and 1020 are
        // parsed as numbers: 1010 gets scale and min/max limits, and 1020 gets currency precision
        // and the currency range. 1050 is parsed as a yyyy-MM-dd date within limits, and 1030 gets
        // a length limit. Any other type id passes without checks.
        int rowIndex = valueData.getRowIndex();
        int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(formView);
        int dataIndex = rowIndex - startRowIndex;
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        DynamicObject entry = entryEntity.get(dataIndex);

        DynamicObject bizItemObj;
        // In a horizontal table each value column belongs to a different item, so the changed
        // field key selects the item from the group's item map.
        if (BizDataBillEntryHelper.isHorizontalTable(formView)) {
            Map<String, DynamicObject> bizItemMap = BizDataBillEntryHelper.getHorizontalBizItemMap(
                    formView.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
            bizItemObj = bizItemMap.get(fieldKey);
        } else {
            bizItemObj = entry.getDynamicObject("bizitem");
        }

        // If no item can be resolved, the grid is refreshed and the value is rejected without any
        // message.
        if (SWCObjectUtils.isEmpty(bizItemObj)) {
            formView.updateView("entryentity");
            return false;
        }

        long dataTypeId = bizItemObj.getLong("datatype.id");
        logger.info("======dataTypeId is {}=====", dataTypeId);

        DynamicObject bizItemGroup = formView.getModel().getDataEntity().getDynamicObject("bizitemgroup");
        // Group entries are keyed by item id, and the first entry wins when ids repeat. The group
        // entry supplies extra submit limits that narrow the item's own limits.
        Map<Long, DynamicObject> bizItemGroupEntMap = bizItemGroup.getDynamicObjectCollection("entryentity")
                .stream().collect(Collectors.toMap(ent -> ent.getLong("bizitem.id"), ent -> ent, (k1, k2) -> k1));

        //数值
        if (1020L == dataTypeId || 1010L == dataTypeId) {
            BigDecimal decimalValue = null;
            try {
                //校验是否是数值
                decimalValue = new BigDecimal(value);
                formView.getModel().setValue(fieldKey, decimalValue.toPlainString(), rowIndex);
            } catch (Exception e) {
                formView.getModel().setValue(fieldKey, null, rowIndex);
                formView.showErrorNotification(ResManager.loadKDString("数据不符合业务项目数据类型要求。",
                        "BizDataBillEntryCheckingHelper_8", "swc-hpdi-business"));
                return false;
            }

            //校验项目值小数位数，字段有跟着操作数据值一起变化
            int precision = decimalValue.scale();
            if (1010L == dataTypeId) {
                String scaleLimit = bizItemObj.getString("scalelimit");
                // With no "scalelimit" on the item, up to 10 decimal places are allowed.
                int scale = 10;
                if (!SWCStringUtils.isEmpty(scaleLimit)) {
                    scale = Integer.parseInt(scaleLimit);
                }

                if (scale < precision) {
                    formView.showErrorNotification(
                            MessageFormat.format(ResManager.loadKDString("项目值小数位数需控制在{0}内。",
                                    "BizDataBillEntryCheckingHelper_9", "swc-hpdi-business"), scale));
                    return false;
                }

                //比较项目值范围
                boolean isMinValNull = bizItemObj.getBoolean("isminvalnull");
                boolean isMaxValNull = bizItemObj.getBoolean("ismaxvalnull");
                BigDecimal minVal = bizItemObj.getBigDecimal("minvalue");
                BigDecimal maxVal = bizItemObj.getBigDecimal("maxvalue");

                DynamicObject bizItemGroupEnt = bizItemGroupEntMap.get(bizItemObj.getLong("id"));
                if (!SWCObjectUtils.isEmpty(bizItemGroupEnt)) {
                    BigDecimal submitMaxValue = bizItemGroupEnt.getBigDecimal("submitmaxvalue");
                    BigDecimal submitMinValue = bizItemGroupEnt.getBigDecimal("submitminvalue");

                    //数据提交值范围限制，取业务项目和业务项目集合的交集
                    if (null != submitMinValue) {
                        // The group's submit bound narrows the item's bound. For example, an item
                        // minimum of 0 and a group minimum of 5 give 5. If the item has no
                        // minimum, the group's minimum is used as is. Either way the bound is then
                        // treated as present.
                        minVal = isMinValNull ? submitMinValue : submitMinValue.max(minVal);
                        isMinValNull = false;
                    }

                    if (null != submitMaxValue) {
                        maxVal = isMaxValNull ? submitMaxValue : submitMaxValue.min(maxVal);
                        isMaxValNull = false;
                    }
                }

                //仅最小值有值，比较输入值是否大于等于最小值
                if (!isMinValNull && isMaxValNull && minVal.compareTo(decimalValue) > 0) {
                    formView.showErrorNotification(
                            MessageFormat.format(ResManager.loadKDString("项目值不符合最小（{0}）输入值的要求。",
                                    "BizDataBillEntryCheckingHelper_15", "swc-hpdi-business"), minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    return false;
                }

                //仅最大值有值，比较输入值是否小于等于最大值
                if (isMinValNull && !isMaxValNull && maxVal.compareTo(decimalValue) < 0) {
                    formView.showErrorNotification(
                            MessageFormat.format(ResManager.loadKDString("项目值不符合最大（{0}）输入值的要求。",
                                    "BizDataBillEntryCheckingHelper_16", "swc-hpdi-business"), maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    return false;
                }

                //最大值，最小值均有值，比较输入值是否介于最大值、最小值之间
                if (!isMinValNull && !isMaxValNull
                        && (maxVal.compareTo(decimalValue) < 0 || minVal.compareTo(decimalValue) > 0)) {
                    formView.showErrorNotification(
                            MessageFormat.format(ResManager.loadKDString("项目值不符合最小（{0}）、最大（{1}）输入值的要求。",
                                    "BizDataBillEntryCheckingHelper_17", "swc-hpdi-business"), minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString(), maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    return false;
                }

                // Because the scale check already passed, formatting only pads and never rounds.
                // For example, with scale 2 the value 3.5 is stored as "3.50".
                DecimalFormat decimalFormat = new DecimalFormat(new BigDecimal(INITPRECISION).setScale(scale).toPlainString());
                formView.getModel().setValue(fieldKey
                        , decimalFormat.format(decimalValue), rowIndex);
            } else {
                //金额类型的项目，校验项目值的小数位数，取当前行币别的币别精度范围
                DynamicObject currency = entry.getDynamicObject("currency");
                int amtPrecision = 10;
                if (!SWCObjectUtils.isEmpty(currency)) {
                    amtPrecision = currency.getInt("amtprecision");
                    if (amtPrecision < precision) {
                        formView.showErrorNotification(
                                MessageFormat.format(ResManager.loadKDString("项目值需控制在对应币别的币别精度范围{0}内。",
                                        "BizDataBillEntryCheckingHelper_22", "swc-hpdi-business"), amtPrecision));
                        return false;
                    }

                    //金额类型的项目，校验项目值时币别，取业务项目规定的币别范围
                    DynamicObjectCollection currencyColl = bizItemObj.getDynamicObjectCollection("currency");
                    // The item's allowed currencies form a multi-select base-data collection whose
                    // ids sit in "fbasedataid_id". An empty collection allows any currency.
                    Set<Long> currencyIdSet = new HashSet<>(16);
                    for (DynamicObject currencyObj : currencyColl) {
                        currencyIdSet.add(currencyObj.getLong("fbasedataid_id"));
                    }
                    if (currencyColl.size() > 0 && !currencyIdSet.contains(currency.getLong("id"))) {
                        formView.showErrorNotification(ResManager.loadKDString("金额类型的项目币别需要在业务项目规定的币别范围内。",
                                "BizDataBillEntryCheckingHelper_10", "swc-hpdi-business"));
                        return false;
                    }

                    //按币别精度格式化项目值
                    DecimalFormat decimalFormat = new DecimalFormat(new BigDecimal(INITPRECISION).setScale(amtPrecision).toPlainString());
                    formView.getModel().setValue(fieldKey
                            , decimalFormat.format(decimalValue), rowIndex);
                }
            }

        } else if (1050L == dataTypeId) {
            //日期
            Date dateValue = null;
            // The length check enforces the 4-2-2 shape of yyyy-MM-dd. The SimpleDateFormat below
            // is strict, so a part such as month 13 fails to parse.
            String[] splitStr = value.trim().split("-");
            // The shape checks run before parsing. For example, a one-digit month or day is
            // rejected here even though it would be a valid date.
            if (splitStr.length != 3) {
                formView.getModel().setValue(fieldKey, null, rowIndex);
                formView.showErrorNotification(
                        ResManager.loadKDString("数据不符合业务项目数据类型要求(yyyy-MM-dd)。",
                                "BizDataBillEntryCheckingHelper_18",
                                "swc-hpdi-business"));
                return false;
            } else {
                String year = splitStr[0];
                String month = splitStr[1];
                String day = splitStr[2];
                if (year.length() != 4 || month.length() != 2 || day.length() != 2) {
                    formView.getModel().setValue(fieldKey, null, rowIndex);
                    formView.showErrorNotification(
                            ResManager.loadKDString("数据不符合业务项目数据类型要求(yyyy-MM-dd)。",
                                    "BizDataBillEntryCheckingHelper_18", "swc-hpdi-business"));
                    return false;
                }
            }

            try {
                //校验是否是日期
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setLenient(false);
                dateValue = sdf.parse(value);
            } catch (Exception e) {
                formView.getModel().setValue(fieldKey, null, rowIndex);
                formView.showErrorNotification(ResManager.loadKDString("数据不符合业务项目数据类型要求(yyyy-MM-dd)。",
                        "BizDataBillEntryCheckingHelper_18", "swc-hpdi-business"));
                return false;
            }

            //需介于最早（{0}）、最晚（{1}）日期要求之间
            Date earliestDate = bizItemObj.getDate("earliestdate");
            Date lastDate = bizItemObj.getDate("lastdate");

            DynamicObject bizItemGroupEnt = bizItemGroupEntMap.get(bizItemObj.getLong("id"));
            if (!SWCObjectUtils.isEmpty(bizItemGroupEnt)) {
                Date submitStartDate = bizItemGroupEnt.getDate("submitstartdate");
                Date submitEndDate = bizItemGroupEnt.getDate("submitenddate");

                //数据提交日期范围限制，取业务项目和业务项目集合的交集
                earliestDate = BizDataHelper.getMaxDate(earliestDate, submitStartDate);
                lastDate = BizDataHelper.getMinDate(lastDate, submitEndDate);
            }

            //仅最早日期有值，比较输入值是否早于最早日期
            if (earliestDate != null && lastDate == null && earliestDate.compareTo(dateValue) > 0) {
                formView.showErrorNotification(
                        MessageFormat.format(ResManager.loadKDString("项目值不符合最早（{0}）日期要求。",
                                        "BizDataBillEntryCheckingHelper_11", "swc-hpdi-business"),
                                SWCDateTimeUtils.formatDate(earliestDate)));
                return false;
            }

            //仅最晚日期有值，比较输入值是否晚于最晚日期
            if (earliestDate == null && lastDate != null && lastDate.compareTo(dateValue) < 0) {
                formView.showErrorNotification(
                        MessageFormat.format(ResManager.loadKDString("项目值不符合最晚（{0}）日期要求。",
                                        "BizDataBillEntryCheckingHelper_12", "swc-hpdi-business"),
                                SWCDateTimeUtils.formatDate(lastDate)));
                return false;
            }

            //最早、最晚日期均有值，比较输入值是否介于最早日期和最晚日期之间
            if (earliestDate != null && lastDate != null
                    && (earliestDate.compareTo(dateValue) > 0 || lastDate.compareTo(dateValue) < 0)) {
                formView.showErrorNotification(
                        MessageFormat.format(ResManager.loadKDString("项目值不符合最早（{0}）、最晚（{1}）日期要求。",
                                        "BizDataBillEntryCheckingHelper_13", "swc-hpdi-business"),
                                SWCDateTimeUtils.formatDate(earliestDate), SWCDateTimeUtils.formatDate(lastDate)));
                return false;
            }
        } else if (1030L == dataTypeId) {
            //文本
            int dataLength = bizItemObj.getInt("datalength");
            if (value.length() > dataLength) {
                formView.showErrorNotification(
                        MessageFormat.format(ResManager.loadKDString("项目值长度不符合业务项目数据长度（{0}）要求。",
                                        "BizDataBillEntryCheckingHelper_14", "swc-hpdi-business"), dataLength));
                return false;
            }
        }

        return true;
    }

    /**
     * 币别变更时，按币别精度校验金额类型的项目值
     *
     * @param formView
     * @param currencyValue
     */
    public static void checkCurrencyPrecision(IFormView formView, ChangeData currencyChangeData, DynamicObject currencyValue) {
        // Runs after the row's currency changes and re-checks the row's existing amount values
        // against the new currency's precision. Failures only show a notification, because nothing
        // is returned to the caller.
        int rowIndex = currencyChangeData.getRowIndex();
        int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(formView);
        int dataIndex = rowIndex - startRowIndex;
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        DynamicObject entry = entryEntity.get(dataIndex);

        if (BizDataBillEntryHelper.isHorizontalTable(formView)) {
            // The horizontal page keeps a JSON list of its amount-item field keys in the page
            // cache. If that entry is missing or empty, nothing is checked.
            String amountItemFieldsStr = formView.getPageCache().get("amountBizItemFields");
            if (SWCStringUtils.isEmpty(amountItemFieldsStr)) {
                return;
            }
            List<String> amountItemFields = SerializationUtils.fromJsonStringToList(amountItemFieldsStr, String.class);

            for (String field : amountItemFields) {
                String amountStr = entry.getString(field);
                checkAmountValuePrecision(formView, amountStr, currencyValue, field, rowIndex);
            }
            return;
        }
        // 币别>非空，修改非空的项目金额值时启用精度校验
        String value = entry.getString("value");
        checkAmountValuePrecision(formView, value, currencyValue, "value", rowIndex);
    }

    /**
     * 修改时 校验修改失效日期
     *
     * @param newEntryData
     */
    public static Map<String, Map<String, Object>> checkUpdateExpiryDate(DynamicObject bizItemGroup, List<DynamicObject> newEntryData, String source) {
        // 复制一份校验参数，新旧数据
        List<DynamicObject> copyNewEntryData = new ArrayList<>(newEntryData.size());
        // The copy lets entries that fail local validation be removed without changing the
        // caller's list.
        copyNewEntryData.addAll(newEntryData);

        Map<String, Map<String, Object>> responses = new HashMap<>(16);
        // 1.错误校验信息
        Iterator<DynamicObject> iterator = copyNewEntryData.iterator();
        // The position is 1-based and counts every input entry, including rejected ones. It is
        // passed into the bill-entry error messages.
        int index = 1;
        while (iterator.hasNext()) {
            DynamicObject newEntry = iterator.next();
            String bizDataCode = newEntry.getString("bizdatacode");
            Map<String, Object> responseMap = validateUpdateExpiryDate(newEntry, index);
            if (!responseMap.isEmpty()) {
                // Errors are keyed by "bizdatacode", so two failing entries with the same code
                // keep only the later message.
                responses.put(bizDataCode, responseMap);
                iterator.remove();
            }
            index++;
        }
        // If every entry failed the local checks, the filter chain is not run.
        if (SWCListUtils.isEmpty(copyNewEntryData)) {
            return responses;
        }
        // 基础参数
        Map<String, Object> queryMap = new HashMap<>(16);
        queryMap.put("dataSource", source);
        queryMap.put("bizitemgroup", bizItemGroup);


        BizDataFilterChain filterChain = new BizDataFilterChain();
        // The expiry map is built from the full input list, so it also holds dates for entries
        // rejected above.
        queryMap.put("UEDDataCODFilter_expirydate", getExpiryDateForUpdateExpiryDate(queryMap, newEntryData));
        // For source "2" the two extra filters are added ahead of UEDDataCODFilter, which is added
        // for every source.
        if (SWCStringUtils.equals(source, "2")) {
            filterChain.addFilter(new UEDCommPreDataFilter());
            filterChain.addFilter(new UEDDataReliabilityFilter());
        }
        filterChain.addFilter(new UEDDataCODFilter());
        // 应用过滤器链
        filterChain.doFilter(queryMap, copyNewEntryData, filterChain, responses);

        return responses;
    }

    /**
     * 失效日期是否等于原失效日期,修改后失效日期小于生效日期校验
     *
     * @param newEntry
     * @param index
     * @return
     */
    private static Map<String, Object> validateUpdateExpiryDate(DynamicObject newEntry, int index) {
        // An empty map means the entry passes. If the new expiry date is empty, the entry passes
        // without further checks.
        Map<String, Object> responseMap = new HashMap<>(3);
        Date expiryDate = newEntry.getDate("updateexpirydate");
        if (expiryDate == null) {//新数据 修改后的失效日期 为空
            return responseMap;
        }
        String whenEqualsMsg = HPDIResMgrBusiness.getMsgOfExpiryDateUnchanged(); //修改后的失效日期  与 原失效日期一致  的提示
        String whenLessThanMsg = HPDIResMgrBusiness.getMsgOfNeedLaterThanEffectiveDate(); //修改后的失效日期  比生效日期小  的提示
        Date oExpiryDate;
        Date oEffectiveDate;
        String dataEntityName = newEntry.getDataEntityType().getName();
        // For bill entries ("hpdi_bizdatabillent") the original dates come from the first detail
        // row of the nested "entryentity", and the messages include the entry's position.
        if (SWCStringUtils.equals(dataEntityName, "hpdi_bizdatabillent")) {//业务数据单据体
            DynamicObjectCollection details = newEntry.getDynamicObjectCollection("entryentity");
            DynamicObject detail = details.get(0);
            oExpiryDate = detail.getDate("expirydate");//原失效日期
            oEffectiveDate = detail.getDate("effectivedate");
            whenEqualsMsg = HPDIResMgrBusiness.getMsgOfExpiryDateUnchanged(index);
            whenLessThanMsg = HPDIResMgrBusiness.getMsgOfNeedLaterThanEffectiveDate(index);
        } else {
            oExpiryDate = newEntry.getDate("expirydate");//原失效日期
            oEffectiveDate = newEntry.getDate("effectivedate");
        }
        // Both comparisons truncate to the hour. Two dates on the same day and hour count as
        // equal, and Date.compareTo yields exactly -1 for earlier. The unchanged check is tested
        // first, so its message wins if both conditions hold.
        boolean isEqualExpiryDate = oExpiryDate != null && DateUtils.truncatedCompareTo(expiryDate, oExpiryDate, Calendar.HOUR_OF_DAY) == 0;
        boolean isBefore = oEffectiveDate != null && DateUtils.truncatedCompareTo(expiryDate, oEffectiveDate, Calendar.HOUR_OF_DAY) == -1;
        if (isEqualExpiryDate) {
            responseMap.put("key_result_error_msg", whenEqualsMsg);
        } else if (isBefore) {
            responseMap.put("key_result_error_msg", whenLessThanMsg);
        }
        return responseMap;
    }

    /**
     * 修改失效日期取值
     *
     * @param queryMap
     * @param entries
     * @return
     */
    private static Map<String, Date> getExpiryDateForUpdateExpiryDate(Map<String, Object> queryMap, List<DynamicObject> entries) {
        // Maps each "bizdatacode" to the day after the earlier of the new and original expiry
        // dates. For example, an original day 10 with new day 5 gives day 6, and new day 15 gives
        // day 11. Entries whose new date is empty or equal to the original get no mapping.
        Map<String, Date> bizDataCodeAndDateMap = new HashMap<>(16);
        String dataSource = (String) queryMap.get("dataSource");
        for (DynamicObject entry : entries) {
            String bizDataCode = entry.getString("bizdatacode");              //业务识别号

            Date updateExpiryDate = entry.getDate("updateexpirydate");
            logger.info(MessageFormat.format("getExpiryDateForUpdateExpiryDate bizDataCode is:{0} ,updateExpiryDate is:{1}", bizDataCode, updateExpiryDate));

            if (updateExpiryDate == null) { //新失效日期为空
                continue;
            }

            Date originalExpiryDate;
            String dataEntityName = entry.getDataEntityType().getName();

            // The original expiry date is read the same way as in validateUpdateExpiryDate: from
            // the first nested detail row for bill entries, and from the entry itself otherwise.
            if (SWCStringUtils.equals(dataEntityName, "hpdi_bizdatabillent")) {//业务数据单据
                DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
                DynamicObject detail = details.get(0);
                originalExpiryDate = detail.getDate("expirydate");//原失效日期

            } else {
                originalExpiryDate = entry.getDate("expirydate");
            }

            // With no original expiry date, the result is simply the day after the new date.
            Date newExpiryDate = DateUtils.addDays(updateExpiryDate, 1);
            if (originalExpiryDate == null) {
                bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);  //无原失效日期则以新失效日期
                continue;
            }
            /*
                DateUtils.truncatedCompareTo
                比较两个日期的大小关系，0表示相等，大于返回1，小于返回-1
             */

            //失效日期,业务数据离散项修改失效日期，含入离散项数据日期逻辑处理：
            //1)、修改后失效日期（含）至原始失效日期（含）修改前，新增入离散项数据，失效日期为修改后失效日期
            //2)、原失效日期至修改后失效日期，新增入离散项数据，失效日期为原始失效日期（含）

            int truncatedCompareTo = DateUtils.truncatedCompareTo(updateExpiryDate, originalExpiryDate, Calendar.HOUR_OF_DAY);
            // The comparison is truncated to the hour. Case -1 keeps the day after the new date,
            // and case 1 uses the day after the original date instead.
            switch (truncatedCompareTo) {
                case -1:
                    // 修改后日期早于原失效日期
                    bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                    continue;
                case 1:
                    // 修改后日期晚于原失效日期
                    newExpiryDate = DateUtils.addDays(originalExpiryDate, 1);
                    bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                    continue;
                case 0:
                default:
                    continue;
            }
        }
        return bizDataCodeAndDateMap;
    }

    /**
     * 校验金额类型项目值精度
     *
     * @param formView
     * @param value
     * @param currencyValue
     * @param fieldKey
     * @param rowIndex
     */
    private static void checkAmountValuePrecision(IFormView formView, String value, DynamicObject currencyValue, String fieldKey, int rowIndex) {
        // An empty value is skipped, so changing the currency never reports an empty amount.
        if (SWCStringUtils.isEmpty(value)) {
            return;
        }
        BigDecimal decimalValue = null;
        try {
            //校验是否是数值
            decimalValue = new BigDecimal(value);
            // This has the same parse-and-normalize step as checkValue, and unparseable text
            // clears the field. When the precision is too high, the value is kept in its
            // normalized form rather than cleared; otherwise it is padded to the currency's
            // precision.
            formView.getModel().setValue(fieldKey, decimalValue.toPlainString(), rowIndex);
        } catch (Exception e) {
            formView.getModel().setValue(fieldKey, null, rowIndex);
            formView.showErrorNotification(ResManager.loadKDString("数据不符合业务项目数据类型要求。",
                    "BizDataBillEntryCheckingHelper_8", "swc-hpdi-business"));
            return;
        }
        //校验项目值小数位数，根据币别的精度校验
        int precision = decimalValue.scale();
        int amtPrecision = currencyValue.getInt("amtprecision");
        if (amtPrecision < precision) {
            formView.showErrorNotification(
                    MessageFormat.format(ResManager.loadKDString("金额类型项目值需控制在对应币别的币别精度范围{0}内。",
                            "BizDataBillEntryCheckingHelper_23", "swc-hpdi-business"), amtPrecision));
        } else {
            DecimalFormat decimalFormat = new DecimalFormat(new BigDecimal(INITPRECISION).setScale(amtPrecision).toPlainString());
            formView.getModel().setValue(fieldKey
                    , decimalFormat.format(decimalValue), rowIndex);
        }
    }

    /**
     * 获取横表取实体字段“cycle”
     *
     * @param formView
     * @return
     */
    private static Boolean getHorizontalBizItemCycle(IFormView formView) {
        // The first call reads the cycle flag of the first item in the first group result and
        // caches it as a string under "bizitem.cycle". Later calls on the same page read the cache
        // instead of querying again. An empty result list or item list returns false and is not
        // cached, so the lookup runs again next time.
        Boolean cycle = Boolean.FALSE;
        String bizItemCycle = formView.getPageCache().get("bizitem.cycle");
        if (null != bizItemCycle) {
            cycle = Boolean.parseBoolean(bizItemCycle);
        } else {
            Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(
                    formView.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) bizItemGroupMap.get("result");
            if (CollectionUtils.isEmpty(resultList)) {
                return cycle;
            }

            List<Map<String, Object>> itemList = (List<Map<String, Object>>) resultList.get(0).get("bizitem");
            if (CollectionUtils.isEmpty(itemList)) {
                return cycle;
            }
            cycle = MapUtils.getBoolean(itemList.get(0), "cycle");

            formView.getPageCache().put("bizitem.cycle", String.valueOf(cycle));
        }

        return cycle;
    }
}
