/*
 * Checks the data rows of each business-data bill against their business items and records at most
 * one error map per bill in responses, keyed by bizdatacode. doFilterCore loads three lookups once
 * for the whole batch: items kept in the item group, item settings from the database and the item
 * IDs the org may use. It then walks every row of every bill. Checks share the bill's responseMap,
 * and most return at once when it already holds an error. Because of that, the first error found
 * for a bill usually stops the later checks. Passing checks may rewrite a row's value, padding
 * decimals to their scale or normalising dates to yyyy-MM-dd, so later filters see the rewritten
 * value.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务项目前置校验器
 */
public class BizItemFilter implements IBizDataFilter {

    private static Log logger = LogFactory.getLog(BizItemFilter.class);

    /**
     * Runs this filter's checks before handing the same arguments to the given filter, so the next
     * filter sees any errors and rewritten values added here.
     */
    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    /**
     * 实现过滤逻辑
     * @param queryMap 入参-查询参数
     * @param bizDataBillEntries 入参-业务数据列表
     * @param responses 出参-校验结果列表
     */
    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        // With a null query map or no bills, nothing is recorded here, but doFilter still calls
        // the next filter.
        if (queryMap == null || SWCListUtils.isEmpty(bizDataBillEntries)) {
            return;
        }
        // 业务项目项分组内维护的业务项目项
        Map<Long, DynamicObject> bizItemObjFromItemGroupMap = BizDataHelper.getBizItemFormBizItemGroup(queryMap, bizDataBillEntries);
        // 查询业务项目项及相关信息
        DynamicObject[] bizItemObjArrayFromDB = getBizItemObj(bizDataBillEntries);
        // IDs are collected from every row of every bill, so one query serves the whole batch and
        // the map gives constant-time lookups per row.
        Map<Long, DynamicObject> bizItemObjMap = convertBizItemsToMap(bizItemObjArrayFromDB);
        // 有权限的项目项的ID
        Set<Long> hasPermBizItemIds = BizDataHelper.getBizItemIdsHasPerm((Long) queryMap.get("org"), bizItemObjFromItemGroupMap.keySet());
        for (int i = 0; i < bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            DynamicObjectCollection bizDataEntrys = bizDataBillEntry.getDynamicObjectCollection("entryentity");
            // 当前业务数据的校验结果
            Map<String, Object> responseMap = new HashMap<>(4);
            DynamicObject currencyDyExcel = bizDataBillEntry.getDynamicObject("currency");
            // 从模板传过来的币别聚焦的金额类型项目是否存在
            validateIsExistsAmountItemForCurrency(currencyDyExcel,bizDataEntrys,bizItemObjMap,responseMap);
            // 校验每一条业务项目数据
            for (DynamicObject bizDataEntry : bizDataEntrys) {
                long bizItemIdFromBillEntry = bizDataEntry.getLong("bizitem.id");
                DynamicObject bizItemObjFromDB = bizItemObjMap.get(bizItemIdFromBillEntry);
                // A row whose item is not returned by the database gets no error at all; it is
                // simply left out of every check.
                if (bizItemObjFromDB == null) {
                    // 查询不到的业务项目跳过
                    continue;
                }
                DynamicObject bizItemObjFromItemGroup = bizItemObjFromItemGroupMap.get(bizItemIdFromBillEntry);
                // 判断参数传入的业务项目单分组内是否存在该项目项
                if (SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
                    logger.info("bizItemObjFromItemGroup item_not_exits");
                    responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfItemNotExist());
                    responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                    // putIfAbsent keeps whatever map was stored first for this bill code; because
                    // the stored object is this same responseMap, later puts into it still show in
                    // responses.
                    responses.putIfAbsent(bizDataCode, responseMap);
                    continue;
                }
                // 业务项目权限校验
                if (!hasPermBizItemIds.contains(bizItemIdFromBillEntry)) {
                    responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfBizItemNoPerm());
                    responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                    responses.putIfAbsent(bizDataCode, responseMap);
                    continue;
                }
                // 业务项目项已启用且状态为C时才做进一步校验
                if ("1".equals(bizItemObjFromItemGroup.getString("bizitem.enable"))
                        && "C".equals(bizItemObjFromItemGroup.getString("bizitem.status"))){
                    // 失效日期校验
                    validateExpiryDate(bizDataEntry.getString("expirydate"), responseMap, bizItemObjFromDB);
                    // 币别校验
                    validateCurrency(currencyDyExcel,responseMap, bizItemObjFromDB);
                    // 值校验
                    validateValue(bizItemObjFromItemGroup,bizDataEntry, responseMap, bizItemObjFromDB,currencyDyExcel);
                } else {
                    // 不能上报的
                    responseMap.put("key_result_error_msg",
                            HPDIResMgrBusiness.getMsgOfBizItemNotValid(bizItemObjFromItemGroup.getString("bizitem.name")));
                    // Any other enable or status value marks the row as not reportable, naming the
                    // item in the message.
                    responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                }
            }
            // 添加校验错误的数据项的错误信息
            if (!responseMap.isEmpty()) {
                // 一个业务单仅仅会有一个错误
                responses.putIfAbsent(bizDataCode, responseMap);
            }
        }
    }

    /**
     * 从模板传过来的币别聚焦的金额类型项目是否存在
     * @param currencyDyExcel
     * @param bizDataEntrys
     * @param bizItemObjMap
     * @param responseMap
     */
    private void validateIsExistsAmountItemForCurrency(DynamicObject currencyDyExcel, DynamicObjectCollection bizDataEntrys, Map<Long, DynamicObject> bizItemObjMap,Map<String, Object> responseMap) {
        // Only applies when the bill names a currency. The scan stops at the first row whose
        // database item has the AMOUNT data type. If no row qualifies, an error is recorded,
        // including when the bill has no rows or none of its items were found. Example: a bill
        // with a currency and two rows of INTEGER items gets the "non-amount items cannot specify
        // a currency" error.
        if(SWCObjectUtils.isEmpty(currencyDyExcel)){
            return;
        }
        boolean isHasAmount=false;
        for (DynamicObject bizDataEntry : bizDataEntrys) {
            long bizItemIdFromBillEntry = bizDataEntry.getLong("bizitem.id");
            DynamicObject bizItemObjFromDB = bizItemObjMap.get(bizItemIdFromBillEntry);
            if (bizItemObjFromDB == null) {
                // 查询不到的业务项目跳过
                continue;
            }
            boolean isAmount = DataGradeValueTypeEnum.AMOUNT.getCode().equals(bizItemObjFromDB.getString("datatype.number"));
            if(isAmount){
                isHasAmount=true;
                break;
            }
        }
        if(!isHasAmount){
            responseMap.put("key_result_error_msg", ResManager.loadKDString(
                    "非金额类的项目，不能指定币别","BizItemFilter_8","swc-hpdi-business",new Object[0]));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
        }
    }

    /**
     * list集合转换为map集合
     *
     * @param bizItems 业务项目信息数据
     * @return Map<Long, DynamicObject>
     */
    private static Map<Long, DynamicObject> convertBizItemsToMap(DynamicObject[] bizItems) {
        // The merge function keeps the first object for a repeated id, so a duplicate key cannot
        // make toMap throw IllegalStateException.
        return Arrays.asList(bizItems) .stream() .collect(Collectors.toMap(bu -> bu.getLong("id"), bu -> bu, (k1, k2) -> k1));
    }

    /**
     * 币别校验
     * @param currencyDyExcel 来自excel的币别
     * @param responseMap 返回到其他 服务端的数据
     * @param bizItemObjFromDB 业务项目对象
     */
    private void validateCurrency(DynamicObject currencyDyExcel, Map<String, Object> responseMap, DynamicObject bizItemObjFromDB) {
        // Skips when the bill already has an error or the item is empty, so only the first error
        // is kept.
        if(!responseMap.isEmpty()||SWCObjectUtils.isEmpty(bizItemObjFromDB)){
            return;
        }
        // Non-amount items need no currency and pass untouched.
        boolean isAmount = DataGradeValueTypeEnum.AMOUNT.getCode().equals(bizItemObjFromDB.getString("datatype.number"));
        if(!isAmount){
            return;
        }
        // The item's allowed currencies come from the "currency" collection, each ID read from
        // fbasedataid_id. If the list is non-empty and the bill currency is missing from it, the
        // row fails. If no currency is given, the row fails whether or not the list is empty. If
        // the list is empty and a currency is given, any currency passes. Example: allowed {1, 2}
        // with bill currency 3 gives BizItemFilter_1.
        DynamicObjectCollection currencyObjs = bizItemObjFromDB.getDynamicObjectCollection("currency");
        // 如果业务项没有配置币别信息，则不用判断币别聚焦信息是否正确
        if(!CollectionUtils.isEmpty(currencyObjs)) {
            // 是金额类型，但是币别聚焦信息错误
            List<Long> currencyList = new ArrayList<>();
            currencyObjs.stream().forEach(currencyObj -> currencyList.add((Long)currencyObj.get("fbasedataid_id")));
            if(!SWCObjectUtils.isEmpty(currencyDyExcel)) {
                Long currencyId = currencyDyExcel.getLong("id");
                if (!currencyList.contains(currencyId)) {
                    responseMap.put("key_result_error_msg", ResManager.loadKDString(
                            "项目币别不符合可输入币别要求","BizItemFilter_1","swc-hpdi-business",new Object[0]));
                    responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                }
            } else {
                responseMap.put("key_result_error_msg", ResManager.loadKDString(
                        "金额类的业务项目，币别必填","BizItemFilter_6","swc-hpdi-business",new Object[0]));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            }
        } else {
            if(SWCObjectUtils.isEmpty(currencyDyExcel)){
                responseMap.put("key_result_error_msg", ResManager.loadKDString(
                        "金额类的业务项目，币别必填","BizItemFilter_6","swc-hpdi-business",new Object[0]));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            }
        }
    }

    /**
     * 获取业务项目的信息
     * @param bizDataBillEntries
     * @return 返回 DynamicObject[] 数组
     */
    private DynamicObject[] getBizItemObj(List<DynamicObject> bizDataBillEntries) {
        // Row item IDs are gathered from all bills without removing duplicates; the "in" filter
        // tolerates repeated values.
        List<Long> bizItemIds = new ArrayList<Long>(bizDataBillEntries.size());
        bizDataBillEntries.forEach(data ->{
            // 业务单行项目列表
            DynamicObjectCollection bizDataEntrys = data.getDynamicObjectCollection("entryentity");
            // 收集行项目的业务项目ID
            for (DynamicObject bizDataEntry : bizDataEntrys) {
                bizItemIds.add(bizDataEntry.getLong("bizitem.id"));
            }
        });
        // 通过业务项目的id 获取项目相关信息
        String selec = "id," +                      // ID
                "currency," +                       // 币别
                "datatype," +                     // 数据类型
                "scalelimit," +                     // 小数位长度
                "isminvalnull," +                   // 最小值是否为空
                "ismaxvalnull," +                   // 最大值是否为空
                "minvalue," +                       // 最小值
                "maxvalue," +                       // 最大值
                "earliestdate," +                   // 最早日期
                "lastdate," +                       // 最晚日期
                "cycle";                            // 循环项目
        DynamicObject[] queryBizItems = HPDIDataServiceHelper.HSBS_BIZITEM_HELPER
                .query(selec,new QFilter[]{new QFilter("id", "in", bizItemIds)});
        return queryBizItems;
    }

    /**
     * @Description 值校验
     * @param bizDataBillEntry
     * @param responseMap
     * @param bizItemObjFromDB 业务项目对象
     * @return void
     */
    private void validateValue(DynamicObject bizItemObjFromItemGroup,DynamicObject bizDataBillEntry, Map<String, Object> responseMap, DynamicObject bizItemObjFromDB, DynamicObject currencyObj) {
        // Skips when an error is already present, the value is blank or the item is not in the
        // group, so blank values never fail type checks.
        if(!responseMap.isEmpty()||SWCStringUtils.isEmpty(bizDataBillEntry.getString("value"))
                ||SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)){
            return;
        }
        List<String> numberTypesList = Arrays.asList(DataGradeValueTypeEnum.AMOUNT.getCode(),DataGradeValueTypeEnum.DECIMAL.getCode(),DataGradeValueTypeEnum.INTEGER.getCode());
        List<String> notMoneyTypeList = Arrays.asList(DataGradeValueTypeEnum.DECIMAL.getCode(),DataGradeValueTypeEnum.INTEGER.getCode());
        // Without a database item or data type number there is nothing to compare, so the row
        // passes.
        if(bizItemObjFromDB == null||bizItemObjFromDB.getString("datatype.number") == null ){
            return ;
        }
        String dataType = bizItemObjFromDB.getString("datatype.number");
        // AMOUNT, DECIMAL and INTEGER values must parse as BigDecimal. A parse failure records its
        // own error and returns null, which stops the checks here.
        if(numberTypesList.contains(dataType)){
            //  数值类型
            BigDecimal value = parseValueToDecimal(bizDataBillEntry, responseMap);
            if(value == null){
                return;
            }
            // The range check applies only to DECIMAL and INTEGER; AMOUNT values go straight to
            // the scale check. A range failure returns early so that one error is not overwritten
            // by a scale error.
            if (notMoneyTypeList.contains(dataType)){
                //  值范围
                if(validateMaxMin(bizItemObjFromItemGroup,responseMap,bizItemObjFromDB,value)){
                    return;
                }
            }
            // 小数位长度
            validateAccuracy(bizDataBillEntry,bizItemObjFromDB,responseMap,currencyObj);

        }else if(DataGradeValueTypeEnum.DATE.getCode().equals(dataType)){
            // 日期类型
            validateValueOfDate(bizItemObjFromItemGroup,bizDataBillEntry, responseMap, bizItemObjFromDB);
        }else if (DataGradeValueTypeEnum.TEXT.getCode().equals(dataType)) {
            //  文本类型
            String value = bizDataBillEntry.getString("value");
            // Length counts UTF-16 chars, and the limit comes from the item group's
            // bizitem.datalength. Example: "abcdef" against a length of 5 fails; "abcde" passes.
            // Data types other than numeric, date and text get no value check.
            int size = value.length();
            logger.info(MessageFormat.format("size is {0}",size));
            Integer dataLength = bizItemObjFromItemGroup.getInt("bizitem.datalength");
            logger.info(MessageFormat.format("dataLength is {0}",dataLength));
            if(dataLength != null && size > dataLength){
                responseMap.put("key_result_error_msg", ResManager.loadKDString(
                        "项目超过数据长度","BizItemFilter_5","swc-hpdi-business",new Object[0]));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            }
        }
    }

    /**
     * @Description 将值解析为数值，解析失败时记录错误信息
     * @param bizDataBillEntry 行数据
     * @param responseMap  检验不通过信息
     */
    private BigDecimal parseValueToDecimal(DynamicObject bizDataBillEntry, Map<String, Object> responseMap) {
        // new BigDecimal accepts plain and exponent forms such as "12.5" or "1E3", but throws on
        // "1,000" or surrounding spaces. Either way of failing records the type error and returns
        // null.
        try{
            BigDecimal value = new BigDecimal(bizDataBillEntry.getString("value"));
            return  value;
        }
        catch (Exception exception){
            responseMap.put("key_result_error_msg", ResManager.loadKDString(
                    "数据不符合业务项目数据类型要求","BizItemFilter_4","swc-hpdi-business",new Object[0]));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
        }
        return null;
    }

    /**
     * @Description 判断值是否在最小、最大值范围内
     * @param bizItemObjFromItemGroup
     * @param responseMap
     * @param bizItemObjFromDB
     * @param  value
     */
    private boolean validateMaxMin(DynamicObject bizItemObjFromItemGroup, Map<String, Object> responseMap, DynamicObject bizItemObjFromDB, BigDecimal value) {
        // 最小值是否为空
        Boolean isMinValNull = bizItemObjFromDB.getBoolean("isminvalnull");
        // 最大值是否为空
        Boolean isMaxValNull = bizItemObjFromDB.getBoolean("ismaxvalnull");
        // 最小值
        BigDecimal minVal =  isMinValNull ?  null :  bizItemObjFromDB.getBigDecimal("minvalue");
        // 最大值
        BigDecimal maxVal =  isMaxValNull ?  null : bizItemObjFromDB.getBigDecimal("maxvalue");

        // The item's own bounds are narrowed by the group's submit bounds, taking the larger
        // minimum and the smaller maximum. Example: item min 10 with submit min 5 keeps 10. Item
        // max 100 with submit max 80 becomes 80. When the item flags a bound as empty, the submit
        // bound is used as is.
        if (!SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
            BigDecimal submitMaxValue = bizItemObjFromItemGroup.getBigDecimal("submitmaxvalue");
            BigDecimal submitMinValue = bizItemObjFromItemGroup.getBigDecimal("submitminvalue");
            if (null != submitMinValue) {
                minVal = isMinValNull ? submitMinValue : submitMinValue.max(minVal);
            }

            if (null != submitMaxValue) {
                maxVal = isMaxValNull ? submitMaxValue : submitMaxValue.min(maxVal);
            }
        }

        // 超出最小、最大值范围
        if (( !SWCObjectUtils.isEmpty(minVal) && (value.compareTo(minVal) < 0) )||
                (!SWCObjectUtils.isEmpty(maxVal) && (value.compareTo(maxVal) > 0))) {
            // Both bounds are inclusive: with max 80, 80 passes and 80.01 fails. Returning true
            // tells validateValue to stop.
            responseMap.put("key_result_error_msg", ResManager.loadKDString(
                    "项目值不符合最小、最大输入值的要求","BizItemFilter_2","swc-hpdi-business",new Object[0]));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            return true;
        }
        return false;
    }

    /**
     * @Description  判断小数位数范围
     * @param bizDataBillEntry
     * @param bizItemObjFromDB
     * @param responseMap
     */
    private void validateAccuracy(DynamicObject bizDataBillEntry, DynamicObject bizItemObjFromDB, Map<String, Object> responseMap, DynamicObject currencyObj) {
        // Re-parses the value, which validateValue has already confirmed is a valid BigDecimal.
        BigDecimal value = new BigDecimal(bizDataBillEntry.getString("value"));

        // excel中数值中精度
        int excelScale = value.stripTrailingZeros().scale();
        String dataType = bizItemObjFromDB.getString("datatype.number");
        // DECIMAL items use scalelimit, defaulting to 10. INTEGER items reach neither branch, so
        // their scale is not checked and their value is not rewritten.
        if(DataGradeValueTypeEnum.DECIMAL.getCode().equals(dataType)){
            // 判定精度
            int scale = getScale(bizItemObjFromDB);
            if(excelScale > scale){
                responseMap.put("key_result_error_msg", MessageFormat.format(ResManager.loadKDString(
                        "项目值小数位数需控制在{0}内","BizItemFilter_9","swc-hpdi-business",new Object[0]),scale));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            }else {
                // This branch only runs when the digits fit the scale, so setScale only pads and
                // never rounds. Example: "1.5" with scale 2 is stored back as "1.50".
                String newValue = value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
                bizDataBillEntry.set("value",newValue);
            }
        } else if(DataGradeValueTypeEnum.AMOUNT.getCode().equals(dataType)){
            // AMOUNT precision comes from the bill currency's amtprecision. validateCurrency runs
            // first and records an error for an amount item whenever the bill currency is empty,
            // and that error makes validateValue return before reaching here.
            int scale = currencyObj.getInt("amtprecision");
            if(scale < excelScale){
                responseMap.put("key_result_error_msg", MessageFormat.format(ResManager.loadKDString(
                        "项目值需控制在对应币别的币别精度范围{0}内","BizItemFilter_10","swc-hpdi-business",new Object[0]),scale));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            }
            else {
                // As with decimals, the value is padded to the currency precision. Example:
                // precision 2 turns "10" into "10.00", while "10.123" fails instead.
                String newValue = value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
                bizDataBillEntry.set("value",newValue);
            }
        }
    }

    /**
     * @Description 获得小数位长度
     * @param bizItem
     * @return int
     */
    private int getScale(DynamicObject bizItem) {
        // 取下的值是1 2 3  代表1位 2位 3位小数
        String scalelimit = bizItem.getString("scalelimit");
        // An empty scalelimit allows up to 10 decimal places. A value such as "2" allows two, and
        // a non-numeric value would make parseInt throw NumberFormatException.
        int scale = 10;
        if(!SWCObjectUtils.isEmpty(scalelimit)){
            scale = Integer.parseInt(scalelimit);
        }
        return scale;
    }

    /**
     * @Description 日期值校验
     * @param bizItemObjFromItemGroup 业务项目item
     * @param bizDataBillEntry 业务数据分录
     * @param responseMap
     * @param bizItemObjFromDB 业务项目信息 DB
     * @return void
     */
    private void validateValueOfDate(DynamicObject bizItemObjFromItemGroup,DynamicObject bizDataBillEntry, Map<String, Object> responseMap, DynamicObject bizItemObjFromDB) {
        String value = bizDataBillEntry.getString("value");
        Date valueDate;
        // 校验日期格式
        try {
            // Dash form is tried first, then slash form. Only when both fail is the type error
            // recorded.
            valueDate = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
        } catch (Exception exception) {
            try {
                valueDate = SWCDateTimeUtils.parseDate(value, "yyyy/MM/dd");
            } catch (Exception exception2) {
                logger.info("parse_date_is_error");
                responseMap.put("key_result_error_msg", ResManager.loadKDString(
                        "数据不符合业务项目数据类型要求","BizItemFilter_4","swc-hpdi-business",new Object[0]));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                return;
            }
        }
        // A null parse result without an exception ends the check with no error and no rewrite.
        if (valueDate == null) {
            return ;
        }
        // 格式化日期为统一格式
        String valueStr = SWCDateTimeUtils.format(valueDate, "yyyy-MM-dd");
        // The row is rewritten to the dash form, so a value entered with slashes is stored in the
        // same format as dash input.
        bizDataBillEntry.set("value",valueStr);

        Date itemMinDate = bizItemObjFromDB.getDate("earliestdate");
        Date itemMaxDate = bizItemObjFromDB.getDate("lastdate");

        if (!SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
            Date submitStartDate = bizItemObjFromItemGroup.getDate("submitstartdate");
            Date submitEndDate = bizItemObjFromItemGroup.getDate("submitenddate");

            // The item's earliest and latest dates are combined with the group's submit start and
            // end dates through BizDataHelper before comparison.
            itemMinDate = BizDataHelper.getMaxDate(itemMinDate, submitStartDate);
            itemMaxDate = BizDataHelper.getMinDate(itemMaxDate, submitEndDate);

        }
        // Both bounds are inclusive because before/after are strict. A date equal to either limit
        // passes, and the earliest-date failure returns before the latest date is checked.
        if ((!SWCObjectUtils.isEmpty(itemMinDate) && valueDate.before(itemMinDate)) ) {
            responseMap.put("key_result_error_msg", ResManager.loadKDString(
                    "项目值不符合最早、最晚日期要求","BizItemFilter_3","swc-hpdi-business",new Object[0]));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
            return ;
        } else if ((!SWCObjectUtils.isEmpty(itemMaxDate) && valueDate.after(itemMaxDate))) {
            responseMap.put("key_result_error_msg", ResManager.loadKDString(
                    "项目值不符合最早、最晚日期要求","BizItemFilter_3","swc-hpdi-business",new Object[0]));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
        }
    }

    /**
     * @Description 失效日期校验
     * @param expiryDateExcel 传入的失效日期
     * @param responseMap
     * @param bizItemObjFromDB 校验 业务项目信息
     * @return void
     */
    private void validateExpiryDate(String expiryDateExcel,Map<String, Object> responseMap, DynamicObject bizItemObjFromDB) {
        // 未传入失效日期,不比较
        if(SWCStringUtils.isEmpty(expiryDateExcel)){
            // Leaving the expiry date empty is always allowed, whatever kind of item the row uses.
            return ;
        }
        // An earlier error for the bill, or an empty item, means this check adds nothing.
        if(!responseMap.isEmpty()||SWCObjectUtils.isEmpty(bizItemObjFromDB)){
            return;
        }
        // 非循环业务项目不能输入失效日期
        boolean isCycle = "1".equals(bizItemObjFromDB.getString("cycle"));
        if(!isCycle){
            responseMap.put("key_result_error_msg", ResManager.loadKDString(
                    "非循环业务项目，不能输入失效日期","BizItemFilter_11","swc-hpdi-business",new Object[0]));
            responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
        }
    }
}
