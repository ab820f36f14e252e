/*
 * Runs the save-time business checks for rows of business-data bills and reports each problem as a
 * fatal error on the row that caused it. validate groups the incoming rows by bill id, loads each
 * bill's header once and builds a query map from it. It then dispatches on the bill type: "1" runs
 * a long chain of row checks, "2" checks update expiry dates, and any other type runs no checks.
 * Several checks read other stored data, such as existing business data and rows on other open
 * bills, to enforce cycle-item date order and per-item input limits. Those limits are counted in
 * Guava tables keyed by employment relation and business item.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryCheckingHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.service.bizdataentryvalidate.BizDataValuePolicyService;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Every check reports through addFatalErrorMessage against the row's ExtendedDataEntity and then
 * keeps going, so one save can collect many messages across rows and checks instead of stopping at
 * the first one.
 */
public class BizDataEntrySaveValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(BizDataEntrySaveValidator.class);

    /**
     * Resource app name passed to every ResManager.loadKDString call, so each localized message is
     * looked up under this plugin's resources together with its key, for example
     * BizDataEntrySaveValidator_24.
     */
    private static final String SWC_HPDI_OPPLUGIN = "swc-hpdi-opplugin";

    /**
     * Runs one pass per bill: group the rows, load the headers, build the query map, then call
     * validateSave once for each group of rows.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Filled as a side effect of convertExtendedDataEntityToMap; the same ids are then used to
        // load all bill headers in one call.
        List<Long> billIds = new ArrayList<>();
        // Key is the bill id and the value is that bill's rows, so every later check sees rows
        // that share one header and one query map.
        Map<Long, List<ExtendedDataEntity>> dataEntitiesMap =
            BizDataBillEntryHelper.convertExtendedDataEntityToMap(dataEntities, billIds);
        Map<Long, DynamicObject> billDataBillMap = BizDataBillEntryHelper.getBizDataBillInfoByBillIds(billIds);
        // Checked once before the loop because the handletype option applies to the whole
        // operation, not to a single bill.
        boolean containHandleType = getOption().containsVariable("handletype");

        Iterator<Map.Entry<Long, List<ExtendedDataEntity>>> dataEntitiesIterator = dataEntitiesMap.entrySet().iterator();
        while (dataEntitiesIterator.hasNext()) {
            Map.Entry<Long, List<ExtendedDataEntity>> nextDataEntities = dataEntitiesIterator.next();
            Long bizDataBillId = nextDataEntities.getKey();
            List<ExtendedDataEntity> entities = nextDataEntities.getValue();
            DynamicObject bizDataBill = billDataBillMap.get(bizDataBillId);
            // Header values are taken from the bill. modeltype comes from the bill's item group,
            // and validateSaveForAdd reads "2" in it as the horizontal layout.
            Map<String, Object> queryMap = BizDataBillEntryHelper.getQueryMap(bizDataBill);
            queryMap.put("modeltype", bizDataBill.getString("bizitemgroup.modeltype"));
            if (containHandleType) {
                // handletype is added only when the operation carries it, so readers of the map
                // must allow the key to be missing.
                queryMap.put("handletype", this.getOption().getVariableValue("handletype"));
            }
            this.validateSave(queryMap, entities);
        }
    }

    /**
     * 保存时的业务校验
     *
     * @param queryMap
     * @param dataEntities
     */
    private void validateSave(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        // A missing map or a null bill type ends the check with no errors, so rows of such a bill
        // are saved unchecked here.
        if (MapUtils.isEmpty(queryMap) || queryMap.get("billtype") == null) {
            return;
        }
        String billType = (String)queryMap.get("billtype");

        // The switch compares strings, so only the exact values "1" and "2" reach a check; a value
        // such as "01" falls to default and is skipped.
        switch (billType) {
            case "1":
                this.validateSaveForAdd(queryMap, dataEntities);
                break;
            case "2":
                this.validateSaveForUpdate(queryMap, dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Check chain for bill type "1". The checks run in a fixed order and every one runs, apart
     * from the early exit for rows with no details in the horizontal layout.
     */
    private void validateSaveForAdd(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        boolean isHorizontal = "2".equals(String.valueOf(queryMap.get("modeltype")));
        // 横排模型存在未填写业务项目的行时不再往下校验
        if (isHorizontal && this.validateEntryNoBizItem(dataEntities)) {
            return;
        }

        // The item-group rule decides whether dimensions are checked at all; see
        // validateBizDataDim.
        this.validateBizDataDim(queryMap, dataEntities);// 业务数据维度
        this.validateEntryFieldMustInput(queryMap, dataEntities);// 业务数据必填项
        this.validateBizItemEffective(dataEntities);// 业务项目已失效、未审核、启用
        this.validateBizItemPerm(queryMap, dataEntities);// 业务项目权限
        this.validateCurrencyMustInput(dataEntities);// 金额业务项目，币别必填
        this.validateEntryValue(queryMap, dataEntities);// 业务数据值策略
        this.validateEntryEffectiveDate(queryMap, dataEntities);// 业务数据生效日期
        // Both cycle checks read the first detail's effective date. They compare it with data
        // outside this bill, while validateEntryEffectiveDate only compares it with the pay
        // period.
        this.validateCycleItemEffectScopeOfSubmit(dataEntities);// 循环项目生效日期需晚于已提交的业务数据
        this.validateCycleItemEffectScopeOfUnSubmit(dataEntities);// 循环项目生效日期需晚于未提交单据中的业务数据
        // Counts non-cycle item entries across this bill, submitted data and other open bills
        // against each item's maximum input count.
        this.checkBizItemMaxInputTime(queryMap, dataEntities);// 業務項目最大輸入次數

        // Horizontal rows may hold several items, so currency is refused only when none of them is
        // data type 1020. Other rows are judged by their first detail alone.
        if (isHorizontal) {
            this.checkCurrencyNoAmount(dataEntities);// 判断币别但无金额型项目情况
        } else {
            this.checkCurrencyNotAmountItem(dataEntities);// 存在币别但项目必须为金额型项目
        }
    }

    /**
     * Check path for bill type "2": each row needs an update expiry date, and the item-group
     * helper then checks those dates.
     */
    private void validateSaveForUpdate(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {

        Object bizItemGroupObj = queryMap.get("bizitemgroup");
        // Without an item group there is nothing to pass to checkUpdateExpiryDate, so the whole
        // update check is skipped.
        if (SWCObjectUtils.isEmpty(bizItemGroupObj)) {
            return;

        }
        DynamicObject bizItemGroup = (DynamicObject)bizItemGroupObj;
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();

            // A missing update expiry date is reported, and the row is still sent to the helper
            // check below.
            Date updateExpiryDate = entry.getDate("updateexpirydate"); // 更新失效日期
            if (updateExpiryDate == null) {
                String errorMsg = MessageFormat
                    .format(ResManager.loadKDString("“业务数据”第{0}行，更新失效日期为必录，请按要求填写。",
                        "BizDataEntrySaveValidator_24", SWC_HPDI_OPPLUGIN, new Object[0]), index + 1);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            // bizDateMustInput comes from the query map. The date is checked only when the row
            // type actually has a bizdate property, so row types without that field never fail
            // here.
            if (MapUtils.getBoolean(queryMap, "bizDateMustInput")) {
                if (entry.containsProperty("bizdate")) {
                    Date bizDate = entry.getDate("bizdate");
                    if (null == bizDate) {
                        String errorMsg = MessageFormat.format(
                            ResManager.loadKDString("“业务数据”第{0}行，业务归属日期为必录，请按要求填写。",
                            "BizDataEntrySaveValidator_06", SWC_HPDI_OPPLUGIN, new Object[0]), index + 1);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                }
            }

        }
        // Collects the bare row objects because the helper works on DynamicObject rows, not on
        // ExtendedDataEntity wrappers.
        List<DynamicObject> bizDataEntries = new ArrayList<>(dataEntities.size());
        dataEntities.forEach(data -> bizDataEntries.add(data.getDataEntity()));
        // 更新失效日期的处理类型
        String handleType = "2";
        // The response map is keyed by bizdatacode; getErrorMsgObj matches each row back to its
        // response by that code.
        Map<String, Map<String, Object>> responses = BizDataBillEntryCheckingHelper.checkUpdateExpiryDate(bizItemGroup, bizDataEntries, handleType);
        if (!responses.isEmpty()) {
            for (int i = 0; i < dataEntities.size(); i++) {
                ExtendedDataEntity extendedDataEntity = dataEntities.get(i);
                // Rows with no response, or with an empty error text, get no message.
                Object errorMsgObj = getErrorMsgObj(responses, extendedDataEntity);
                if (errorMsgObj != null) {
                    this.addFatalErrorMessage(extendedDataEntity, errorMsgObj.toString());
                }
            }
        }

    }

    /**
     * For each row without a currency, scans the details and reports the first item whose data
     * type id is 1020. At most one message is added per row because of the break.
     */
    private void validateCurrencyMustInput(List<ExtendedDataEntity> dataEntities) {
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObject currency = entry.getDynamicObject("currency");
            if (SWCObjectUtils.isEmpty(currency)) {
                // Position in the shown list is 1-based (index + 1) and is passed to
                // getRealRowIndex together with the bill and row ids; the returned number is what
                // the message shows.
                int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), index + 1);
                DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
                // Details without an item are skipped, so a row whose items are all empty never
                // gets this message.
                for (DynamicObject detail : details) {
                    DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
                    if (bizItemObj == null) {
                        continue;
                    }
                    long dataTypeId = bizItemObj.getLong("datatype.id");
                    if (1020L == dataTypeId) {
                        String errorMsg = MessageFormat.format(
                            ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”为金额类型，请填写币别。",
                                "BizDataEntrySaveValidator_26", SWC_HPDI_OPPLUGIN, new Object[0]), rowIndex, bizItemObj.getString("name"));
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 校验单据头或者分录必填字段
     *
     * @param queryMap
     * @param dataEntities
     */
    private void validateEntryFieldMustInput(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        // Reports missing business date, item, value and effective date per row. The date check is
        // per row, the other three are per detail.
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            // Worked out before the checks so every message for this row uses the same displayed
            // row number.
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), index + 1);
            if (MapUtils.getBoolean(queryMap, "bizDateMustInput")) {
                if (entry.containsProperty("bizdate")) {
                    Date bizDate = entry.getDate("bizdate");
                    if (null == bizDate) {
                        String errorMsg = MessageFormat.format(
                            ResManager.loadKDString("“业务数据”第{0}行，业务归属日期为必录，请按要求填写。",
                            "BizDataEntrySaveValidator_06", SWC_HPDI_OPPLUGIN, new Object[0]), rowIndex);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                }
            }

            // Declared outside the detail loop: once any detail has a missing field the flag stays
            // true and the loop stops after that detail. The first detail with a gap is reported
            // in full, with up to three messages, and later details are not checked.
            boolean entryValidateFail = false;

            for (DynamicObject detail : details) {
                // 业务项目是否必填
                DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
                String errorMsg;
                if (SWCObjectUtils.isEmpty(bizItemObj)) {
                    errorMsg = MessageFormat.format(
                        ResManager.loadKDString("“业务数据”第{0}行，业务项目为必录，请按要求填写。",
                        "BizDataEntrySaveValidator_03", SWC_HPDI_OPPLUGIN, new Object[0]), rowIndex);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    entryValidateFail = true;
                }
                // 业务数据值是否必填
                String value = detail.getString("value");
                if (SWCStringUtils.isEmpty(value)) {
                    errorMsg = MessageFormat.format(
                        ResManager.loadKDString("“业务数据”第{0}行，值为必录，请按要求填写。",
                        "BizDataEntrySaveValidator_04", SWC_HPDI_OPPLUGIN, new Object[0]), rowIndex);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    entryValidateFail = true;
                }
                // 生效日期是否必填
                Date effectiveDate = detail.getDate("effectivedate");
                if (effectiveDate == null) {
                    errorMsg = MessageFormat.format(
                        ResManager.loadKDString("“业务数据”第{0}行，生效日期为必录，请按要求填写。",
                        "BizDataEntrySaveValidator_05", SWC_HPDI_OPPLUGIN, new Object[0]), rowIndex);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    entryValidateFail = true;
                }

                if (entryValidateFail) {
                    break;
                }
            }

        }
    }

    /**
     * 校验业务数据业务值有效性
     *
     * @param queryMap
     * @param dataEntities
     */
    private void validateEntryValue(final Map<String, Object> queryMap, final List<ExtendedDataEntity> dataEntities) {
        // Guard for an empty list, so the item-group lookup below is never called without rows.
        if (CollectionUtils.isEmpty(dataEntities)) {
            return;
        }
        List<DynamicObject> bizDataBillEntries =
            dataEntities.stream().map(entity -> entity.getDataEntity()).collect(Collectors.toList());
        // Item definitions from the bill's item group, keyed by item id; passed unchanged to the
        // value policy service for every call.
        Map<Long, DynamicObject> bizItemGroupEntMap =
            BizDataHelper.getBizItemFormBizItemGroup(queryMap, bizDataBillEntries);
        // Holds the data types already validated for the current row only; it is cleared at the
        // end of each row.
        Set<Long> dataTypeIds = new HashSet<>(16);

        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), index + 1);
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            // 每种数据类型只校验一次
            for (DynamicObject detail : details) {
                String value = detail.getString("value");
                DynamicObject bizItemObj = detail.getDynamicObject("bizitem");

                if (!SWCObjectUtils.isEmpty(bizItemObj) && !SWCStringUtils.isEmpty(value)) {
                    long dataTypeId = bizItemObj.getLong("datatype.id");

                    // The service takes the whole row, not a single detail, so it is called once
                    // per data type per row. Example: details of types A, A, B lead to two calls,
                    // one for A and one for B.
                    if (dataTypeIds.contains(dataTypeId)) {
                        continue;
                    }
                    dataTypeIds.add(dataTypeId);

                    // The service gets a 0-based row index, rowIndex - 1, while every message
                    // built in this class uses the 1-based rowIndex.
                    String msg = BizDataValuePolicyService.validate(dataTypeId, bizItemGroupEntMap, entry, rowIndex - 1);
                    if (SWCStringUtils.isEmpty(msg)) {
                        continue;
                    }
                    this.addFatalErrorMessage(extendedDataEntity, msg);
                }
            }
            dataTypeIds.clear();
        }
    }

    /**
     * 生效日期，生效日期需在薪资期间内
     *
     * @param queryMap
     * @param dataEntities
     */
    private void validateEntryEffectiveDate(final Map<String, Object> queryMap, final List<ExtendedDataEntity> dataEntities) {
        // 无薪资期间时跳过
        if (MapUtils.isEmpty(queryMap) || SWCObjectUtils.isEmpty(queryMap.get("calperiod"))) {
            return;
        }
        // The pay period object comes from the bill header; a period with id 0 is read as
        // unfilled.
        DynamicObject calPeriod = (DynamicObject)queryMap.get("calperiod");
        long calPeriodId = calPeriod.getLong("id");

        // One message on the first row stands for the whole bill, and the date checks are skipped
        // because there are no period bounds to compare against.
        if (calPeriodId == 0L) {
            String errormsg =
                ResManager.loadKDString("必填项未填写，请驳回补充后再提交审批", "BizDataEntrySaveValidator_21", SWC_HPDI_OPPLUGIN, new Object[0]);
            this.addFatalErrorMessage(dataEntities.get(0), errormsg);
            return;
        }
        Date startDate = calPeriod.getDate("startdate");
        Date endDate = calPeriod.getDate("enddate");

        for (int i = 0; i < dataEntities.size(); i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(i);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            // Only the first detail's effective date and cycle flag are checked, so in the
            // horizontal layout later details are not compared with the period.
            DynamicObject detail = details.get(0);

            Date effectiveDate = detail.getDate("effectivedate");
            if (effectiveDate != null) {
                boolean cycle = detail.getBoolean("bizitem.cycle");
                int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), i + 1);
                // Non-cycle items must fall within [start, end]; cycle items only need effective ≤
                // end. Example: period start S, end E, effective date one day before S: a
                // non-cycle item fails, a cycle item passes. An effective date one day after E
                // fails for both.
                if ((!cycle && startDate.compareTo(effectiveDate) > 0) || effectiveDate.compareTo(endDate) > 0) {
                    String errorMsg = ResManager.loadKDString("“业务数据”第{0}行，生效日期需在薪资期间开始/结束日期[{1}~{2}]范围内。",
                        "BizDataEntrySaveValidator_35", SWC_HPDI_OPPLUGIN, new Object[0]);
                    // The cycle message uses placeholders {0} and {2} only, so the start date
                    // passed as {1} below simply goes unused in that text.
                    if (cycle) {
                        errorMsg = ResManager.loadKDString("“业务数据”第{0}行，生效日期需≤薪资期间结束日期{2}。",
                                "BizDataEntrySaveValidator_38", SWC_HPDI_OPPLUGIN, new Object[0]);
                    }
                    // Arguments are the row number, the formatted period start and the formatted
                    // period end, filling {0}, {1} and {2}.
                    this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(errorMsg, rowIndex, SWCDateTimeUtils.formatDate(startDate),
                        SWCDateTimeUtils.formatDate(endDate)));
                    return;
                }
                // 校验失效日期不能早于生效日期
                Date expiryDate = detail.getDate("expirydate");
                // Runs only for rows that passed the period check; an expiry date equal to the
                // effective date is allowed, only a strictly earlier one is reported.
                if (expiryDate != null && expiryDate.compareTo(effectiveDate) < 0) {
                    this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(
                        ResManager.loadKDString("“业务数据”第{0}行，失效日期不能早于生效日期。",
                            "BizDataEntrySaveValidator_36", SWC_HPDI_OPPLUGIN, new Object[0]), rowIndex));
                    return;
                }
            }
        }
    }

    /**
     * 如果循环项目生效日期小于等于已提交单据的该循环项目的生效日期，则不允许提交
     *
     * @param dataEntities
     */
    private void validateCycleItemEffectScopeOfSubmit(final List<ExtendedDataEntity> dataEntities) {
        // 查询已提交的循环业务数据
        final Map<String, DynamicObject> submitBizDataMap = this.getSubmitBizDataMap(dataEntities);
        if (MapUtils.isEmpty(submitBizDataMap)) {
            return;
        }
        String msg = ResManager.loadKDString("循环项数据不能在最新的已存在业务数据前或中间插入，业务数据识别号：{0}，生效日期{1}。",
            "BizDataEntrySaveValidator_23", SWC_HPDI_OPPLUGIN, new Object[0]);

        for (int i = 0; i < dataEntities.size(); i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(i);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            DynamicObject detail = details.get(0);
            long empPosOrgRelId = entry.getLong("empposorgrel.id");
            long bizItemId = detail.getLong("bizitem.id");
            Date effectiveDate = detail.getDate("effectivedate");
            // Rows missing an item, a relation or an effective date cannot be matched to stored
            // data, so they are skipped; the required-field check reports them.
            if (bizItemId == 0L || empPosOrgRelId == 0L || SWCObjectUtils.isEmpty(effectiveDate)) {
                continue;
            }
            boolean isCycle = detail.getBoolean("bizitem.cycle");
            if (isCycle) {
                // Key built the same way as in getSubmitBizDataMap, by joining the two ids as
                // text. Example: relation 12 and item 345 give "12345".
                DynamicObject submitBizData = submitBizDataMap.get(String.valueOf(empPosOrgRelId) + bizItemId);
                if (SWCObjectUtils.isEmpty(submitBizData)) {
                    continue;
                }
                Date bizDataEffectiveDate = submitBizData.getDate("effectivedate");
                // 填写的生效日期不晚于已存在数据的生效日期，直接提示
                if (effectiveDate.compareTo(bizDataEffectiveDate) <= 0) {
                    this.addFatalErrorMessage(extendedDataEntity,
                        MessageFormat.format(msg, submitBizData.getString("bizdatacode"),
                            SWCDateTimeUtils.formatDate(bizDataEffectiveDate)));
                }
            }
        }
    }

    /**
     * 如果循环项目生效日期小于等于未提交单据的该循环项目的生效日期，则不允许提交
     *
     * @param dataEntities
     */
    private void validateCycleItemEffectScopeOfUnSubmit(final List<ExtendedDataEntity> dataEntities) {
        // 查询其他未提交单据中的循环业务数据
        Map<String, Object> resultMap = this.getCycleItemData(dataEntities);
        Map<String, DynamicObject> unSubmitBizDataMap = (Map<String, DynamicObject>)resultMap.get("unSubmitBizDataMap");
        Map<Long, DynamicObject> bizDataBillMap = (Map<Long, DynamicObject>)resultMap.get("bizDataBillMap");

        if (MapUtils.isEmpty(unSubmitBizDataMap)) {
            return;
        }
        String msg = ResManager.loadKDString("循环项数据不能在最新的已存在业务数据前或中间插入，单据编号：{0}，业务数据识别号{1}，生效日期{2}。",
            "BizDataEntrySaveValidator_22", SWC_HPDI_OPPLUGIN, new Object[0]);
        // Same matching rules as validateCycleItemEffectScopeOfSubmit, but against cycle rows on
        // other open bills; the message also names that bill's number.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            DynamicObject detail = details.get(0);
            long empPosOrgRelId = entry.getLong("empposorgrel.id");
            long bizItemId = detail.getLong("bizitem.id");
            Date effectiveDate = detail.getDate("effectivedate");
            if (bizItemId == 0L || empPosOrgRelId == 0L || SWCObjectUtils.isEmpty(effectiveDate)) {
                continue;
            }
            boolean isCycle = detail.getBoolean("bizitem.cycle");
            if (!isCycle) {
                continue;
            }
            DynamicObject unSubmitBizData = unSubmitBizDataMap.get(String.valueOf(empPosOrgRelId) + bizItemId);
            if (unSubmitBizData == null) {
                continue;
            }
            // The rows come from the bill entry query, so the date is read through the entryentity
            // path used in that query's field list.
            Date bizDataEffectiveDate = unSubmitBizData.getDate("entryentity.effectivedate");
            Long bizDataBillId = unSubmitBizData.getLong("bizdatabillid");
            // 填写的生效日期不晚于已存在数据的生效日期，直接提示
            if (effectiveDate.compareTo(bizDataEffectiveDate) <= 0) {
                // The bill is always present in bizDataBillMap here, because getCycleItemData only
                // keeps rows whose bill passed the status filter.
                this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(msg, bizDataBillMap.get(bizDataBillId).get("billno"),
                    unSubmitBizData.getString("bizdatacode"), SWCDateTimeUtils.formatDate(bizDataEffectiveDate)));
            }
        }
    }

    // 返回其他未提交单据中的循环业务数据（Key为任职关系+业务项目）及对应单据
    @SuppressWarnings("unchecked")
    private Map<String, Object> getCycleItemData(final List<ExtendedDataEntity> dataEntities) {
        // A row counts as cycle by its first detail only; these rows drive the whole query below.
        final List<ExtendedDataEntity> cycleEntities = dataEntities.stream().filter(entity -> {
            DynamicObject entry = entity.getDataEntity();
            DynamicObject detail = entry.getDynamicObjectCollection("entryentity").get(0);
            return detail.getBoolean("bizitem.cycle");
        } ).collect(Collectors.toList());

        // Returns an empty map without the two keys; the caller reads both keys as null and stops.
        if (SWCListUtils.isEmpty(cycleEntities)) {
            return new HashMap<String, Object>(1);
        }

        // Relation ids, item ids and data codes are collected as sets so the query gets no
        // duplicate values.
        Set<Long> empposorgRelIds = cycleEntities.stream()
            .map(entity -> entity.getDataEntity().getLong("empposorgrel.id")).collect(Collectors.toSet());
        Set<Long> itemIds =
            cycleEntities.stream()
                .map(entity -> entity.getDataEntity().getDynamicObjectCollection("entryentity").get(0)
                    .getLong("bizitem.id") )
                .collect(Collectors.toSet());
        Set<String> bizDataCodes = cycleEntities.stream()
            .map(entity -> entity.getDataEntity().getString("bizdatacode")).collect(Collectors.toSet());

        // 查询未提交
        SWCDataServiceHelper entHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        // Any stored bill row with a matching relation, a matching item and a cycle item counts,
        // except rows on the bill being saved. All current rows share one bill, so the bill id is
        // read from the first row.
        QFilter eFilter = new QFilter("empposorgrel", "in", empposorgRelIds);
        eFilter.and("entryentity.bizitem", "in", itemIds);
        eFilter.and("entryentity.bizitem.cycle", "=", "1");
        // Every row in the list comes from one bill group in validate, so the first row's bill id
        // stands for all of them.
        eFilter.and("bizdatabillid", "!=", dataEntities.get(0).getDataEntity().getLong("bizdatabillid"));

        // 查询其他单据中的循环业务数据
        DynamicObjectCollection unSubmitedBizDataList = entHelper.queryOriginalCollection(
            "bizdatabillid, empposorgrel.id, bizdatacode, entryentity.bizitem.id, entryentity.effectivedate", eFilter.toArray(),
            "entryentity.effectivedate desc");

        // 去除本次保存中的业务数据
        List<DynamicObject> unSubmitedBizDataCol = unSubmitedBizDataList.stream()
            .filter(dy -> !bizDataCodes.contains(dy.getString("bizdatacode"))).collect(Collectors.toList());
        Set<Long> billIds = unSubmitedBizDataCol.stream()
            .map(entity -> entity.getLong("bizdatabillid")).collect(Collectors.toSet());
        // 查询对应业务数据单据
        SWCDataServiceHelper billHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        // Only bills whose status is outside C, E and F are kept; rows of other bills are ignored
        // below.
        QFilter qfilter = new QFilter("billstatus", "not in", new String[] {"C", "E", "F"});
        qfilter.and("id", "in", billIds);
        DynamicObjectCollection bizDataBills = billHelper.queryOriginalCollection("billno, id", new QFilter[] {qfilter});
        // 单据状态不为C、E、F的单据
        Map<Long, DynamicObject> bizDataBillMap = bizDataBills.stream()
            .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));

        Map<String, DynamicObject> unSubmitBizDataMap = new HashMap<>(16);
        for (DynamicObject bizData : unSubmitedBizDataCol) {
            Long bizDataBillId = bizData.getLong("bizdatabillid");
            String bizKey =
                bizData.getString("empposorgrel.id") + bizData.getString("entryentity.bizitem.id");
            // Rows whose bill failed the status filter are skipped, so the map never refers to a
            // bill missing from bizDataBillMap.
            if (!bizDataBillMap.containsKey(bizDataBillId)) {
                continue;
            }
            // putIfAbsent combined with the descending sort keeps the newest effective date for
            // each key.
            unSubmitBizDataMap.putIfAbsent(bizKey, bizData);

        }
        // Both maps go back together so the caller can show the other bill's number for each
        // matching row.
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("bizDataBillMap", bizDataBillMap);
        resultMap.put("unSubmitBizDataMap", unSubmitBizDataMap);
        return resultMap;

    }

    // 返回Key为任职关系+业务项目，Value为已提交的循环业务数据
    private Map<String, DynamicObject> getSubmitBizDataMap(final List<ExtendedDataEntity> dataEntities) {
        Map<String, DynamicObject> submitBizDataMap = new HashMap<>(16);
        final Set<Long> empPosOrgRelIds = new HashSet<>(16);
        final Set<Long> bizItemIds = new HashSet<>(16);
        final Set<String> bizDataCodes = new HashSet<>(16);
        // Only rows whose first detail is a cycle item take part; their codes, relations and items
        // feed the query below.
        dataEntities.forEach(bizDataEntry -> {
            DynamicObject dataEntity = bizDataEntry.getDataEntity();
            DynamicObjectCollection details = dataEntity.getDynamicObjectCollection("entryentity");
            DynamicObject detail = details.get(0);
            boolean isCycle = detail.getBoolean("bizitem.cycle");
            if (isCycle) {
                bizDataCodes.add(dataEntity.getString("bizdatacode"));
                empPosOrgRelIds.add(dataEntity.getLong("empposorgrel.id"));
                bizItemIds.add(detail.getLong("bizitem.id"));
            }
        });

        // No cycle rows means no query; an empty map tells the caller to skip the check.
        if (empPosOrgRelIds.size() == 0) {
            return submitBizDataMap;
        }

        // Stored business data with status 5, 6, 7 or 8 is excluded from the comparison.
        QFilter qFilter = new QFilter("bizdatastatus", "not in", new String[] {"5", "6", "7", "8"});
        qFilter.and("empposorgrel", "in", empPosOrgRelIds);
        qFilter.and("bizitem", "in", bizItemIds);

        DynamicObjectCollection bizDataColl = BizDataHelper.getBizData(qFilter);
        if (bizDataColl.size() == 0) {
            return submitBizDataMap;
        }

        // 去除本次保存中的业务数据
        List<DynamicObject> bizDataList = bizDataColl.stream()
            .filter(dy -> !bizDataCodes.contains(dy.getString("bizdatacode"))).collect(Collectors.toList());
        for (DynamicObject bizData : bizDataList) {
            String empPosOrgRelId = bizData.getString("empposorgrel.id");
            String bizItemId = bizData.getString("bizitem.id");
            // Only the first record for each relation and item pair is kept, in the order
            // BizDataHelper.getBizData returns them.
            submitBizDataMap.putIfAbsent(empPosOrgRelId + bizItemId, bizData);

        }
        return submitBizDataMap;
    }

    /**
     * Finds this row's response by its bizdatacode; returns null when there is no response or the
     * error text is empty, and the caller adds no message then.
     */
    private Object getErrorMsgObj(final Map<String, Map<String, Object>> responses, final ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String originBizDataCode = dataEntity.getString("bizdatacode");
        Map<String, Object> responseMap = responses.get(originBizDataCode);
        if (MapUtils.isEmpty(responseMap)) {
            return null;
        }

        Object errorMsgObj = responseMap.get("key_result_error_msg");
        // The length check runs after the cast, so the value stored under key_result_error_msg
        // must be a String when it is not empty.
        if (SWCObjectUtils.isEmpty(errorMsgObj) || ((String)errorMsgObj).length() < 1) {
            return null;
        }
        return errorMsgObj;
    }

    /**
     * Horizontal-layout rule: a row with a currency must contain at least one detail whose item
     * has data type id 1020.
     */
    private void checkCurrencyNoAmount(List<ExtendedDataEntity> dataEntities) {
        String errorMsg = ResManager.loadKDString("”业务数据”第{0}行，未填写任何金额项目，不能填写币别。",
            "BizDataEntrySaveValidator_27", SWC_HPDI_OPPLUGIN, new Object[0]);
        for (int i = 0; i < dataEntities.size(); i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(i);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObject currency = entry.getDynamicObject("currency");
            if (SWCObjectUtils.isEmpty(currency)) {
                continue;
            }
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), i + 1);
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            // Starts as true and becomes false at the first detail with data type 1020. Details
            // without an item do not change it, so a row with only empty items and a currency is
            // reported.
            boolean notContainAmount = true;
            for (DynamicObject detail : details) {
                // 业务项目类型
                DynamicObject bizItem = detail.getDynamicObject("bizitem");
                if (bizItem == null) {
                    continue;
                }
                long dataTypeId = bizItem.getLong("datatype.id");
                if (1020L == dataTypeId) {
                    notContainAmount = false;
                    break;
                }
            }
            if (notContainAmount && !SWCObjectUtils.isEmpty(currency)) {
                this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(errorMsg, rowIndex));
            }
        }
    }

    /**
     * Caps how often each non-cycle item may be entered for one employment relation. The count
     * covers the rows in this bill, submitted data and rows on other open bills within the pay
     * period.
     */
    private void checkBizItemMaxInputTime(final Map<String, Object> queryMap, final List<ExtendedDataEntity> dataEntities) {
        DynamicObject bizItemGroup = (DynamicObject)queryMap.get("bizitemgroup");
        String currentBillNo = (String)queryMap.get("billno");
        if (SWCObjectUtils.isEmpty(bizItemGroup)) {
            return;
        }

        // Item id to max input count, for non-cycle items of the item group. An empty map means
        // the group result was unusable, and getBizItemMaxInputMap has already reported that.
        final Map<Long, Integer> bizDataMaxInputTimeMap = this.getBizItemMaxInputMap(bizItemGroup, dataEntities);
        if (CollectionUtils.isEmpty(bizDataMaxInputTimeMap)) {
            return;
        }

        // Out parameters filled by getCurrentDataEntityItemMap: the items seen per relation, and
        // the codes and bill numbers to list in messages.
        Map<Long, Set<DynamicObject>> empAndItemMap = new HashMap<>(16);
        Table<Long, Long, Map<String, Set<String>>> codeTable = HashBasedTable.create();
        Table<Long, Long, List<DynamicObject>> empAndItemTable =
            this.getCurrentDataEntityItemMap(dataEntities, currentBillNo, empAndItemMap, codeTable);
        // An empty table means the current rows hold no non-cycle items, so there is nothing to
        // count.
        if (empAndItemTable.isEmpty()) {
            return;
        }

        Set<DynamicObject> bizItems = new HashSet<>(16);
        empAndItemMap.forEach((empId, items) -> bizItems.addAll(items));
        // Ids of every non-cycle item used in this bill across all relations; used to limit both
        // follow-up queries.
        List<Long> filterItemList = bizItems.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        Set<Long> empPosorgRelIds = empAndItemTable.rowKeySet();
        DynamicObject calPeriod = (DynamicObject)queryMap.get("calperiod");
        
        // Adds matching stored business data to the same table cells, so each list size becomes
        // the total count for one relation and one item.
        this.addSubmittedDataTable(empAndItemTable, codeTable, filterItemList, calPeriod, empPosorgRelIds);
        
        Set<String> bizDataCodes = new HashSet<>(dataEntities.size());
        Map<Long, ExtendedDataEntity> empEntMap = new HashMap<>(empPosorgRelIds.size());
        
        // Maps each relation to a row of this bill so messages can be attached somewhere; when
        // several rows share a relation, the last row wins and gets all messages for that
        // relation.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject ent = dataEntity.getDataEntity();
            bizDataCodes.add(ent.getString("bizdatacode"));
            empEntMap.put(ent.getLong("empposorgrel.id"), dataEntity);
        }

        // Rows whose bizdatacode is in this save are excluded from the open-bill query, so current
        // rows are not counted twice.
        this.addUnSubmittedDataTable(empAndItemTable, codeTable, filterItemList, calPeriod, empPosorgRelIds, bizDataCodes);

        String notFoundItemMsg = ResManager.loadKDString("未发现业务项目”{0}“，请检查业务数据模板。",
            "BizDataEntrySaveValidator_33", SWC_HPDI_OPPLUGIN, new Object[0]);
        String exceedMsg = ResManager.loadKDString("当前人员“{0}”在业务项目“{1}”的输入次数“{2}”超过业务项目的最大输入次数“{3}”。",
            "BizDataEntrySaveValidator_28", SWC_HPDI_OPPLUGIN, new Object[0]);
        String bizDataCodeMsg =
            ResManager.loadKDString("业务数据识别号：{0}", "BizDataEntrySaveValidator_30", SWC_HPDI_OPPLUGIN, new Object[0]);
        String billNoMsg = ResManager.loadKDString("申请单号：{0}", "BizDataEntrySaveValidator_31", SWC_HPDI_OPPLUGIN, new Object[0]);

        for (Long empPosOrgRelId : empPosorgRelIds) {
            for (DynamicObject bizItem : empAndItemMap.get(empPosOrgRelId)) {
                Long bizItemId = bizItem.getLong("id");
                
                // An item used in the bill but missing from the group's limits is reported once
                // per relation, and no count is checked for it.
                if (null == bizDataMaxInputTimeMap.get(bizItemId)) {
                    this.addFatalErrorMessage(empEntMap.get(empPosOrgRelId), MessageFormat.format(notFoundItemMsg, bizItem.getString("name")));
                    continue;
                }
                int maxInputTime = bizDataMaxInputTimeMap.get(bizItemId);
                List<DynamicObject> bizDataList = empAndItemTable.get(empPosOrgRelId, bizItemId);
                if (bizDataList.size() == 0) {
                    continue;
                }
                // Example: an item with a max of 2, one row in this bill, one submitted record and
                // one row on another open bill gives a list size of 3, which exceeds 2, so the
                // message lists all three data codes and bill numbers.
                if (bizDataList.size() > maxInputTime) {
                    Map<String, Set<String>> codeMap = codeTable.get(empPosOrgRelId, bizItemId);
                    String exceedContent = MessageFormat.format(exceedMsg,
                        empEntMap.get(empPosOrgRelId).getDataEntity().getString("empposorgrel.person.name"), bizItem.getString("name"),
                        bizDataList.size(), maxInputTime);
                    // The codes and bill numbers come from codeTable for the same cell;
                    // getOrDefault guards against a cell that has no recorded codes.
                    String bizDataCodeContent = MessageFormat.format(bizDataCodeMsg, codeMap
                        .getOrDefault("bizDataCodes", new HashSet<String>()).toString());
                    String billNoContent = MessageFormat.format(billNoMsg,
                        codeMap.getOrDefault("billNos", new HashSet<String>()).toString());
                    // Three parts joined by line breaks: the exceed message, the data codes and
                    // the bill numbers.
                    StringBuilder builder = new StringBuilder();
                    builder.append(exceedContent);
                    builder.append('\n');
                    builder.append(bizDataCodeContent);
                    builder.append('\n');
                    builder.append(billNoContent);
                    this.addFatalErrorMessage(empEntMap.get(empPosOrgRelId), builder.toString());
                }
            }
        }
    }

    /**
     * 
     * @param dataEntities 当前单据数据实体
     * @param billNo 当前单据编号
     * @param empAndItemMap 本单据实体中的Key员工，Value业务项目
     * @param codeTable 返回的Key员工，Value业务项目，值为当前单据业务数据识别号和申请单号
     * @return Key员工，Value业务项目，值为非循环项目的业务数据列表
     */
    private Table<Long, Long, List<DynamicObject>> getCurrentDataEntityItemMap(final List<ExtendedDataEntity> dataEntities,
        final String billNo, final Map<Long, Set<DynamicObject>> empAndItemMap, final Table<Long, Long, Map<String, Set<String>>> codeTable) {
        // Reused across iterations; it always points to the list currently stored in the cell
        // being updated.
        List<DynamicObject> bizItemList = null;
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();

        for (ExtendedDataEntity extEnt : dataEntities) {
            DynamicObject obj = extEnt.getDataEntity();
            // Reads the relation object directly, so every row must carry an empty-free
            // empposorgrel reference here.
            Long empPosorgRelId = obj.getDynamicObject("empposorgrel").getLong("id");
            // A new set is made when the relation is unseen and is stored back after the detail
            // loop, so later rows with the same relation add to the same set.
            Set<DynamicObject> bizItems = empAndItemMap.getOrDefault(empPosorgRelId, new HashSet<>(16));
            for (DynamicObject detail : obj.getDynamicObjectCollection("entryentity")) {
                Long bizItemId = detail.getLong("bizitem.id");
                Boolean isCycle = detail.getBoolean("bizitem.cycle"); 
                // Details without an item (id 0) and details with cycle items are not counted,
                // matching getBizItemMaxInputMap, which only loads limits for non-cycle items.
                if (SWCObjectUtils.isEmpty(bizItemId) || bizItemId == 0L || isCycle) {
                    continue;
                }
                bizItemList = table.get(empPosorgRelId, bizItemId);
                if (bizItemList == null) {
                    bizItemList = new ArrayList<>();
                }
                bizItemList.add(detail);
                table.put(empPosorgRelId, bizItemId, bizItemList);
                bizItems.add(detail.getDynamicObject("bizitem"));
                // Current rows are recorded under this bill's own number, so the message lists it
                // beside numbers from other bills.
                this.recordRelationCodes(codeTable, empPosorgRelId, bizItemId, billNo, obj.getString("bizdatacode"));
            }
            empAndItemMap.put(empPosorgRelId, bizItems);
        }
        return table;
    }

    private List<Long> getWaitDeleteEntryIds() {
        List<Long> waitDeleteEntryIds = new ArrayList<>(10);
        String deleteentryidsCache = this.getOption().getVariableValue("deleteentryids", null);
        if (deleteentryidsCache != null) {
            String[] deleteentryidsCacheArr = deleteentryidsCache.split(",");
            for (String id : deleteentryidsCacheArr) {
                waitDeleteEntryIds.add(Long.parseLong(id));
            }
        }
        return waitDeleteEntryIds;
    }

    /**
     * Reports every row whose detail collection is empty and returns true if at least one was
     * found; the caller then ends the whole add-path check for the bill.
     */
    private boolean validateEntryNoBizItem(List<ExtendedDataEntity> dataEntities) {
        boolean containEntryNoItem = false;
        String errorMsg = ResManager.loadKDString("“业务数据”第{0}行，至少填写一个业务项目，请按要求填写。",
            "BizDataEntrySaveValidator_29", SWC_HPDI_OPPLUGIN, new Object[0]);
        for (int i = 0; i < dataEntities.size(); i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(i);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), i + 1);
            DynamicObjectCollection details = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(details)) {
                containEntryNoItem = true;
                this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(errorMsg, rowIndex));
            }
        }
        return containEntryNoItem;
    }

    private Map<Long, Integer> getBizItemMaxInputMap(DynamicObject bizItemGroup, List<ExtendedDataEntity> dataEntities) {
        Map<Long, Integer> bizDataMaxInputTimeMap = new HashMap<>(16);
        Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(bizItemGroup);
        // The group lookup must report success; a missing or false "success" value returns an
        // empty map, and the caller then skips the count check.
        if (bizItemGroupMap == null || !org.apache.commons.collections.MapUtils.getBoolean(bizItemGroupMap, "success")) {
            return bizDataMaxInputTimeMap;
        }
        // result is a list of groups, each holding an item list under "bizitem"; every item
        // carries bizitemid, maxinputtime and cycle.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)bizItemGroupMap.get("result");
        if (!CollectionUtils.isEmpty(resultList)) {

            for (Map<String, Object> bizItemMap : resultList) {
                List<Map<String, Object>> itemList = (List<Map<String, Object>>)bizItemMap.get("bizitem");
                // Cycle items get no limit entry; this matches getCurrentDataEntityItemMap, which
                // never counts them.
                itemList.stream().filter(item -> !MapUtils.getBoolean(item, "cycle")).forEach(item -> {
                    Long bizItemId = org.apache.commons.collections.MapUtils.getLong(item, "bizitemid");
                    bizDataMaxInputTimeMap.put(bizItemId, org.apache.commons.collections.MapUtils.getInteger(item, "maxinputtime"));
                });
            }
        } else {
            // A successful lookup with an empty result is reported on every row of the bill as a
            // template that is not audited.
            String errorMsg = ResManager.loadKDString("业务数据模板不是已审核状态，请审核后再处理。",
                "BizDataEntrySaveValidator_32", SWC_HPDI_OPPLUGIN, new Object[0]);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }

        return bizDataMaxInputTimeMap;
    }
    
    /**
     * 向业务项目维度表中加入已提交的业务数据
     * @param empAndItemTable 员工与业务项目维度的业务数据表
     * @param codeTable 用于保存业务数据和对应的单据号码
     * @param filterItemList 需要校验的业务项目
     * @param calPeriod 当前薪资期间
     * @param empPosorgRelIds 需要校验的人员
     */
    private void addSubmittedDataTable(final Table<Long, Long, List<DynamicObject>> empAndItemTable,
        final Table<Long, Long, Map<String, Set<String>>> codeTable, final List<Long> filterItemList, final DynamicObject calPeriod,
        final Set<Long> empPosorgRelIds) {
        // Stored business data for the given items, pay period and relations; rows with cycle
        // items are skipped again here.
        DynamicObjectCollection bizDataColl = BizDataHelper.getBizData(filterItemList, calPeriod, empPosorgRelIds); 
        for (DynamicObject bizDataObj : bizDataColl) {
            Boolean cycle = bizDataObj.getBoolean("bizitem.cycle");
            if (cycle) {
                continue;
            }
            Long empPosorgRelId = bizDataObj.getLong("empposorgrel.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            // Appends to the cell's list or creates it, so stored records count toward the same
            // total as the bill's rows.
            List<DynamicObject> bizDataList = empAndItemTable.get(empPosorgRelId, bizItemId);
            if (bizDataList == null) {
                bizDataList = new ArrayList<>(10);
            }
            bizDataList.add(bizDataObj);
            empAndItemTable.put(empPosorgRelId, bizItemId, bizDataList);
            // Stored records are labelled by their applyno as the bill number in the message.
            this.recordRelationCodes(codeTable, empPosorgRelId, bizItemId, bizDataObj.getString("applyno"),
                bizDataObj.getString("bizdatacode"));
        }
    }

    /**
     * 向业务项目维度表中加入未提交的业务数据
     * @param empAndItemTable 员工与业务项目维度的业务数据表
     * @param codeTable 用于保存业务数据和对应的单据号码
     * @param filterItemList 需要校验的业务项目
     * @param calPeriod 当前薪资期间
     * @param empPosorgRelIds 需要校验的人员
     * @param bizDataCodes 排除本单据中的业务数据
     */
    private void addUnSubmittedDataTable(final Table<Long, Long, List<DynamicObject>> empAndItemTable,
        final Table<Long, Long, Map<String, Set<String>>> codeTable, final List<Long> filterItemList, final DynamicObject calPeriod,
        final Set<Long> empPosorgRelIds, final Set<String> bizDataCodes) {
        // The helper returns the row list under "bizDataColl" and, apart from that, bill headers
        // keyed by id under "billNoMap".
        Map<String, Object> resultMap = BizDataHelper.getUnSubmitBizData(filterItemList, calPeriod, empPosorgRelIds, bizDataCodes);
        List<DynamicObject> bizDataColl = (List<DynamicObject>)resultMap.get("bizDataColl");
        if (CollectionUtils.isEmpty(bizDataColl)) {
            return;
        }
        for (DynamicObject bizData : bizDataColl) {
            // Rows from bill entries expose item fields through the entryentity path, unlike the
            // stored records in addSubmittedDataTable.
            Boolean cycle = bizData.getBoolean("entryentity.bizitem.cycle");
            if (cycle) {
                continue;
            }
            Long empPosOrgRelId = bizData.getLong("empposorgrel.id");
            Long bizItemId = bizData.getLong("entryentity.bizitem.id");
            List<DynamicObject> bizDataList = empAndItemTable.get(empPosOrgRelId, bizItemId);
            if (null == bizDataList) {
                bizDataList = new ArrayList<>(10);
            }
            bizDataList.add(bizData);
            empAndItemTable.put(empPosOrgRelId, bizItemId, bizDataList);
            // A row is still counted when the bill map or its bill is missing; only the code
            // record for the message is skipped then.
            Map<Long, DynamicObject> billNoMap = (Map<Long, DynamicObject>)resultMap.get("billNoMap");
            if (null == billNoMap) {
                continue;
            }
            DynamicObject billDy = billNoMap.get(bizData.getLong("bizdatabillid"));
            if (null != billDy) {
                this.recordRelationCodes(codeTable, empPosOrgRelId, bizItemId, billDy.getString("billno"),
                    bizData.getString("bizdatacode"));
            }
        }
    }

    /**
     * Adds one data code and one bill number to the cell's two sets. Sets drop duplicates, so a
     * bill with several rows for one item is listed once.
     */
    private void recordRelationCodes(final Table<Long, Long, Map<String, Set<String>>> codeTable, final Long empPosorgRelId,
        final Long bizItemId, final String billNo, final String bizDataCode) {
        Map<String, Set<String>> map = codeTable.get(empPosorgRelId, bizItemId);
        if (null == map) {
            map = new HashMap<>(16);
        }
        // getOrDefault returns a new set for a fresh cell, and the put stores it, so the map
        // always holds both keys after the first call.
        Set<String> bizDataCodes = map.getOrDefault("bizDataCodes", new HashSet<>(16));
        bizDataCodes.add(bizDataCode);
        map.put("bizDataCodes", bizDataCodes);
        Set<String> billNos = map.getOrDefault("billNos", new HashSet<>(16));
        billNos.add(billNo);
        map.put("billNos", billNos);
        codeTable.put(empPosorgRelId, bizItemId, map);
    }

    /**
     * 检查业务项目是否有效
     * 
     * @param dataEntities
     */
    private void validateBizItemEffective(List<ExtendedDataEntity> dataEntities) {
        // Reports the first detail in each row whose item is not enabled ("1") or not in status
        // "C"; the break limits this to one message per row.
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), index + 1);
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : details) {
                // 已失效、未审核、禁用的业务项目
                DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
                if (bizItemObj != null
                    && (!"1".equals(bizItemObj.getString("enable"))
                        || !"C".equals(bizItemObj.getString("status")))) {
                    this.addFatalErrorMessage(extendedDataEntity, HPDIResMgrOpPlugin.getMsgOfBizItemNotValid(rowIndex, bizItemObj.getString("name")));
                    break;
                }
            }

        }

    }

    /**
     * 存在币别但业务数据项目不是金额类型
     *
     * @param dataEntities
     */
    private void checkCurrencyNotAmountItem(List<ExtendedDataEntity> dataEntities) {
        // Non-horizontal rule: a row with a currency is reported when its first detail's item has
        // a data type id other than 1020.
        String errorMsg = ResManager.loadKDString("”业务数据”第{0}行，非金额类型项目，不能填写币别。",
            "BizDataEntrySaveValidator_37", SWC_HPDI_OPPLUGIN, new Object[0]);
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObject currency = entry.getDynamicObject("currency");
            if (SWCObjectUtils.isEmpty(currency)) {
                continue;
            }
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), index + 1);
            // 业务项目
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");

            // Only the first detail is checked, since this path runs for the layout that is not
            // horizontal.
            DynamicObject detail = details.get(0);
            DynamicObject bizItem = detail.getDynamicObject("bizitem");
            // A row with a currency but no item is skipped here; the required-field check reports
            // the missing item.
            if (SWCObjectUtils.isEmpty(bizItem)) {
                continue;
            }
            // 业务项目类型
            long dataTypeId = bizItem.getLong("datatype.id");
            if (1020L != dataTypeId) {
                this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(errorMsg, rowIndex));
            }
        }
    }

    /**
     * 校验业务数据维度是否有效
     * 
     * @param queryMap
     * @param dataEntities
     */
    private void validateBizDataDim(final Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        // The match rule comes from the item group's object rule; "1" ends the check, so no
        // dimension message is raised for such groups.
        DynamicObject bizDataObjRule = BizDataBillEntryHelper.getBizDataObjRuleByItemGroup((DynamicObject)queryMap.get("bizitemgroup"));
        String matchRule = bizDataObjRule.getString("matchrule");
        if ("1".equals(matchRule)) {
            return;
        }
        // 当前单据行中的维度
        List<Long> currentDimIds = dataEntities.stream()
            .filter(extEntry -> !SWCObjectUtils.isEmpty(extEntry.getDataEntity().getDynamicObject("bizdatadim")))
            .map(extEntry -> extEntry.getDataEntity().getLong("bizdatadim.id")).collect(Collectors.toList());
        // Loads all dimensions used in this bill in one query; the merge keeps the first record if
        // an id repeats.
        List<DynamicObject> bizDataDims = BizDataHelper.getBizDataDimByIds(currentDimIds);
        Map<Long, DynamicObject> dimMap =
            bizDataDims.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (first, second) -> first));

        // Dimension ids the current user may use for this form and permission item; a null result
        // skips the permission check below.
        Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem("0NXW1VOPH+QV", "hpdi_bizdatabillent", "47150e89000000ac");
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();

            // 业务数据维度是否为空
            DynamicObject bizDataDim = entry.getDynamicObject("bizdatadim");
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), index + 1);
            // A missing dimension is reported and the row moves on, since there is nothing to look
            // up.
            if (SWCObjectUtils.isEmpty(bizDataDim)) {
                this.addFatalErrorMessage(extendedDataEntity, HPDIResMgrOpPlugin.getMsgOfBizDataDimMustInput(rowIndex));
                continue;
            }
            // 是否失效或禁用
            DynamicObject bizDataDimInDB = dimMap.get(bizDataDim.getLong("id"));
            // The row's dimension must still be in the database, in status "C" and enabled ("1");
            // otherwise it is reported and the permission check is skipped for that row.
            if (SWCObjectUtils.isEmpty(bizDataDimInDB) || !"C".equals(bizDataDimInDB.getString("status"))
                || !"1".equals(bizDataDimInDB.getString("enable"))) {
                this.addFatalErrorMessage(extendedDataEntity, HPDIResMgrOpPlugin.getMsgOfBizDataDimInValid(rowIndex, bizDataDim.getString("name")));
                continue;
            }
            // 是否具备权限
            if (null != bizDataDimIds && !bizDataDimIds.contains(bizDataDim.getLong("id"))) {
                this.addFatalErrorMessage(extendedDataEntity, HPDIResMgrOpPlugin.getMsgOfBizDataDimNoPerm(rowIndex, bizDataDim.getString("name")));
            }
        }
    }

    /**
     * 校验业务项目权限
     * 
     * @param queryMap
     * @param dataEntities
     */
    private void validateBizItemPerm(final Map<String, Object> queryMap, final List<ExtendedDataEntity> dataEntities) {
        // Guard for an empty list so no permission lookup is made without rows.
        if (CollectionUtils.isEmpty(dataEntities)) {
            return;
        }
        // The org is read from the query map and cast to Long, so the header map must hold it as a
        // Long.
        Long orgId = (Long)queryMap.get("org");
        List<DynamicObject> bizDataBillEntries =
            dataEntities.stream().map(entity -> entity.getDataEntity()).collect(Collectors.toList());
        Map<Long, DynamicObject> bizItemObjFromItemGroupMap =
            BizDataHelper.getBizItemFormBizItemGroup(queryMap, bizDataBillEntries);
        // Permission is checked once for every item in the item group's map, not for each row
        // separately.
        Set<Long> hasPermBizItemIds = BizDataHelper.getBizItemIdsHasPerm((Long)queryMap.get("org"), bizItemObjFromItemGroupMap.keySet());
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"), index + 1);

            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            // Unlike validateBizItemEffective there is no break, so a row gets one message for
            // each item without permission.
            for (DynamicObject detail : details) {
                DynamicObject bizItemObj = detail.getDynamicObject("bizitem");

                if (bizItemObj == null) {
                    continue;
                }
                // 校验业务项目的权限
                if (!hasPermBizItemIds.contains(bizItemObj.getLong("id"))) {
                    this.addFatalErrorMessage(extendedDataEntity,
                        HPDIResMgrOpPlugin.getMsgOfBizItemNoPerm(rowIndex, bizItemObj.getString("name")));
                }
            }
        }

    }
}
