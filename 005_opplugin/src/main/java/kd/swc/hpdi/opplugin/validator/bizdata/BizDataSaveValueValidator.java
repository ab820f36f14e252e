/*
 * Checks the value field of each business data entity against its business item's settings before
 * save. Item rows are queried once by the batch's item ids, and the first entity's item group is
 * loaded once. Each entity then runs a fixed chain: currency allowed for the item type, item
 * present in the group and enabled, currency rules for amount items, then a type-specific check of
 * the value. Each step writes into a per-entity map, and the first message found is added while
 * the remaining steps are skipped. Numeric and date values that pass are normalized and written
 * back into the entity.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据取值保存校验器
 */
public class BizDataSaveValueValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(BizDataSaveValueValidator.class);

    @Override
    public void validate() {
        long currTime = System.currentTimeMillis();
        logger.info("BizDataSaveValueValidator...begin...{}", currTime);
        validateBizItem();
        logger.info("BizDataSaveValueValidator...end.....{}", currTime);
    }

    /**
     * 对业务项进行校验
     */
    private void validateBizItem() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 取第一条数据的业务项分组，获取分组中的业务项
        Map<Long, DynamicObject> bizItemObjFromItemGroupMap = getBizItemFormBizItemGroup(dataEntities[0].getDataEntity().getLong("bizitemgroup.id"));

        // 查询出业务项信息
        DynamicObject[] bizItemObjArrayFromDB = getBizItemObj(dataEntities);
        // The map is keyed by item id, and the merge keeps the first row if an id repeats.
        Map<Long, DynamicObject> bizItemObjMap = Arrays.asList(bizItemObjArrayFromDB)
                .stream()
                .collect(Collectors.toMap(bu -> bu.getLong("id"), bu -> bu, (k1, k2) -> k1));

        String msg = null;
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bizDataDy = dataEntity.getDataEntity();
            String value = bizDataDy.getString("value");
            // An empty value stops all further checks for that entity. This literal text goes
            // through addErrorMessage and is kept as is whenever the enum gives no description for
            // it.
            if (SWCStringUtils.isEmpty(value)) {
                addErrorMessage(dataEntity, "value is not null");
                continue;
            }
            //map 提示过程中数据   只要放到map的数据就要处理
            Map<String, Object> responseMap = new HashMap<>(4);

            DynamicObject currencyDy = bizDataDy.getDynamicObject("currency");
            // 校验这种类型的业务项是否存在币别这个字段
            validateIsExistsAmountItemForCurrency(currencyDy, bizDataDy, bizItemObjMap, responseMap);
            // Every check writes at most one message under key_result_error_msg. The loop reads it
            // after each step and moves on at the first error, so this method adds at most one
            // message per entity.
            msg = (String) responseMap.get("key_result_error_msg");
            if (msg != null) {
                addErrorMessage(dataEntity, msg);
                continue;
            }
            // 根据业务项id获取业务项
            long bizItemId = bizDataDy.getLong("bizitem.id");
            // An entity whose item id is not returned by the item query skips every check after
            // the currency/type check.
            DynamicObject bizItemObjFromDB = bizItemObjMap.get(bizItemId);
            // 数据库中查询不到的业务项直接忽略
            if (bizItemObjFromDB != null) {
                DynamicObject bizItemObjFromItemGroup = bizItemObjFromItemGroupMap.get(bizItemId);
                // 判断启用、系统状态
                if (SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
                    logger.info("bizItemObjFromItemGroup item_not_exits");
                    addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4203.getCode());
                    continue;
                }
                // The group entry passes only when bizitem.enable is "1" and bizitem.status is
                // "C". Any other combination gives 4204.
                if ("1".equals(bizItemObjFromItemGroup.getString("bizitem.enable")) && "C".equals(bizItemObjFromItemGroup.getString("bizitem.status"))) {
                    // 满足启用及状态要求，继续校验
                } else {
                    addErrorMessage(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4204.getCode());
                    continue;
                }
                //校验币别
                validateCurrency(currencyDy, responseMap, bizItemObjFromDB);
                // validateCurrency requires a currency on every AMOUNT item, so once it passes,
                // the currency that validateAccuracy reads for amounts is present.
                msg = (String) responseMap.get("key_result_error_msg");
                if (msg != null) {
                    addErrorMessage(dataEntity, msg);
                    continue;
                }

                // 按照取值项的类型进行校验
                validateValue(bizItemObjFromItemGroup, bizDataDy, responseMap, bizItemObjFromDB, currencyDy);
                msg = (String) responseMap.get("key_result_error_msg");
                if (msg != null) {
                    addErrorMessage(dataEntity, msg);
                }
            }

        }
    }

    /**
     * 按照类型进行校验
     *
     * @param bizItemObjFromItemGroup
     * @param bizDataDy
     * @param responseMap
     * @param bizItemObjFromDB
     * @param currencyObj
     */
    private void validateValue(DynamicObject bizItemObjFromItemGroup,
                               DynamicObject bizDataDy, Map<String, Object> responseMap,
                               DynamicObject bizItemObjFromDB, DynamicObject currencyObj) {
        // Under the caller's flow the map is still empty here. The guard also skips empty values
        // and missing group entries.
        if (!responseMap.isEmpty() || SWCStringUtils.isEmpty(bizDataDy.getString("value")) || SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
            return;
        }
        // AMOUNT, DECIMAL and INTEGER values are parsed as numbers, but only DECIMAL and INTEGER
        // get the min/max check.
        List<String> numberTypesList = Arrays.asList(DataGradeValueTypeEnum.AMOUNT.getCode(), DataGradeValueTypeEnum.DECIMAL.getCode(), DataGradeValueTypeEnum.INTEGER.getCode());
        List<String> notMoneyTypeList = Arrays.asList(DataGradeValueTypeEnum.DECIMAL.getCode(), DataGradeValueTypeEnum.INTEGER.getCode());
        // 先将value字段转换为number后进行校验
        if (bizItemObjFromDB != null && bizItemObjFromDB.getString("datatype.number") != null) {
            String dataType = bizItemObjFromDB.getString("datatype.number");
            if (numberTypesList.contains(dataType)) {
                // A value that does not parse has already recorded 1091, and the checks end here.
                BigDecimal value = parseValueToDecimal(bizDataDy, responseMap);
                if (value == null) {
                    return;
                }
                // 非货币类型校验最大值最小值
                if (notMoneyTypeList.contains(dataType)) {
                    // validateMaxMin returns true once it has recorded 1092, and that skips the
                    // precision step.
                    if (validateMaxMin(bizItemObjFromItemGroup, responseMap, bizItemObjFromDB, value)) {
                        return;
                    }
                }
                // 精度校验
                validateAccuracy(bizDataDy, bizItemObjFromDB, responseMap, currencyObj);
            } else if (DataGradeValueTypeEnum.DATE.getCode().equals(dataType)) {
                // 日期校验（只到天）其中包含日期格式校验
                validateValueOfDate(bizItemObjFromItemGroup, bizDataDy, responseMap, bizItemObjFromDB);
            } else if (DataGradeValueTypeEnum.TEXT.getCode().equals(dataType)) {
                // 数据长度校验
                String value = bizDataDy.getString("value");
                // Length is counted in Java chars of the raw value and compared with
                // bizitem.datalength from the group entry. Exceeding it gives 1090.
                int size = value.length();
                logger.info(new MessageFormat("size is {0}").format(new Object[]{size}));
                Integer dataLength = bizItemObjFromItemGroup.getInt("bizitem.datalength");
                logger.info(new MessageFormat("dataLength is {0}").format(new Object[]{dataLength}));
                if (dataLength != null && size > dataLength) {
                    responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1090.getCode());
                }
            }
        }
    }

    /**
     * 将取値转换成为BigDecimal类型
     *
     * @param bizDataBillEntry
     * @param responseMap
     * @return
     */
    private BigDecimal parseValueToDecimal(DynamicObject bizDataBillEntry, Map<String, Object> responseMap) {
        try {
            // Any parse failure, including a null value, is caught and turned into 1091 with a
            // null return.
            BigDecimal value = new BigDecimal(bizDataBillEntry.getString("value"));
            return value;
        } catch (Exception e) {
            // 数值转换只能是是数值类型，不支持文本
            responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
            return null;
        }
    }

    /**
     * 对取值大小进行前后校验
     *
     * @param bizItemObjFromItemGroup
     * @param responseMap
     * @param bizItemObjFromDB
     * @param value
     * @return
     */
    private boolean validateMaxMin(DynamicObject bizItemObjFromItemGroup, Map<String, Object> responseMap,
                                   DynamicObject bizItemObjFromDB, BigDecimal value) {
        Boolean isMinValNull = bizItemObjFromDB.getBoolean("isminvalnull");
        Boolean isMaxValNull = bizItemObjFromDB.getBoolean("ismaxvalnull");
        // A limit flagged as null on the item is treated as absent rather than read.
        BigDecimal minVal = isMinValNull ? null : bizItemObjFromDB.getBigDecimal("minvalue");
        BigDecimal maxVal = isMaxValNull ? null : bizItemObjFromDB.getBigDecimal("maxvalue");
        // 结合分组上的提交最大值与最小值
        if (!SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
            BigDecimal submitMaxValue = bizItemObjFromItemGroup.getBigDecimal("submitmaxvalue");
            BigDecimal submitMinValue = bizItemObjFromItemGroup.getBigDecimal("submitminvalue");
            if (null != submitMinValue) {
                // 取分组最小值与业务项最小值中较大者
                minVal = isMinValNull ? submitMinValue : submitMinValue.max(minVal);
            }
            if (null != submitMaxValue) {
                // 取分组最大值与业务项最大值中较小者
                maxVal = isMaxValNull ? submitMaxValue : submitMaxValue.min(maxVal);
            }
        }

        // value(excel) 与 minVal(最小值)/maxVal(最大值)进行校验
        if (!SWCObjectUtils.isEmpty(minVal) && value.compareTo(minVal) < 0
                || !SWCObjectUtils.isEmpty(maxVal) && value.compareTo(maxVal) > 0) {
            // Both limits are inclusive, so a value equal to either limit passes.
            responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1092.getCode());
            return true;
        }
        return false;
    }

    /**
     * 对取值进行精度校验
     *
     * @param bizDataBillEntry
     * @param bizItemObjFromDB
     * @param responseMap
     * @param currencyObj
     */
    private void validateAccuracy(DynamicObject bizDataBillEntry, DynamicObject bizItemObjFromDB,
                                  Map<String, Object> responseMap, DynamicObject currencyObj) {
        // The value is parsed again here, and parseValueToDecimal has already shown that it
        // parses.
        BigDecimal value = new BigDecimal(bizDataBillEntry.getString("value"));
        // stripTrailingZeros drops zeros that add no precision. So "1.2300" counts as scale 2, and
        // "100" gets a negative scale that never exceeds the limit.
        int excelScale = value.stripTrailingZeros().scale();
        String dataType = bizItemObjFromDB.getString("datatype.number");
        // 对小数类型进行精度校验
        if (DataGradeValueTypeEnum.DECIMAL.getCode().equals(dataType)) {
            // With scalelimit 4, "1.23456" (scale 5) fails with 1096, while "1.23" passes and is
            // written back as "1.2300".
            int scale = getScale(bizItemObjFromDB);
            if (excelScale > scale) {
                responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1096.getCode());
            } else {
                //修正精度
                String newValue = value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
                // The entity's value is overwritten with the plain string at the target scale.
                // Since the stripped scale is not above the target, setScale only pads or drops
                // zeros, and HALF_UP has no digits to round.
                bizDataBillEntry.set("value", newValue);
            }
        } else if (DataGradeValueTypeEnum.AMOUNT.getCode().equals(dataType)) {
            // 对货币进行校验 根据币别精度校验excel取值精度
            int scale = currencyObj.getInt("amtprecision");
            // Amount precision comes from the entity currency's amtprecision. For INTEGER items
            // neither branch applies, so there is no precision check and no rewrite.
            if (scale < excelScale) {
                responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1097.getCode());
            } else {
                //修正精度
                String newValue = value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
                bizDataBillEntry.set("value", newValue);
            }
        }
    }

    /**
     * 获取业务项的小数精度，未设置时默认为10
     *
     * @param bizItem
     * @return
     */
    private int getScale(DynamicObject bizItem) {
        String scalelimit = bizItem.getString("scalelimit");
        // The scale defaults to 10 when scalelimit is empty.
        int scale = 10;
        if (!SWCObjectUtils.isEmpty(scalelimit)) {
            scale = Integer.parseInt(scalelimit);
        }
        return scale;
    }

    /**
     * 对日期类型的取值进行校验
     *
     * @param bizItemObjFromItemGroup(分组中的值)
     * @param bizDataBillEntry(excel)
     * @param responseMap
     * @param bizItemObjFromDB(从业务项中取出数据)
     */
    private void validateValueOfDate(DynamicObject bizItemObjFromItemGroup, DynamicObject bizDataBillEntry,
                                     Map<String, Object> responseMap, DynamicObject bizItemObjFromDB) {
        String value = bizDataBillEntry.getString("value");
        Date valueDate;
        try {
            // yyyy-MM-dd is tried first, then yyyy/MM/dd, and 1091 is recorded only when both
            // throw.
            valueDate = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
        } catch (Exception e1) {
            try {
                valueDate = SWCDateTimeUtils.parseDate(value, "yyyy/MM/dd");
            } catch (Exception e2) {
                logger.info("parse_date_is_error");
                //map 提示过程中数据   只要放到map的数据就要处理
                responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                return;
            }
        }
        // 非空时统一转换为yyyy-MM-dd格式后回写
        if (valueDate == null) {
            return;
        }
        // The value is rewritten in yyyy-MM-dd form, so slash-form input is stored in the dash
        // form even if the range check below then fails.
        String valueStr = SWCDateTimeUtils.format(valueDate, "yyyy-MM-dd");
        bizDataBillEntry.set("value", valueStr);

        // 校验日期最大值最小值
        Date itemMinDate = bizItemObjFromDB.getDate("earliestdate");
        Date itemMaxDate = bizItemObjFromDB.getDate("lastdate");
        if (!SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
            Date submitStartDate = bizItemObjFromItemGroup.getDate("submitstartdate");
            Date submitEndDate = bizItemObjFromItemGroup.getDate("submitenddate");
            // The item's earliestdate and lastdate are combined with the group's submitstartdate
            // and submitenddate through BizDataHelper.getMaxDate and getMinDate, which give the
            // start and end of the allowed range.
            itemMinDate = BizDataHelper.getMaxDate(itemMinDate, submitStartDate);
            itemMaxDate = BizDataHelper.getMinDate(itemMaxDate, submitEndDate);
        }
        // Both bounds are inclusive because before and after are strict, and a breach of either
        // one gives 1093.
        if (!SWCObjectUtils.isEmpty(itemMinDate) && valueDate.before(itemMinDate)) {
            // 早于允许录入的最早日期
            responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1093.getCode());
            return;
        }
        if (!SWCObjectUtils.isEmpty(itemMaxDate) && valueDate.after(itemMaxDate)) {
            // 不得大于数据允许录入的最大时间边界
            responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1093.getCode());
        }
    }

    /**
     * 校验币别相关内容
     *
     * @param currencyDy
     * @param responseMap
     * @param bizItemObjFromDB
     */
    private void validateCurrency(DynamicObject currencyDy, Map<String, Object> responseMap, DynamicObject bizItemObjFromDB) {
        if (!responseMap.isEmpty() || SWCObjectUtils.isEmpty(bizItemObjFromDB)) {
            return;
        }
        // 校验业务项中的币别数据（业务项设置了币别时，币别必须在业务项的币别范围内）
        boolean isAmount = DataGradeValueTypeEnum.AMOUNT.getCode().equals(bizItemObjFromDB.getString("datatype.number"));
        if (!isAmount) {
            return;
        }
        // currency is a multi-value base-data field, and each row's fbasedataid_id is an allowed
        // currency id.
        DynamicObjectCollection currencyObjs = bizItemObjFromDB.getDynamicObjectCollection("currency");
        if (!CollectionUtils.isEmpty(currencyObjs)) {
            List<Long> currencyList = new ArrayList<>();
            currencyObjs.stream().forEach(currencyObj -> {
                currencyList.add((Long) currencyObj.get("fbasedataid_id"));
            });
            // When the item has a currency list, a missing currency gives 1094 and a currency
            // outside the list gives 1095. Without a list any currency passes, but one must still
            // be given.
            if (!SWCObjectUtils.isEmpty(currencyDy)) {
                Long currencyId = currencyDy.getLong("id");
                if (!currencyList.contains(currencyId)) {
                    responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1095.getCode());
                }
            } else {
                responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1094.getCode());
            }
        } else {
            if (SWCObjectUtils.isEmpty(currencyDy)) {
                responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1094.getCode());
            }
        }
    }

    /**
     * 校验是否存在金额类型
     *
     * @param currencyDyExcel
     * @param bizDataDy
     * @param bizItemObjMap
     * @param responseMap
     */
    private void validateIsExistsAmountItemForCurrency(DynamicObject currencyDyExcel, DynamicObject bizDataDy,
                                                       Map<Long, DynamicObject> bizItemObjMap, Map<String, Object> responseMap) {
        // 如果excel中有币别，则当前类型必须是AMOUNT
        if (SWCObjectUtils.isEmpty(currencyDyExcel)) {
            // With no currency on the entity there is nothing to check here. Whether a currency is
            // required is decided later by validateCurrency.
            return;
        }
        // 根据 bizItemId 取出当前业务项的类型
        long bizItemIdFromBillEntry = bizDataDy.getLong("bizitem.id");
        DynamicObject bizItemObjFromDB = bizItemObjMap.get(bizItemIdFromBillEntry);
        if (bizItemObjFromDB == null) {
            // Unknown items are skipped, matching the caller, which also ignores items the query
            // did not return.
            return;
        }
        // 判断类型是否是金额
        boolean isAmount = DataGradeValueTypeEnum.AMOUNT.getCode().equals(bizItemObjFromDB.getString("datatype.number"));
        // 如果不是则表示错误
        if (!isAmount) {
            // A currency given for a non-AMOUNT item gives 1088.
            responseMap.put("key_result_error_msg", BizDataFailStatusEnum.FAILSTATUS_1088.getCode());
        }
    }

    /**
     * 根据dataEntities的业务项id查询业务项对象
     *
     * @param dataEntities
     * @return
     */
    private DynamicObject[] getBizItemObj(ExtendedDataEntity[] dataEntities) {
        // 获取所有的业务项id
        Set<Long> bizItemIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("bizitem.id"))
                .collect(Collectors.toSet());
        // 根据业务项id获取值
        DynamicObject[] queryBizItems = HPDIDataServiceHelper.HSBS_BIZITEM_HELPER.query(
                "id,currency,datatype,scalelimit,isminvalnull,ismaxvalnull,minvalue,maxvalue,earliestdate," +
                        "lastdate,cycle", new QFilter[]{new QFilter("id", "in", bizItemIds)});
        // The selected fields include datatype and currency, which the checks read as
        // datatype.number and as the currency rows.
        return queryBizItems;
    }

    /**
     * 根据业务项分组信息获取业务项信息，以业务项id为键
     *
     * @param bizItemGrpId
     * @return
     */
    private Map<Long, DynamicObject> getBizItemFormBizItemGroup(Long bizItemGrpId) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // 先进行分组的查询
        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add(bizItemGrpId);
        DynamicObject[] itemGroupList = null;
        try {
            // A one-element id list is passed, and only the first returned group is used below.
            itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
        } catch (Exception exception) {
            logger.error("BizDataHelper-getBizItemFormBizItemGroup getBizItemGroupById Exception:", exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
        // A failed group lookup is logged and rethrown. A missing or empty group makes every entity
        // with a known item report 4203.
        if (itemGroupList == null || itemGroupList.length == 0) {
            return result;
        }
        // 获取到业务项分组的第一个值
        DynamicObject queryBizItemGroup = itemGroupList[0];
        // 获取业务项分组中的业务项
        DynamicObjectCollection bizItems = queryBizItemGroup.getDynamicObjectCollection("entryentity");
        // A group with no entryentity rows yields an empty map.
        if (CollectionUtils.isEmpty(bizItems)) {
            return result;
        }
        // 以业务项id为键构建映射
        Map<Long, DynamicObject> bizItemMap = bizItems.stream()
                .collect(Collectors.toMap(bu -> bu.getLong("bizitem.id"), bu -> bu,
                        (k1, k2) -> k1));
        // Keys are the bizitem ids of the group entries, and values are the entry rows. The enable
        // flag, status, datalength and submit limits are read from those rows.
        return bizItemMap;
    }

    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        // This is the same conversion as in BizDataSaveValidator: raw codes are kept only when
        // return_error_code is exactly "true".
        String returnErrorCode = getOption().getVariableValue("return_error_code", "false");
        if (!"true".equals(returnErrorCode)) {
            // 未要求返回错误码时，将错误码转换为描述
            String desc = BizDataFailStatusEnum.getDesc(content);
            if (desc == null) {
                desc = content;
            }
            super.addErrorMessage(dataEntity, desc);
        } else {
            super.addErrorMessage(dataEntity, content);
        }
    }
}
