/*
 * Static helpers behind the business-data bill: they turn submitted bill entry rows into business
 * data and matrix records, push pending business data to payroll in batches, and apply the payroll
 * and rejection results that come back. submissionDo drives a submit: it loads the entry rows,
 * marks failures and has the rest packaged. It then saves business data, matrix records, the bill,
 * the entries and an error log, in that order. The scheduled path runs intervalTransSalary, which
 * splits pending rows with splitBizData and hands each batch to one of the shared transfer
 * services inside its own transaction. The remaining methods supply queries for periods, related
 * data, entry limits, counts, permission filters and small date and countdown utilities; the only
 * shared state is the static maps filled at class load.
 */
package kd.swc.hpdi.business.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;
import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;
import kd.swc.hpdi.business.bizdata.enums.BizDataStatusEnum;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.BizItemConflictFilter;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.business.service.ITransSalaryService;
import kd.swc.hpdi.business.service.UpdateTransSalaryService;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

public class BizDataHelper {

    /**
     * Both LOGGER and logger are built from this class, so either one writes to the same log; the
     * methods use them interchangeably.
     */
    private static final Log LOGGER = LogFactory.getLog(BizDataHelper.class);


    private static final String KEY_CALPERIOD_TYPE = "calperiodtype";
    private static final String IMPORTSTARTPLUGIN_0 = ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。 请检查数据模板：1、数据模板与单据实体是否匹配；2、数据模板是否在第一个工作表。", "ImportStartPlugin_0", "bos-import", new Object[0]);
    // 关系map
    protected static final Map<String,String> RELATION_MAP = new HashMap<>();

    static {
        // Each submit error code is tied to the counter field it increments on the error log;
        // recordErrorCaseSubmission looks codes up here and skips any code with no entry, so a new
        // error code needs a line here before it is counted.
        RELATION_MAP.put(PresentErrorEnum.OUT_INPUT_TIME.getCode(), "overinputnum");
        RELATION_MAP.put(PresentErrorEnum.NOT_IN_PERIOD.getCode(), "notintimewindownum");
        RELATION_MAP.put(PresentErrorEnum.NOT_PASS.getCode(), "notpassauditnum");
        RELATION_MAP.put(PresentErrorEnum.NOT_MATCH_SALARY.getCode(), "notmatchfilenum");
        RELATION_MAP.put(PresentErrorEnum.MATCH_MORE_SALARY.getCode(), "matchmorefilenum");
        RELATION_MAP.put(PresentErrorEnum.OTHER.getCode(), "othernum");
    }

    private static Log logger = LogFactory.getLog(BizDataHelper.class);

    /**
     * One shared instance per transfer service, keyed by class name and filled once at class load;
     * getTransSalaryService hands out these same objects to every caller, so any state held in a
     * service is seen by all of them.
     */
    private static final Map<String,ITransSalaryService> INSTANCE_MAP = new HashMap<>();
    static {
        INSTANCE_MAP.put(AddTransSalaryService.class.getName(),new AddTransSalaryService());
        INSTANCE_MAP.put(UpdateTransSalaryService.class.getName(),new UpdateTransSalaryService());
    }

    // 单据体选择字段
    private static final String SELECTBILLENTPROPERTIES = "empposorgrel,salaryfile.id,payrollgrp.id,empposorgrel.adminorg.id,bizdate,relationdata,currency,calfrequency," +
            "effectivedateent,expirydateent,updateexpirydate,updateddesc,remark,dataapprovestatus,approvedesc,bizdatastatus,errormsg,submiterror,bizdatacode," +
            "originalbizdatacode,bizdatabillid,entryentity.id,entryentity.bizitem,entryentity.value,entryentity.effectivedate,entryentity.expirydate";
    /**
     * Prefix used by getSelectBillEntProperties; it ends in a comma and space so the joined field
     * list follows directly, and it makes these two paths part of the select list whatever the
     * metadata lists contain.
     */
    private static final String SELECT_BILLENT_PROPS_FIX = "empposorgrel.adminorg.id, entryentity.id, ";
    /**
     * Form id checked in getUnSubmittedDataMap: when the current form was opened with this id, the
     * page-cache deletions and the changed-row cache are not consulted.
     */
    private static final String HPDI_BIZDATABILL_NEWENTRY = "hpdi_bizdatabillnewentry";
    /**
     * Page-cache key holding a comma-separated list of entry ids deleted on the open bill;
     * getUnSubmittedDataMap parses each element with Long.valueOf, so each one must be a plain
     * number.
     */
    private static final String KEY_DELETEENTRYIDS = "deleteentryids";

    /**
     * Builds the select list for the bill entry entity from its metadata: every header field name,
     * then every field of the detail entry prefixed with entryentity., all joined by commas after
     * the fixed prefix. For header fields a and b and detail field c the result is
     * "empposorgrel.adminorg.id, entryentity.id, a,b,entryentity.c". The list is rebuilt from the
     * metadata cache on each call, so new fields appear without code changes.
     */
    public static String getSelectBillEntProperties() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hpdi_bizdatabillent");
        List<String> allFields = SWCHisBaseDataHelper.getFields(mainEntityType);
        List<String> entryentityFields = SWCHisBaseDataHelper.getEntityFields(mainEntityType, "entryentity");
        for (String field : entryentityFields) {
            allFields.add(String.format(Locale.ROOT, "entryentity.%s",field));
        }
        String allSelectProps = SELECT_BILLENT_PROPS_FIX + String.join(",", allFields);
        return allSelectProps;
    }

    /**
     * @Description 放弃
     * @Param [view]
     * @return void
     */
    public static void abandonBeforeDo(IFormView view){
        // Only opens the confirm box; the abandon itself happens when the form's close callback
        // for "abandon_confirm" reaches abandonCheckClose, so the form plugin must route that
        // callback id there.
        view.showConfirm(ResManager.loadKDString("数据废弃后无法恢复，确认继续？","BizDataHelper_0","swc-hpdi-business", new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("abandon_confirm"));
    }

    /**
     * @Description 放弃确认框关闭后执行废弃
     * @Param [view, messageBoxClosedEvent]
     * @return void
     */
    public static void abandonCheckClose(final IFormView view, final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes leaves the data untouched; Yes triggers the doabandon
        // operation with default options, and afterDoAbandon reports its outcome.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            final OperateOption op = OperateOption.create();
            view.invokeOperation("doabandon", op);
        }
    }

    /**
     * @Description 废弃afterDoOperation
     * @Param [view, args]
     * @return void
     */
    public static void afterDoAbandon(final IFormView view, final AfterDoOperationEventArgs args){
        // The success toast appears only when the operation produced no error or validation
        // entries; nothing is shown here when there are any.
        List<IOperateInfo> allErrorList = args.getOperationResult().getAllErrorOrValidateInfo();
        if (CollectionUtils.isEmpty(allErrorList)) {
            view.showSuccessNotification(ResManager.loadKDString("废弃成功。","BizDataHelper_1","swc-hpdi-business", new Object[0]));
        }
    }

    /**
     * @Description 获取规则配置map
     * @Param []
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    public static Map<String, String> getRuleConfMap() {
        // A new map is built on each call, so callers may change it freely; keys are source field
        // paths and values the bill-side field names they map to, e.g. person.number maps to
        // personnumber.
        Map<String, String> ruleConfMap = new HashMap<>(16);
        ruleConfMap.put("person.number", "personnumber");
        ruleConfMap.put("person.name", "personname");
        ruleConfMap.put("adminorg.number", "adminorgname");
        ruleConfMap.put("job.number", "jobname");
        ruleConfMap.put("isprimary", "isprimary");
        ruleConfMap.put("postype.number", "postypename");
        ruleConfMap.put("startdate", "startdate");
        ruleConfMap.put("enddate", "enddate");
        ruleConfMap.put("company.number", "companyname");
        ruleConfMap.put("position.number", "positionname");
        ruleConfMap.put("bizdate", "bizdate");
        ruleConfMap.put("apositiontype", "apositiontype");
        return ruleConfMap;
    }

    //#### ================ 提交操作代码 ===================####

    /**
     * @Description 通过单据体表格标识获取Grid选中行下标
     * @Param [view, entryName]
     * @return int[]
     */
    public static int[] getEntryIndexArrByEntryName(IFormView view, String entryName) {
        // Casts the control looked up by key to an entry grid; the key must name a grid control,
        // and the returned indexes are that grid's selected rows.
        EntryGrid entryGrid = view.getControl(entryName);
        return entryGrid.getSelectRows();
    }


    //#### ================ 定时发薪代码 ===================####

    /**
     * @Description 定时发薪
     * @Param []
     * @return void
     */
    public static void intervalTransSalary() {
        // Picks up business data in status 2 created at or before
        // SWCDateTimeUtils.getBeforeDay(now), loads the fields the transfer services read, splits
        // them into batches and transfers each batch in its own new transaction, so a failed batch
        // does not undo batches already committed.
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        // 按状态和创建时间（早于前一天）过滤业务数据
        QFilter bizDataFilter = new QFilter("bizdatastatus", "=", "2");
        bizDataFilter.and(new QFilter("createtime", "<=", SWCDateTimeUtils.getBeforeDay(new Date())));
        // The select list must include billtype and bizdatarecord, which the batching and the
        // service choice read.
        DynamicObject[] bizDataArr = bizDataHelper.query("id, bizdatastatus, batchnum, empposorgrel, salaryfile, payrollgrp, bizitemgroup, bizitemgroup.calperiodtype.id, bizitem, currency, effectivedate, expirydate, bizdatacode, description, value, transsalaryerror, submitdate, errormsg, billtype, bizdatarecord, depemp", new QFilter[]{bizDataFilter});
        // 检查是否存在满足条件的业务数据
        if (null != bizDataArr && bizDataArr.length > 0) {
            // 将满足条件的业务数据进行分批处理，每批次<=500条
            List<List<DynamicObject>> bizDatasSplit = splitBizData(Arrays.asList(bizDataArr));
            // Batches run one after another; transSalaryOneBatch catches its own failures, so a
            // failing batch is logged and the loop moves on to the next.
            for (List<DynamicObject> bizDatas : bizDatasSplit) {
                transSalaryOneBatch(bizDatas);
            }
        }
    }

    /**
     * @Description 将满足条件的业务数据进行分批处理，若有拓展性矩阵的业务数据存在，则尽量将其放在同一批里处理；每批次<=500条，
     *  若是业务数据分布有特殊，存在一批不足500但无法再加入有拓展性矩阵的业务数据的情况，务必要先将其单独划分一批
     * @Param [bizDataList]
     * @return java.util.List<java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    public static List<List<DynamicObject>> splitBizData(List<DynamicObject> bizDataList) {
        // Groups rows first, then cuts batches: rows with no matrix record (bizdatarecord.id null
        // or 0) are cut into blocks of at most 500, and the rows of one matrix record are never
        // split across batches. For 1200 plain rows the blocks are 500, 500 and 200, followed by
        // the matrix batches.
        List<List<DynamicObject>> bizDatasSplit = new ArrayList<>(10);
        // 用于存放符合条件的普通业务数据
        List<DynamicObject> normalBizDataList = new ArrayList<>(10);
        // 用于存放符合条件的拓展性矩阵中的业务数据，key为拓展性矩阵主表id，value是当前拓展性矩阵下所有符合条件的业务数据
        Map<Long, List<DynamicObject>> bizDataMap = new HashMap<>(10);
        // 第一步：将满足条件的业务数据拆封并分类
        for (DynamicObject bizData : bizDataList) {
            Long recordId = bizData.getLong("bizdatarecord.id");
            // An id of 0 is what packageBizData stores for bills that are not in the horizontal
            // layout, so those rows are treated as plain rows.
            if (recordId == null || recordId == 0L) {
                normalBizDataList.add(bizData);
            } else {
                List<DynamicObject> bizDatasTmp = bizDataMap.get(recordId);
                if (bizDatasTmp == null) {
                    bizDatasTmp = new ArrayList<>(10);
                    bizDataMap.put(recordId, bizDatasTmp);
                }
                bizDatasTmp.add(bizData);
            }
        }

        // 第二步：将普通的数据按照500条进行划分
        List<List<DynamicObject>> normalBizDatasSplit = Lists.partition(normalBizDataList, 500);
        bizDatasSplit.addAll(normalBizDatasSplit);

        // 第三步：将拓展性矩阵的业务数据根据原则Partition即可
        List<DynamicObject> tmpBizDataList = new ArrayList<>(10);
        int recordIdTotalNum = bizDataMap.size();
        int recordIdCurrNum = 0;
        for (List<DynamicObject> bizDatas : bizDataMap.values()) {
            recordIdCurrNum++;
            // Greedy packing of whole record groups: the open batch is closed before a group that
            // would push it past 500, unless the batch is still empty. With groups of 300, 250 and
            // 100 in map order, 300 stays alone because 300+250 exceeds 500, then 250 and 100
            // share a batch of 350. A single group larger than 500 goes into an empty batch and
            // forms one batch above 500. Group order follows the HashMap, so batch contents can
            // differ between runs.
            if (tmpBizDataList.size() != 0 && (tmpBizDataList.size() + bizDatas.size() > 500)) {
                bizDatasSplit.add(tmpBizDataList);
                tmpBizDataList = new ArrayList<>(10);
            }
            tmpBizDataList.addAll(bizDatas);

            // The last group flushes the open batch; when there are no matrix groups the loop
            // never runs and no empty batch is added.
            if (recordIdCurrNum == recordIdTotalNum) {
                bizDatasSplit.add(tmpBizDataList);
            }
        }
        return bizDatasSplit;
    }

    private static void transSalaryOneBatch(List<DynamicObject> bizDatas) {
        // Runs one batch in a new transaction: update-type rows (billtype 2) go through the update
        // service first, then add-type rows (billtype 1) through the add service, both with the
        // automatic-transfer step code. Rows with any other billtype are grouped but not
        // transferred. Any exception rolls back both parts together, is logged and is not
        // rethrown; a null billtype also ends up here, because groupingBy rejects null keys.
        TXHandle txHandle = TX.requiresNew();
        try {
            Map<String, List<DynamicObject>> collect = bizDatas.stream().collect(Collectors.groupingBy(bizData -> bizData.getString("billtype")));
            ITransSalaryService transSalaryService;
            if (!CollectionUtils.isEmpty(collect.get("2"))) {
                transSalaryService = BizDataHelper.getTransSalaryService(UpdateTransSalaryService.class);
                transSalaryService.transSalary(collect.get("2"), OperateStep.AUTO_TRANS_SALARY.getCode());
            }
            if (!CollectionUtils.isEmpty(collect.get("1"))) {
                transSalaryService =  BizDataHelper.getTransSalaryService(AddTransSalaryService.class);
                transSalaryService.transSalary(collect.get("1"), OperateStep.AUTO_TRANS_SALARY.getCode());
            }
            // Committing only after both service calls means the update and add halves of a batch
            // succeed or fail as one.
            txHandle.commit();
        } catch (Exception exception) {
            txHandle.markRollback();
            LOGGER.error(exception);
        } finally {
            txHandle.close();
        }
    }

    public static ITransSalaryService getTransSalaryService(Class<? extends ITransSalaryService> clz) {
        // Returns the shared instance registered under the class name; any class other than the
        // two registered at load yields null.
        logger.info(MessageFormat.format("BizDataHelper.getTransSalaryService ClassName is {0}", clz.getName()));
        ITransSalaryService service = INSTANCE_MAP.get(clz.getName());
        return service;
    }

    /**
     * @Description 构建业务数据并保存操作
     * @Param [bizDataBill]
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> submissionDo(DynamicObject bizDataBill) {
        // Submits one bill. Entries that already carry an error message, or are marked not passed
        // by approval (dataapprovestatus 1), count as failures and get bizdatastatus 2; the rest
        // are packaged into business data and matrix records and saved. The bill's datastatus and
        // failure count are then set and saved, the entries are saved with their updated statuses,
        // and an error log is written if any entry has an error message. Returns the business data
        // built.
        Long bizDataBillId = bizDataBill.getLong("id");
        LOGGER.info("BizDataHelper.submissionDo..main.begin..bizDataBillId={}",bizDataBillId);
        // step1:获取分录数据
        // 查询业务数据单据单据体
        SWCDataServiceHelper entryHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        QFilter eFilter = new QFilter("bizdatabillid", "=", bizDataBill.getLong("id"));
        DynamicObject[] entryEntityArr = entryHelper.query(getSelectBillEntProperties(), eFilter.toArray());
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...entry.length={}", bizDataBillId, entryEntityArr.length);
        DynamicObjectCollection entryEntitys = new DynamicObjectCollection();
        entryEntitys.addAll(Arrays.asList(entryEntityArr));
        // failCount feeds the bill status in step 5: zero failures gives all-present, failures
        // equal to the entry total give all-failed, and anything between gives partial. With 10
        // entries and 3 failures the bill is partial with bizdatafailcount 3; with no entries at
        // all both counts are 0 and the bill is marked all-present.
        int failCount = 0;
        // step2:数据校验，记录不符合的数据
        List<DynamicObject> waitEntitys = new ArrayList<>(10);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entry = entryEntitys.get(i);
            boolean errorMsgEmpty = SWCStringUtils.isEmpty(entry.getString("errormsg"));
            // Not-passed entries get their approval description copied into errormsg and the
            // not-pass code into submiterror before the failure test, so the error log, when it is
            // written, counts them under notpassauditnum.
            boolean dataApproveStatusNotPass = "1".equals(entry.getString("dataapprovestatus"));
            if (dataApproveStatusNotPass) {
                entry.set("errormsg", entry.get("approvedesc"));
                entry.set("submiterror", PresentErrorEnum.NOT_PASS.getCode());
            }
            // errorMsgEmpty was read before the not-pass branch overwrote errormsg, so this test
            // combines the original message with the approval flag.
            if (!errorMsgEmpty || dataApproveStatusNotPass) {
                //存在提交异常 记载提交失败业务数据
                entry.set("bizdatastatus", "2");
                failCount++;
            } else {
                waitEntitys.add(entry);
            }
        }
        // step3:转换数据
        List<DynamicObject> bizDatas = new ArrayList<>();
        DynamicObjectCollection bizDataRecords = new DynamicObjectCollection();
        // Packaging is delegated to BizDataSubmitMultiService rather than to this class's
        // packageBizData; the returned map carries the business data under "bizDatas" and the
        // matrix records under "bizDataRecords", and both are read by cast.
        Map<String,Object> bizDataMap = BizDataSubmitMultiService.getInstance().packageBizData(waitEntitys, bizDataBill);
        bizDatas.addAll((Collection<? extends DynamicObject>) bizDataMap.get("bizDatas"));
        bizDataRecords.addAll((Collection<? extends DynamicObject>) bizDataMap.get("bizDataRecords"));
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...result.length={}", bizDataBillId, bizDatas.size());
        // step4:保存重要数据
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(bizDatas);
        // Save order is business data, then matrix records (only when any were built), then the
        // bill, the entries and finally the error log.
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.save(dynamicObjects);
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...result.save={}", bizDataBillId, bizDatas.size());
        // 保存拓展性矩阵
        if (bizDataRecords.size() >= 1) {
            HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.save(bizDataRecords);
            LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...result.saveRecord={}", bizDataBillId, bizDataRecords.size());
        }
        int totalCount = entryEntitys.size();
        // step5: 设置状态
        if (failCount == 0) {
            bizDataBill.set("datastatus",BizDataStatusEnum.ALL_PRESENT.getCode());
        } else {
            if(totalCount == failCount){
                bizDataBill.set("datastatus",BizDataStatusEnum.ALL_FAILED_PRESENT.getCode());
            }else if(totalCount > failCount){
                bizDataBill.set("datastatus",BizDataStatusEnum.PART_PRESENT.getCode());
            }
        }
        bizDataBill.set("bizdatafailcount",failCount);
        HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.saveOne(bizDataBill);
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...bizDataBill.save", bizDataBillId);
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.save(entryEntitys);
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...entryEntitys.save={}", bizDataBillId, entryEntitys.size());
        // step6:保存错误日志
        recordErrorCaseSubmission(bizDataBill,entryEntitys);
        LOGGER.info("BizDataHelper.submissionDo...bizDataBillId={}...entryEntitys.recordErrorCaseSubmission={}", bizDataBillId, entryEntitys.size());
        LOGGER.info("BizDataHelper.submissionDo..main.end..bizDataBillId={}",bizDataBillId);
        return bizDatas;
    }


    /**
     * Turns bill entries into business data rows, one per detail row, copying the entry's fields
     * first (except bizitem, value, effectivedate and expirydate, which come from the detail) and
     * then the detail's fields over them. Ids are drawn in bulk up front: one matrix record id per
     * entry and one business data id per detail. For 3 entries with 2, 0 and 4 details, 3 record
     * ids and 6 data ids are drawn; the middle entry builds nothing and its record id goes unused.
     * Entries themselves are set to status 1 and pending-push.
     */
    public static Map<String,Object> packageBizData(List<DynamicObject> waitSubEntitys,DynamicObject bizDataBill){
        Map<String,Object> bizDataMap = new HashMap<>(16);

        List<DynamicObject> bizDatas = new ArrayList<>();
        DynamicObjectCollection bizDataRecords = new DynamicObjectCollection();
        bizDataMap.put("bizDatas",bizDatas);
        bizDataMap.put("bizDataRecords",bizDataRecords);

        // step1:提前生成对象标识
        long[] recordIds = DB.genLongIds("hpdi_bizdatarecord", waitSubEntitys.size());

        // Summing the sizes of each entry's detail collection gives the exact id count, so the
        // iterator below runs out just as the last detail is built.
        int size = waitSubEntitys.stream().collect(Collectors.summingInt(entry -> entry.getDynamicObjectCollection("entryentity").size()));
        long[] ids = DB.genLongIds("hpdi_bizdata", size);
        List<Long> detailIds = Arrays.stream(ids).boxed().collect(Collectors.toList());
        Iterator<Long> iterator = detailIds.iterator();
        Set<String> ingoreFields = BizDataHelper.getBillEntDetailSet();
        //step2:组织数据
        boolean isHorizontal = "2".equals(bizDataBill.getDynamicObject("bizitemgroup").getString("modeltype"));
        for (int i = 0; i < waitSubEntitys.size(); i++) {
            DynamicObject entry = waitSubEntitys.get(i);
            entry.set("bizdatastatus", "1");
            // 设置待推送状态
            entry.set("enttranssalarystatus", kd.swc.hsbp.common.enums.BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode());
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            // ===== 拓展性矩阵单据字段 ======
            DynamicObject bizDataRecord = null;
            for (int j = 0; j < details.size(); j++) {
                DynamicObject detail = details.get(j);
                DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.generateEmptyDynamicObject();
                BizDataHelper.transferDynamicObject(entry, bizData, ingoreFields, null);
                // 如果不是金额就币别值为空
                if (!"1020_S".equals(detail.getDynamicObject("bizitem").getString("datatype.number"))) {
                    bizData.set("currency", null);
                }
                BizDataHelper.transferDynamicObject(detail, bizData, null, null);
                bizData.set("submitdate", new Date());
                bizData.set("submission", "1");
                bizData.set("bizitemgroup", bizDataBill.getDynamicObject("bizitemgroup"));
                bizData.set("applyno", bizDataBill.getString("billno"));
                bizData.set("adminorg", entry.getLong("empposorgrel.adminorg.id"));
                bizData.set("depemp", entry.getLong("empposorgrel.depemp.id"));
                bizData.set("billtype", bizDataBill.getString("billtype"));
                // 如果是更新类型，则存入更新截至日期
                if ("2".equals(bizDataBill.getString("billtype"))) {
                    bizData.set("expirydate", entry.getDate("updateexpirydate"));
                }
                bizData.set("bizdatastatus", "1");
                // 初始化状态
                bizData.set("relationrecord", "B");
                bizData.set("description", entry.getString("remark"));
                // The hasNext guard keeps a short id list from throwing; with the exact count
                // drawn above every row gets an id.
                if (iterator.hasNext()) {
                    bizData.set("id", iterator.next());
                }
                bizData.set("calfrequency", entry.getLong("calfrequency.id"));
                bizData.set("calperiod", bizDataBill.getLong("calperiod.id"));
                bizData.set("salaryfile", entry.getLong("salaryfile.id"));
                bizData.set("payrollgrp", entry.getLong("payrollgrp.id"));
                // ===== 拓展性矩阵 ===========
                if (isHorizontal && 0 == j) {
                    bizDataRecord = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.generateEmptyDynamicObject();
                    BizDataHelper.transferDynamicObject(bizData, bizDataRecord, null, null);
                    bizDataRecord.set("id", Long.valueOf(recordIds[i]));
                    bizDataRecord.set("currency", entry.getLong("currency.id"));
                    bizDataRecords.add(bizDataRecord);
                }
                // Every detail of a horizontal entry points at the same record object; other
                // layouts store 0, the value splitBizData treats as having no record.
                if (isHorizontal) {
                    bizData.set("bizdatarecord", bizDataRecord);
                } else {
                    // 非拓展性矩阵存入默认值为0
                    bizData.set("bizdatarecord", Long.valueOf(0));
                }
                bizDatas.add(bizData);
            }
        }
        return bizDataMap;
    }

    /**
     * @Description 提交错误操作保存异常日志
     * @Param [bizDataBill, entryEntitys]
     * @return void
     */
    public static void recordErrorCaseSubmission(DynamicObject bizDataBill, DynamicObjectCollection entryEntitys) {
        // Failures here are entries whose errormsg is not empty, counted from the entries passed
        // in rather than taken from submissionDo. One log row is written per call, with operatenum
        // equal to all entries; per-reason counters are bumped by submiterror through
        // RELATION_MAP, and codes not in the map are skipped. With 10 entries, 3 error messages, 2
        // not-pass codes and 1 unmapped code, operatenum is 10, notpassauditnum 2 and totalnum 2.
        int failCount = (int) (entryEntitys.size() - entryEntitys.stream().filter(obj -> SWCStringUtils.isEmpty(obj.getString("errormsg"))).count());
        // 异常数量大于0才记录
        if (failCount > 0) {
            // 初始化异常日志信息
            DynamicObject errorObject = HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.generateEmptyDynamicObject();
            errorObject.set("billno", bizDataBill.getString("billno"));
            errorObject.set("operatestage", OperateStep.SUBMIT.getCode());
            errorObject.set("bizitemgroup", bizDataBill.getDynamicObject("bizitemgroup"));
            // The creator is set only when a request context is present; without one the field
            // keeps the value the generated object started with.
            RequestContext requestContext = RequestContext.get();
            if (requestContext != null) {
                errorObject.set("creator", RequestContext.get().getCurrUserId());
            }
            errorObject.set("operatetime", new Date());
            errorObject.set("operatenum", entryEntitys.size());
            errorObject.set("adminorg", bizDataBill.getDynamicObject("adminorg"));
            entryEntitys.stream().filter(obj -> !SWCStringUtils.isEmpty(obj.getString("submiterror"))).forEach(obj -> {
                String errorFiled = RELATION_MAP.get(obj.getString("submiterror"));
                if(errorFiled != null){
                    // getInt reads the counter's current value, starting from what
                    // generateEmptyDynamicObject left there, so repeated codes add one per entry.
                    errorObject.set(errorFiled, errorObject.getInt(errorFiled) + 1);
                }
            });
            setErrorTotal(errorObject);
            HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.saveOne(errorObject);
        }
    }

    /**
     * @Description 设置总数
     * @Param [errorObject]
     * @return void
     */
    public static void setErrorTotal(DynamicObject errorObject){
        // totalnum is the sum of the six reason counters only, so it can be lower than operatenum,
        // and lower than the number of failed entries when some failures have no mapped reason.
        int overInputNum = errorObject.getInt("overinputnum");
        int notInTimeWindowNum = errorObject.getInt("notintimewindownum");
        int notPassAuditNum = errorObject.getInt("notpassauditnum");
        int notMatchFileNum = errorObject.getInt("notmatchfilenum");
        int matchMoreFileNum = errorObject.getInt("matchmorefilenum");
        int otherNum = errorObject.getInt("othernum");
        errorObject.set("totalnum",overInputNum+notInTimeWindowNum + notPassAuditNum+notMatchFileNum+matchMoreFileNum+otherNum);
    }

    /**
     * @Description 对象copy
     * @Param [from, to, ignoreField, mappingField]
     * @return void
     */
    public static void transferDynamicObject(DynamicObject from, DynamicObject to, Set<String> ignoreField,
                                             Map<String, String> mappingField) {
        // Copies values by property name into the target's main entity. The property list comes
        // from the target type's entity whose name equals the target type name, so fields of its
        // sub-entries are not visited. The target's type must be a MainEntityType for the cast to
        // hold. Ignored names are skipped, and mapping entries redirect a target field to a
        // differently named source field.
        DynamicObjectType fromMainEntityType = (DynamicObjectType) from.getDataEntityType();
        String toEntity = to.getDataEntityType().getName();
        MainEntityType toMainEntityType = (MainEntityType) to.getDataEntityType();
        // The full entity-to-fields map is rebuilt on every call; packageBizData calls this once
        // per detail row and once per record.
        Map<String, List<IDataEntityProperty>> fieldMaps = getEntityPropertiesMap(toMainEntityType);
        for (IDataEntityProperty property : fieldMaps.get(toEntity)) {
            String fieldName = property.getName();
            // 忽略属性
            if (ignoreField != null && ignoreField.contains(fieldName)) {
                continue;
            }
            setFieldValue(from, to, fromMainEntityType, property, fieldName, mappingField);
        }
    }

    /**
     * A mapped source field is copied as-is, without checking that the source has it or that it is
     * multi-basedata. Otherwise the same name is used and skipped when the source type lacks it,
     * so copying between different entities only moves shared names. Multi-select base data goes
     * through the helper instead of a plain set.
     */
    private static void setFieldValue(DynamicObject from, DynamicObject to, DynamicObjectType fromMainEntityType, IDataEntityProperty property, String fieldName, Map<String, String> mappingField) {
        String fromField = null;
        if (mappingField != null) {
            fromField = mappingField.get(fieldName);
        }
        if (fromField != null) {
            to.set(fieldName, from.get(fromField));
            return;
        }
        fromField = fieldName;
        // 防止出现模型中不存在的字段
        if (!fromMainEntityType.getProperties().containsKey(fromField)) {
            return;
        }
        if (property instanceof MulBasedataProp) {
            // 多选基础资料特殊处理
            SWCHisBaseDataHelper.copyMulBaseDataField(from, to, fieldName);
        } else {
            // 默认赋值
            to.set(fieldName, from.get(fieldName));
        }
    }

    /**
     * @Description 获取所有实体字段
     * @Param [mainEntityType]
     * @return java.util.Map<java.lang.String, java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty>>
     */
    public static Map<String, List<IDataEntityProperty>> getEntityPropertiesMap(MainEntityType mainEntityType) {
        // Key is each entity's name from getAllEntities (the main entity and its entries); value
        // is the list of that entity's fields in the order getFields returns them.
        Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();
        Map<String, List<IDataEntityProperty>> entityFieldsMap = new HashMap<>(entityTypeMap.size());
        for (Map.Entry<String, EntityType> entry : entityTypeMap.entrySet()) {
            String entity = entry.getKey();
            EntityType entityType = entry.getValue();
            Map<String, IDataEntityProperty> fieldsMap = entityType.getFields();
            List<IDataEntityProperty> fields = new ArrayList<>(fieldsMap.size());
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fieldsMap.entrySet()) {
                IDataEntityProperty entityProperty = fieldEntry.getValue();
                fields.add(entityProperty);
            }
            entityFieldsMap.put(entity, fields);
        }
        return entityFieldsMap;
    }

    /**
     * @Description 初始化recordMap
     * @Param [billNo, recordMap, keyField]
     * @return void
     */
    public static void initRecordMap(String billNo, Map<String, DynamicObject> recordMap,String keyField) {
        // Keeps one error-log object per bill number in recordMap and bumps the given counter: the
        // first call for a bill creates the object with billno and the counter at 1, and later
        // calls add 1. Null or empty bill numbers are ignored. Only the map changes; saving the
        // objects is up to the caller. Three failures for one bill under othernum end as one
        // object with othernum 3.
        if (billNo != null && !"".equals(billNo)) {
            if (recordMap.get(billNo) != null) {
                DynamicObject errorObject = recordMap.get(billNo);
                errorObject.set(keyField, errorObject.getInt(keyField) + 1);
            } else {
                DynamicObject errorObject = HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.generateEmptyDynamicObject();
                errorObject.set("billno", billNo);
                errorObject.set(keyField, 1);
                recordMap.put(billNo, errorObject);
            }
        }
    }

    /**
     * @Description 获取核算截止日期
     * @Param [params]
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> getCod(List<Map<String, Object>> params) {
        // Forwards the parameter list to the remote hsas service's queryPayNodeTimes and returns
        // its reply cast to a map, logging both as JSON; no checking or conversion happens here.
        logger.info(JSON.toJSON(params) + "");
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas","IHSASService","queryPayNodeTimes",new Object[]{params});
        logger.info(JSON.toJSON(result) + "");
        return result;
    }

    /**
     * @Description 更新业务数据
     * @Param [param, recordMap]
     * @return void
     */
    public static void updateBizData(Map<String, Object> param, Map<String, DynamicObject> recordMap) {
        // Applies a payroll reply to business data. The reply's "result" list is indexed by
        // bizDataCode (the first entry wins for duplicates), matching rows are loaded by code, and
        // each gets batchnum set to its bill number and calperiod taken from the reply. When the
        // top-level success is true, item status 1 sets status 3 with the transfer date and a
        // blank message, and any other status sets 4 with the item's errorReason. When success is
        // false or missing, every matched row gets 4 with the top-level message. Each failure adds
        // one to othernum for its bill in recordMap.
        logger.info("updateBizData param:{}",JSON.toJSONString(param));
        List<Map<String, Object>> paramList = (List)param.get("result");
        Map<String,Map<String,Object>> bizDataCodeMap = paramList.stream().collect(Collectors.toMap(map -> (String)map.get("bizDataCode"), Function.identity(), (key1, key2) -> key1));
        Set<String> bizDataCodeSet = bizDataCodeMap.keySet();
        logger.info("bizDataCodeMap:{}",JSON.toJSONString(bizDataCodeMap));
        // 查询业务数据
        SWCDataServiceHelper bizDataHelper =  HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        QFilter bizDataFilter = new QFilter("bizdatacode", "in", bizDataCodeSet);
        DynamicObject[] bizDataArr = bizDataHelper.query("id, calperiod, bizdatastatus, errormsg, transsalaryerror, bizdatacode, calsalarydate, batchnum, applyno", new QFilter[]{bizDataFilter});
        // 发薪成功更新业务数据状态发薪成功、获取核算期,发薪环节失败更新业务数据状态、记录错误原因
        Boolean success = (Boolean)param.get("success");
        String errorMsg = (String)param.get("message");
        for (DynamicObject bizDataDy : bizDataArr) {
            String billNo = bizDataDy.getString("applyno");
            bizDataDy.set("batchnum", billNo);
            Map<String, Object> bizDataMap = bizDataCodeMap.get(bizDataDy.getString("bizdatacode"));
            logger.info("bizDataMap:{}",JSON.toJSONString(bizDataMap));
            // Rows whose code has no reply entry keep their status and only get the batchnum
            // change, which the update at the end still writes.
            if(!CollectionUtils.isEmpty(bizDataMap)) {
                bizDataDy.set("calperiod", bizDataMap.get("calPeriodId"));
                if (Boolean.TRUE.equals(success)) {
                    String status = String.valueOf(bizDataMap.get("status"));
                    if("1".equals(status)){
                        // 发薪成功
                        bizDataDy.set("bizdatastatus", "3");
                        bizDataDy.set("calsalarydate", new Date());
                        bizDataDy.set("errormsg", " ");
                    } else {
                        // 发薪环节失败
                        String errorReason = (String)bizDataMap.get("errorReason");
                        bizDataDy.set("bizdatastatus", "4");
                        bizDataDy.set("errormsg", new LocaleString(errorReason));
                        // 记录异常日志 发薪环节失败
                        if (billNo!=null) {
                            BizDataHelper.initRecordMap(billNo,recordMap,"othernum");
                        }
                    }
                } else {
                    bizDataDy.set("bizdatastatus", "4");
                    bizDataDy.set("errormsg", new LocaleString(errorMsg));
                    // 记录异常日志 发薪环节失败
                    if (billNo!=null) {
                        BizDataHelper.initRecordMap(billNo,recordMap,"othernum");
                    }
                }
            }
        }
        // All loaded rows are written back in one update call after the loop.
        bizDataHelper.update(bizDataArr);
    }

    /**
     * @Description 通过业务项组获取业务项
     * @Param [queryMap, bizDataBillEntries]
     * @return java.util.Map<java.lang.Long,kd.bos.dataentity.entity.DynamicObject>
     */
    public static Map<Long,DynamicObject> getBizItemFormBizItemGroup(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries){
        // 根据业务项组获取业务项
        Map<Long,DynamicObject> result = new HashMap<>(16);
        // Returns bizitem-group entries keyed by bizitem id, limited to items that appear in the
        // given entries' details. A missing group or a group with no items gives an empty map; a
        // failed lookup is logged and rethrown. Only the first group returned is used.
        if (queryMap == null || queryMap.isEmpty()) {
            return result;
        }
        DynamicObject bizItemGroup = (DynamicObject) queryMap.getOrDefault("bizitemgroup", null);
        if (bizItemGroup == null) {
            return result;
        }
        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add((Long)bizItemGroup.getPkValue());
        DynamicObject[] itemGroupList = null;
        try {
            itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
        } catch (Exception exception){
            LOGGER.error("BizDataHelper-getBizItemFormBizItemGroup getBizItemGroupById Exception:", exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
        if (itemGroupList == null || itemGroupList.length == 0) {
            return result;
        }
        DynamicObject queryBizItemGroup = itemGroupList[0];

        DynamicObjectCollection bizItems = queryBizItemGroup.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(bizItems)) {
            return result;
        }
        // Index of the group's items by bizitem id; the loop then keeps only the items that some
        // entry detail references, so group items not used in these entries are left out.
        Map<Long, DynamicObject> bizItemMap = convertBizItemsToMap(bizItems);
        for(int i=0; i<bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject excelBizItem : details) {
                DynamicObject currentBizItem = excelBizItem.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(currentBizItem)) {
                    continue;
                }
                Long itemId = currentBizItem.getLong("id");
                DynamicObject bizItem = bizItemMap.get(itemId);
                if (bizItem != null) {
                    result.put(itemId,bizItem);
                }
            }
        }
        return result;
    }

    private static Map<Long, DynamicObject> convertBizItemsToMap(DynamicObjectCollection bizItems) {
        // Duplicate bizitem ids keep the first group row; the value is the group's row, not the
        // bizitem itself.
        return bizItems.stream().collect(Collectors.toMap(bu -> bu.getLong("bizitem.id"), bu -> bu, (k1, k2) -> k1));
    }

    /**
     * Unlike getBizItemFormBizItemGroup, a failed lookup is only logged here and the method
     * returns null, so callers must handle a null map. The group's primary key must be a Long for
     * the cast.
     */
    public static Map<String, Object> getBizItemGroupMapById(DynamicObject bizItemGroup){
        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add((Long)bizItemGroup.getPkValue());
        Map<String, Object> bizItemGroupMap = null;
        try {
            bizItemGroupMap = HPDIServiceUtils.getBizItemGroupData(bizItemGrpIdList);
        } catch (Exception exception){
            LOGGER.error("BizDataHelper-getBizItemFormBizItemGroup getBizItemGroupById Exception:", exception);
        }
        return bizItemGroupMap;
    }

    /**
     * @Description 获取业务数据核算期间（业务数据关联）
     * @Param [bizDatas]
     * @return java.util.Map<java.lang.String, java.util.Map>
     */
    public static Map<String, Map<String, Object>> getBizDataPeriod(List<DynamicObject> bizDatas) {
        // Keyed by bizdatacode, holding the calperiod number and name of each row; a later row
        // with the same code replaces the earlier one. The rows must have been loaded with
        // calperiod.number and calperiod.name.
        Map<String, Map<String, Object>> calPeriodsToBeReturned = new HashMap<>(16);
        for(DynamicObject bizData: bizDatas){
            String bizDataCode = bizData.getString("bizdatacode");
            Map<String, Object> calPeriodToBeReturned = new HashMap<>(7);
            calPeriodToBeReturned.put("periodnumber", bizData.getString("calperiod.number"));
            calPeriodToBeReturned.put("periodname", bizData.getString("calperiod.name"));
            calPeriodsToBeReturned.put(bizDataCode, calPeriodToBeReturned);
        }
        return calPeriodsToBeReturned;
    }

    /**
     * @Description 通过业务项组获取计算周期（账款关联）
     * @Param [queryMap, bizDataEntries]
     * @return java.util.Map<java.lang.String, java.util.Map<java.lang.String, java.lang.Object>>
     */
    public static Map<String, Map<String, Object>> getMoneyPeriodFormBizItemGroup(Map<String, Object> queryMap,
                                                                                  List<DynamicObject> bizDataEntries) {
        // Finds, for each row, the calculation period of the item group's period type that
        // contains its date, keyed by bizdatacode. Bill entry rows (hpdi_bizdatabillent) take the
        // effective date of their first detail; other rows use their own. For billtype 2 or 3 the
        // date actually matched is the expiry date supplied in queryMap for that code, and the
        // effective date only decides whether the row is skipped.
        Map<String, Map<String, Object>> calPeriodsToBeReturned = new HashMap<>(16);
        DynamicObjectCollection calPeriods = getCalPeriods(queryMap);
        if (CollectionUtils.isEmpty(calPeriods)) {
            return calPeriodsToBeReturned;
        }
        String billType = (String)queryMap.get("billtype");
        // The entity name of the first row decides the date source for all rows, so the list must
        // hold rows of one entity and must not be empty once periods exist.
        String dataEntityName = bizDataEntries.get(0).getDataEntityType().getName();
        for (DynamicObject bizDataEntry : bizDataEntries) {
            String bizDataCode = bizDataEntry.getString("bizdatacode");
            Date effectDate;
            if (SWCStringUtils.equals(dataEntityName, "hpdi_bizdatabillent")) {
                DynamicObjectCollection details = bizDataEntry.getDynamicObjectCollection("entryentity");
                DynamicObject detail = details.get(0);
                effectDate = detail.getDate("effectivedate");
            } else {
                effectDate = bizDataEntry.getDate("effectivedate");
            }
            // 如果是null则跳过
            if (effectDate == null) {
                continue;
            }
            // 截断时间部分，只保留日期
            effectDate = SWCDateTimeUtils.truncateDate(effectDate);
            // 单据类型为2、3时，使用查询参数中对应的截止日期
            if ("2".equals(billType)) {
                Map<String, Date> expiryDateMap = (Map<String, Date>)queryMap.get("BizDataUpdateCODFilter_expirydate");
                effectDate = expiryDateMap.get(bizDataCode);
            } else if ("3".equals(billType)){
                Map<String, Date> uedExpiryDateMap = (Map<String, Date>)queryMap.get("UEDDataCODFilter_expirydate");
                effectDate = uedExpiryDateMap.get(bizDataCode);
            }
            if (effectDate == null){
                logger.info("BizDataHelper.getMoneyPeriodFormBizItemGroup effectDate is null");
                continue;
            }
            getCalPeriodInfo(calPeriods, calPeriodsToBeReturned, effectDate, bizDataCode);
        }
        return calPeriodsToBeReturned;
    }

    /**
     * Returns null rather than an empty collection when the query map, the item group, its period
     * type reference or the stored period type is missing; getMoneyPeriodFormBizItemGroup treats
     * null and empty alike. Only the period rows' start, end, number and name are loaded.
     */
    public static DynamicObjectCollection getCalPeriods(Map<String, Object> queryMap) {
        if(queryMap==null){
            return null;
        }

        DynamicObject bizItemGroup = (DynamicObject) queryMap.get("bizitemgroup");
        if(bizItemGroup == null){
            return null;
        }
        // 根据 核算周期类型 获取 核算周期
        DynamicObject calPeriodObj = bizItemGroup.getDynamicObject(KEY_CALPERIOD_TYPE);
        if (calPeriodObj == null) {
            return null;
        }
        DynamicObject calPeriodType = HPDIDataServiceHelper.HSBS_CALPERIODTYPE_HELPER.queryOne("entryentity.startdate,entryentity.enddate,entryentity.periodnumber,entryentity.periodname", calPeriodObj.getPkValue());
        if (calPeriodType == null) {
            return null;
        }
        DynamicObjectCollection calPeriods = calPeriodType.getDynamicObjectCollection("entryentity");
        return calPeriods;
    }

    /**
     * Both ends are inclusive after truncation: a period running from day 1 to day 31 matches day
     * 1 and day 31 but not day 32. Periods with a missing start or end are skipped. If periods
     * overlap, each match overwrites the previous one for the code, so the last matching period in
     * the collection wins.
     */
    public static void getCalPeriodInfo(DynamicObjectCollection calPeriods, Map<String, Map<String, Object>> calPeriodsToBeReturned, Date effectDate, String bizDataCode) {
        for (DynamicObject calPeriod : calPeriods) {
            Date startDate = calPeriod.getDate("startdate");
            Date endDate = calPeriod.getDate("enddate");
            if (startDate == null || endDate == null) {
                continue;
            }
            // 截断时间部分，只保留日期
            startDate = SWCDateTimeUtils.truncateDate(startDate);
            endDate = SWCDateTimeUtils.truncateDate(endDate);
            if (effectDate.before(startDate) || effectDate.after(endDate)) {
                continue;
            }
            Map<String, Object> calPeriodToBeReturned = new HashMap<>(7);
            calPeriodToBeReturned.put("startdate", startDate);
            calPeriodToBeReturned.put("enddate", endDate);
            calPeriodToBeReturned.put("periodnumber", calPeriod.getString("periodnumber"));
            calPeriodToBeReturned.put("periodname", calPeriod.getString("periodname"));
            calPeriodsToBeReturned.put(bizDataCode, calPeriodToBeReturned);
            logger.info(MessageFormat.format("periodStartDate is {0} periodEndDate is {1} periodNumber is {2}",startDate,endDate,calPeriod.getString("periodnumber")));
        }
    }

    /**
     * Marks rejected business data and matrix records with status 6 and an error message of the
     * form "user name:message", matched by bizdatacode. Parameters without a code are left out of
     * the code list, and when several share a code the last one wins. Returns early, leaving map
     * untouched, when nothing is given or no code is present; otherwise reports success in map.
     */
    public static void rejectBizData(Map<String, Object> map, List<Map<String, Object>> parameterList) {
        if(CollectionUtils.isEmpty(parameterList)){
            return;
        }
        List<String> bizDataCodeList = new ArrayList<>();
        parameterList.stream().forEach(obj -> {
            if(obj.get("bizdatacode")!=null){
                bizDataCodeList.add((String)obj.get("bizdatacode"));
            }
        });
        if(CollectionUtils.isEmpty(bizDataCodeList)){
            return;
        }
        List<Long> userIdList = new ArrayList<>();
        // User ids are parsed from their string form, so boxed numbers and numeric strings both
        // work; all names are then fetched in one query.
        parameterList.stream().forEach(obj -> {
            if(obj.get("userid")!=null){
                userIdList.add(Long.valueOf(obj.get("userid").toString()));
            }
        });
        Map<String,String> userNameMap = getUserNameById(userIdList);
        Map<String,Map<String,Object>> parameterListMap = parameterList.stream()
                .collect(Collectors.toMap(param -> (String)param.get("bizdatacode"), param -> param, (k1, k2) -> k2));
        rejectDealBizData(bizDataCodeList, parameterListMap,userNameMap);
        rejectDealBizDataRecord(bizDataCodeList, parameterListMap,userNameMap);
        map.put("success",Boolean.TRUE);
        map.put("errormsg","");
    }

    /**
     * A row whose parameter has no userid still gets status 6 but keeps its old message. Rows are
     * written back in one update call after the loop.
     */
    private static void rejectDealBizData(List<String> bizDataCodeList, Map<String,Map<String,Object>> parameterListMap, Map<String,String> userNameMap){
        // 查询业务数据
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatacode,bizdatastatus,errormsg",new QFilter[]{new QFilter("bizdatacode","in",bizDataCodeList)});
        for(DynamicObject bizData : bizDatas){
            String bizDataCode = bizData.getString("bizdatacode");
            Map<String,Object> parameterMap = parameterListMap.get(bizDataCode);
            if(parameterMap!=null){
                bizData.set("bizdatastatus","6");
                StringBuilder errorSb = new StringBuilder();
                if (parameterMap.get("userid")!= null) {
                    errorSb.append(userNameMap.get(parameterMap.get("userid").toString()));
                    errorSb.append(':');
                    errorSb.append((String)parameterMap.get("errormsg"));
                    bizData.set("errormsg", new LocaleString(errorSb.toString()));
                }
            }
        }
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(bizDatas);
    }

    /**
     * Same rule as rejectDealBizData, applied to matrix records that share the rejected codes, so
     * a record and its business data end in the same status.
     */
    private static void rejectDealBizDataRecord(List<String> bizDataCodeList, Map<String,Map<String,Object>> parameterListMap, Map<String,String> userNameMap){
        // 查询拓展性矩阵数据
        DynamicObject[] bizDataRecords = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query("bizdatacode,bizdatastatus,errormsg",new QFilter[]{new QFilter("bizdatacode","in",bizDataCodeList)});
        for(DynamicObject bizData : bizDataRecords){
            String bizDataCode = bizData.getString("bizdatacode");
            Map<String,Object> parameterMap = parameterListMap.get(bizDataCode);
            if(parameterMap!=null){
                bizData.set("bizdatastatus","6");
                StringBuilder errorSb = new StringBuilder();
                if (parameterMap.get("userid")!= null) {
                    errorSb.append(userNameMap.get(parameterMap.get("userid").toString()));
                    errorSb.append(':');
                    errorSb.append((String)parameterMap.get("errormsg"));
                    bizData.set("errormsg", new LocaleString(errorSb.toString()));
                }
            }
        }
        HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.update(bizDataRecords);
    }

    /**
     * Maps each user's id, as a string, to the user's name; callers look names up with the id's
     * toString. Duplicate ids keep the later row.
     */
    public static Map<String, String> getUserNameById(List<Long> userIdList) {
        SWCDataServiceHelper helper =  HPDIDataServiceHelper.BOS_USER_HELPER;
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", userIdList)};
        DynamicObject[] lockUser = helper.query("name", filters);
        Map<String,String> userNameMap = new HashMap<>(16);
        if(lockUser != null) {
            userNameMap = Arrays.asList(lockUser).stream().collect(Collectors.toMap(user -> user.getString("id"), user -> user.getString("name"), (k1, k2) -> k2));
        }
        return userNameMap;
    }

    /**
     * @Description 根据业务数据规则id和版本id查询规则，规则id为空时查询默认的当前版本
     * @Param [ruleId, versionId]
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject getBizDataRuleByVersion(Long ruleId, Long versionId){
        // Falls back to a new, empty DynamicObject when the service returns nothing or no data, so
        // callers get a non-null object and must test its content rather than test for null.
        DynamicObject result = new DynamicObject();
        Map<String, Object>  map = HPDIServiceUtils.getBizDataRuleObj(initRuleFilter(ruleId, versionId));
        if(SWCObjectUtils.isEmpty(map)){
            return result;
        }
        // 解析返回参数
        if ((Boolean) map.get("success") && map.get("data") != null) {
            // 返回对象
            result = (DynamicObject) map.get("data");
            LOGGER.info(String.valueOf(result.getLong("id")));
        }
        return result;
    }

    /**
     * No rule id (null or 0) selects the default rule's current version; a rule id selects by boid
     * and, when a non-zero version id is also given, narrows to that version id.
     */
    public static QFilter initRuleFilter(Long ruleId, Long versionId) {
        QFilter result;
        if (ruleId == null || ruleId == 0){
            result = new QFilter("default", "=", Boolean.TRUE)
                    .and(new QFilter("iscurrentversion", "=", "1"));
        } else {
            result = new QFilter("boid", "=", ruleId);
            if (versionId != null && versionId != 0) {
                result.and(new QFilter("id", "=", versionId));
            }
        }
        return result;
    }

    public static void setRuleVersionCaseSaveBizItemGroup(IFormView formView){
        // Writes the "ruleId-versionId" text into the bill on the form model; nothing is saved
        // here.
        DynamicObject bizDataBill = formView.getModel().getDataEntity();
        bizDataBill.set("bizdataruleversion", BizDataHelper.getRuleVersionByBizItemGroup(formView));
    }

    /**
     * Looks up the current version of the rule numbered on the bill's item group and returns its
     * boid and sourcevid joined by a hyphen, such as "1001-2002". Any missing step (no bill, no
     * group, blank rule number or no current rule) leaves both parts at 0 and gives "0-0".
     */
    public static String getRuleVersionByBizItemGroup(IFormView formView) {
        // #版本号#
        String result = "";
        Long ruleId = 0L;
        Long versionId = 0L;
        DynamicObject bizDataBill = formView.getModel().getDataEntity();
        LOGGER.info("getRuleVersionByBizItemGroup-begin");
        if(bizDataBill!=null) {
            LOGGER.info("bizDataBill-is-not-null");
            DynamicObject bizItemGroup = bizDataBill.getDynamicObject("bizitemgroup");
            if(bizItemGroup!=null) {
                String ruleNumber = bizItemGroup.getString("bizdataobjrule.number");
                LOGGER.info(MessageFormat.format("rulenumber is {0}",ruleNumber));
                if (ruleNumber != null && !"".equals(ruleNumber)) {
                    // 通过ruleNumber取boid和version
                    DynamicObject ruleObj= HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER.queryOne("sourcevid,boid",new QFilter[]{new QFilter("number", "=",ruleNumber).and(new QFilter("iscurrentversion", "=","1"))});
                    LOGGER.info("ruleObj-is-not-null");
                    if (ruleObj != null) {
                        versionId = ruleObj.getLong("sourcevid");
                        LOGGER.info(MessageFormat.format("versionId is {0}",versionId));
                        ruleId = ruleObj.getLong("boid");
                        LOGGER.info(MessageFormat.format("ruleId is {0}",ruleId));
                    }
                }
            }
        }
        StringBuilder ruleVersion = new StringBuilder();
        ruleVersion.append(ruleId);
        ruleVersion.append('-');
        ruleVersion.append(versionId);
        result = ruleVersion.toString();
        return result;
    }

    /**
     * @Description 刷新关联数据
     * @Param [billObj]
     * @return void
     */
    public static void refreshRelationData(DynamicObject billObj) {
        // Reloads the bill's entries whose detail items are cycle items (cycle 1), reruns the
        // relation check in batches of 500, and then deletes relation rows of this bill number
        // whose business data code no longer appears in any bill entry.
        DynamicObject[] billEnts = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(getSelectBillEntProperties(), new QFilter[]{new QFilter("bizdatabillid","=", billObj.getPkValue()),new QFilter("entryentity.bizitem.cycle","=","1")});
        DynamicObjectCollection entCollection = new DynamicObjectCollection();
        entCollection.addAll(Arrays.asList(billEnts));
        // Lists.partition returns list views; each one is copied into a fresh
        // DynamicObjectCollection because that is the type the core method takes.
        List<List<DynamicObject>> entCollectionSplit = Lists.partition(entCollection, 500);
        for (List<DynamicObject> entCollectionTmp : entCollectionSplit) {
            DynamicObjectCollection entCollectionBatch = new DynamicObjectCollection();
            entCollectionBatch.addAll(entCollectionTmp);
            refreshRelationDataCore(billObj, entCollectionBatch);
        }
        //清除脏数据
        String clearSQL = "delete from t_hpdi_bizdatarelation r where not exists(select 1 from t_hpdi_bizdatabillent e where e.fbizdatacode = r.fbizdatacode) and r.fbillno = ?";
        // Plain SQL on the hpdi route, run after all batches so relations of entries just
        // re-checked are kept; the bill number is bound as a parameter.
        SWCDbUtil.execute(new  DBRoute("hpdi"), clearSQL, new Object[]{billObj.getString("billno")});
    }

    /**
     * @Description 部分刷新关联数据
     * @Param [billObj, entryIds]
     * @return
     */
    public static void refreshRelationDataPart(DynamicObject billObj,List<Long> entryIds) {
        // Same check limited to the given entry ids, in one batch with no 500 split and no
        // deletion of stale relation rows.
        DynamicObject[] billEnts = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(getSelectBillEntProperties(), new QFilter[]{new QFilter("id","in", entryIds),new QFilter("entryentity.bizitem.cycle","=","1")});
        DynamicObjectCollection entCollection = new DynamicObjectCollection();
        entCollection.addAll(Arrays.asList(billEnts));
        refreshRelationDataCore(billObj,entCollection);
    }

    /**
     * @Description 刷新关联数据核心代码
     * @Param [billObj, entryEntitys]
     * @return
     */
    private static void refreshRelationDataCore(DynamicObject billObj,DynamicObjectCollection entryEntitys) {
        // Resets relationdata to B on every entry, runs the chain with only the item conflict
        // filter against the bill number and item group, and afterwards saves every entry of the
        // batch, whatever the chain did with them.
        if(CollectionUtils.isEmpty(entryEntitys)) {
            return;
        }
        String billNo = billObj.getString("billno");
        DynamicObject bizItemGroup = billObj.getDynamicObject("bizitemgroup");
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("billno", billNo);
        queryMap.put("bizitemgroup", bizItemGroup);
        List<DynamicObject> bizDataBillEntries = new ArrayList<>(entryEntitys.size());
        for(DynamicObject obj : entryEntitys){
            obj.set("relationdata", "B");
            bizDataBillEntries.add(obj);
        }
        // 业务项冲突过滤
        BizDataFilterChain filterChain = new BizDataFilterChain();
        BizItemConflictFilter itemConflictFilter = new BizItemConflictFilter();
        filterChain.addFilter(itemConflictFilter);
        Map<String, Map<String, Object>> validEntryEntitysMap = new HashMap<>();
        filterChain.doFilter(queryMap, bizDataBillEntries, filterChain, validEntryEntitysMap);
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.save(entryEntitys);
    }

    /**
     * 判断业务数据单据类型是否为2
     * @param bizDataBillModel
     * @return
     */
    public static boolean isUpdateExpiryDate(IDataModel bizDataBillModel) {
        // True only for billtype 2; any exception while reading the model is logged and treated as
        // false.
        try {
            String billType = bizDataBillModel.getDataEntity().getString("billtype");
            logger.info(MessageFormat.format("BizDataHelper-isUpdateExpiryDate billType is:{0}, {1}",billType,bizDataBillModel.getDataEntity()));
            if (!SWCStringUtils.equals(billType, "2")) {
                return false;
            }
        } catch (Throwable throwable){
            logger.error(MessageFormat.format("BizDataHelper-isUpdateExpiryDate exception. throwable:{0}",throwable));
            return false;
        }
        return true;
    }

    /**
     * Asks the usage-period service which period each business data code belongs to and returns
     * {"periodResult": code to period object}. The map is empty when the call reports no success,
     * no usable periods or no period rows. Service failures are wrapped in KDBizException. A
     * usageperiod of Integer -1 marks a code with no period; such codes are logged and dropped.
     * For codes A with period 5 and B with -1, where period 5 is found, the result holds only A.
     */
    public static Map<String,Object> getSalaryPeriod(List<Map<String,Object>> bizDataCodeList) {
        Map<String,Object> resultMap = Maps.newHashMapWithExpectedSize(1);
        Map<String,Object> paramMap = Maps.newHashMapWithExpectedSize(2);
        paramMap.put("opsystem","hpdi");
        paramMap.put("data",bizDataCodeList);
        Map<String,Object> queryUsagePeriodMap ;
        try {
            queryUsagePeriodMap = HPDIServiceUtils.queryUsagePeriod(paramMap);
        } catch (Throwable throwable) {
            LOGGER.error("BizDataHelper-getSalaryPeriod:queryUsagePeriod exception");
            throw new KDBizException(throwable, new ErrorCode("", throwable.getMessage()));
        }
        if (MapUtils.isNotEmpty(queryUsagePeriodMap) && (Boolean)queryUsagePeriodMap.get("success")) {
            List<Map<String, Object>> result = (List<Map<String, Object>>)queryUsagePeriodMap.get("result");
            List<Object> notFoundResult = new ArrayList(1);
            result = result.stream().filter(map1 -> {
                Object usagePeriod = map1.get("usageperiod");
                if (usagePeriod instanceof Integer && ((Integer) usagePeriod).intValue() == -1) {
                    notFoundResult.add(map1.get("bizdatacode"));
                    return false;
                }
                return true;
            }).collect(Collectors.toList());
            if (!SWCListUtils.isEmpty(notFoundResult)) {
                LOGGER.info("BizDataHelper-getSalaryPeriod,notFoundUsagePeriod:{}", JSON.toJSONString(notFoundResult));
            }
            if (SWCListUtils.isEmpty(result)) {
                LOGGER.info("BizDataHelper-getSalaryPeriod:queryUsagePeriodResult is empty");
                return resultMap;
            }
            Map<Object,Object> periodAndCodeMap = new HashMap<>(16);
            for (Map<String,Object> map : result){
                Object period = map.get("usageperiod");
                if (period != null) {
                    periodAndCodeMap.put(map.get("bizdatacode"), period);
                }
            }
            // 核算周期id
            List<Long> usagePeriodIds = result.stream().filter(item -> item.get("usageperiod") != null).map(map1 -> (Long)map1.get("usageperiod")).collect(Collectors.toList());
            if(SWCListUtils.isEmpty(usagePeriodIds)){
                LOGGER.info("BizDataHelper-getSalaryPeriod:usagePeriodIds is empty");
                return resultMap;
            }
            LOGGER.info(MessageFormat.format("BizDataHelper-getSalaryPeriod:usagePeriodIds={0}",usagePeriodIds.toString()));
            // 获取核算周期详情
            DynamicObject[] periods;
            try {
                periods = HPDIServiceUtils.queryPeriodData(usagePeriodIds);
            } catch (Throwable throwable) {
                LOGGER.error(MessageFormat.format("BizDataHelper-getSalaryPeriod:queryPeriodData exception:{0}",throwable));
                throw new KDBizException(throwable, new ErrorCode("", throwable.getMessage()));
            }
            if (SWCArrayUtils.isEmpty(periods)) {
                LOGGER.info("BizDataHelper-getSalaryPeriod:queryPeriodData is empty");
            } else {
                List<Long> idList = new ArrayList<>(periods.length);
                Arrays.stream(periods).forEach(item -> {
                    idList.add(item.getLong("id"));
                });
                LOGGER.info(MessageFormat.format("BizDataHelper-getSalaryPeriod:queryPeriodData ids is {0}",idList));
            }
            // Duplicate period ids keep the first row; codes whose period id is not among the
            // fetched rows are left out of the result.
            Map<Long,DynamicObject> periodMap = Arrays.stream(periods).collect(Collectors.toMap(period-> {
                return period.getLong("id");
            }, Function.identity(), (oldValue, newValue) -> oldValue));
            // 转换为key是业务数据编码，value是DynamicObject
            Map<String,DynamicObject> bizDataCodePeriodMap = new HashMap<>(16);
            for(Map.Entry<Object,Object> periodAndCode : periodAndCodeMap.entrySet()){
                Long usageperiod = (Long)periodAndCode.getValue();
                DynamicObject period = periodMap.get(usageperiod);
                if (period !=null){
                    bizDataCodePeriodMap.put(String.valueOf(periodAndCode.getKey()), period);
                }
            }
            resultMap.put("periodResult",bizDataCodePeriodMap);
        }
        return resultMap;
    }

    /**
     * @Description 获取关联数据
     * @Param [bizDataList]
     * @return java.util.Map<java.lang.String,kd.bos.dataentity.entity.DynamicObject>
     */
    public static Map<String, DynamicObject> getRelationData(List<DynamicObject> bizDataList) {
        // Returns earlier paid-out, add-type cycle data for the same people and items, keyed as
        // "bizitemId_empposorgrelId". The query sorts by effective date descending and duplicates
        // keep the first value, so each key holds the latest-effective record: of records
        // effective on day 5 and day 20 for one key, the day-20 one.
        Map<String, DynamicObject> result = new HashMap<>(16);
        DynamicObject[] relationBizDataDB = getRelationDataFromDB(bizDataList);
        if (SWCArrayUtils.isEmpty(relationBizDataDB)) {
            return result;
        }
        Map<String, DynamicObject> relationDataMap = Stream.of(relationBizDataDB).collect(Collectors.toMap(rd -> rd.getLong("bizitem.id") + "_" + rd.getLong("empposorgrel.id")
                , rd -> rd
                , (oldValue, newValue) -> oldValue));
        return relationDataMap;
    }

    /**
     * @Description 获取关联数据（数据库获取）
     * @Param [bizDataList]
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private static DynamicObject[] getRelationDataFromDB(List<DynamicObject> bizDataList) {
        // Restricted to status 3, billtype 1 and cycle items, and to the people and items of the
        // given rows; rows whose code belongs to the given batch are removed after the query, so
        // new data is not matched against itself.
        List<QFilter> qFilters = new ArrayList<>(4);
        // 发薪成功的单据，单据类型是增加，循环项
        qFilters.add(new QFilter("bizdatastatus", "=", "3"));
        qFilters.add(new QFilter("billtype", "=", "1"));
        qFilters.add(new QFilter("bizitem.cycle", "=", "1"));
        // 筛选人员ID
        List<Long> empPosOrgRelIds = new ArrayList<>(bizDataList.size());
        // 筛选业务项ID
        List<Long> itemIds = new ArrayList<>(bizDataList.size());
        // 这一批导入的业务数据不查询
        Set<String> bizDataCodes = new HashSet<>(bizDataList.size());

        for (DynamicObject bizData : bizDataList) {
            empPosOrgRelIds.add(bizData.getLong("empposorgrel.id"));
            itemIds.add(bizData.getLong("bizitem.id"));
            bizDataCodes.add(bizData.getString("bizdatacode"));
        }
        // These lists are empty only when no rows were given, and then the query is not narrowed
        // by person or item.
        if (!SWCListUtils.isEmpty(empPosOrgRelIds)) {
            qFilters.add(new QFilter("empposorgrel", "in", empPosOrgRelIds));
        }
        if (!SWCListUtils.isEmpty(itemIds)) {
            qFilters.add(new QFilter("bizitem", "in", itemIds));
        }
        DynamicObject[] bizDataArray = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("empposorgrel,bizitem,bizdatacode,effectivedate,expirydate,bizdatastatus,relationrecord,calperiod,salaryfile,payrollgrp", qFilters.toArray(new QFilter[qFilters.size()]), "effectivedate desc");
        List<DynamicObject> filterList = Arrays.stream(bizDataArray).filter(dy -> !bizDataCodes.contains(dy.getString("bizdatacode"))).collect(Collectors.toList());
        return filterList.toArray(new DynamicObject[]{});
    }

    /**
     * @Description 判断是否存在关联数据
     * @Param [bizData, relationData]
     * @return boolean
     */
    public static boolean isRelationShip(DynamicObject bizData, DynamicObject relationData) {
        // Related when the new row's effective date is strictly after the related row's effective
        // date and, if the related row has an expiry date, strictly before it. With the related
        // row effective on day 1 and expiring on day 30, a new row on day 15 relates, while day 1
        // or day 30 does not; a missing effective date on either side gives false.
        boolean result = false;
        Date excelEffectDate = bizData.getDate("effectivedate");
        Date transSalaryDate = relationData.getDate("effectivedate");
        Date transSalaryExpiryDate = relationData.getDate("expirydate");
        if (excelEffectDate != null && transSalaryDate != null && excelEffectDate.after(transSalaryDate) && (transSalaryExpiryDate == null || (transSalaryExpiryDate != null && excelEffectDate.before(transSalaryExpiryDate)))) {
            result = true;
        }
        return result;
    }

    /**
     * @Description 取消关联时需要寻找变更残留,寻找关联的id
     * @Param [selectId]
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> findRelationIds(Long selectId) {
        // Only add-type data (billtype 1) can have relations; for such a row, returns ids of rows
        // for the same person and item in status 1 or 4 that take effect earlier. A missing row or
        // any other bill type gives an empty list. The selected row is not in the result, because
        // its own date is not earlier than itself.
        List<Long> result = new ArrayList<>(10);
        // 寻找未推送、推送失败的数据
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        DynamicObject bizData = bizDataHelper.queryOne("billtype,effectivedate,empposorgrel,bizitem", selectId);
        if(bizData == null){
            return result;
        }
        String billType = bizData.getString("billtype");
        if ("1".equals(billType)){
            // 筛选当前的人员
            QFilter sameGrelFilter = new QFilter("empposorgrel", "=", bizData.getLong("empposorgrel.id"));
            // 筛选当前的业务项
            QFilter sameItemFilter = new QFilter("bizitem", "=", bizData.getLong("bizitem.id"));
            // 筛选发薪状态
            QFilter trasalryFilter = new QFilter("bizdatastatus", "=", "1")
                    .or("bizdatastatus", "=", "4");
            // 筛选生效日期少于当前的
            QFilter dateFilter = new QFilter("effectivedate", "<", bizData.getDate("effectivedate"));
            DynamicObject[] objs = bizDataHelper.query(new QFilter[]{sameGrelFilter, sameItemFilter, trasalryFilter, dateFilter});
            for(DynamicObject obj : objs){
                result.add(obj.getLong("id"));
            }
        }
        return result;
    }

    /**
     * @Description 寻找关联的id
     * @Param [selectIds]
     * @return Map<Long,Long> key = ID, Value = refID
     */
    public static Map<Long,Long> batchFindRelationIds(List<Long> selectIds) {
        // Batch form of findRelationIds, returning a map from related id to selected id. Only
        // add-type selections count; candidates are pending-push or push-failed rows for the same
        // person and item, outside the selection. For each selection the candidates, sorted by
        // effective date ascending, are linked until one takes effect later than the selection.
        Map<Long,Long> result = new HashMap<>(16);
        // 先过滤掉不是增加类型的业务数据
        QFilter filter = new QFilter("id", "in", selectIds);
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("billtype,effectivedate,empposorgrel.id,bizitem.id", new QFilter[]{filter});
        if (SWCArrayUtils.isEmpty(bizDataArr)) {
            return result;
        }
        List<DynamicObject> bizDataListOfAddType = new ArrayList<>(bizDataArr.length);
        Set<Long> empposorgrelIds = new HashSet<>(16);
        Set<Long> bizItemIds = new HashSet<>(16);
        List<Long> bizDataIds = new ArrayList<>(bizDataArr.length);
        for (DynamicObject bizData : bizDataArr) {
            if("1".equals(bizData.getString("billtype"))) {
                bizDataListOfAddType.add(bizData);
                empposorgrelIds.add(bizData.getLong("empposorgrel.id"));
                bizItemIds.add(bizData.getLong("bizitem.id"));
                bizDataIds.add(bizData.getLong("id"));
            }
        }
        if (CollectionUtils.isEmpty(bizDataListOfAddType)) {
            return result;
        }
        // 筛选人员ID
        QFilter empFilter = new QFilter("empposorgrel", "in", empposorgrelIds);
        // 筛选业务项ID
        QFilter itemFilter = new QFilter("bizitem", "in", bizItemIds);
        // 筛选待发薪、发薪失败的业务数据
        QFilter statusFilter = new QFilter("bizdatastatus", "in", new String[]{kd.swc.hsbp.common.enums.BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode(),kd.swc.hsbp.common.enums.BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode()});
        // 不选取当前业务数据
        QFilter idFilter = new QFilter("id", "not in", bizDataIds);
        DynamicObject[] relatedBizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("id,effectivedate,empposorgrel.id,bizitem.id", new QFilter[]{empFilter,itemFilter,statusFilter,idFilter});
        if (SWCArrayUtils.isEmpty(relatedBizDataArr)) {
            return result;
        }
        // 按生效日期升序排序后分组，只关联生效日期不晚于当前数据的记录
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(relatedBizDataArr).sorted((bizData1,bizData2) -> sortBizDataByEffectiveDate(bizData1, bizData2))
                .collect(Collectors.groupingBy(bizData1 -> getRelatedKey(bizData1)));
        // Worked case: candidates on days 3, 8 and 12 and a selection on day 10 link the day-3 and
        // day-8 rows and stop at day 12; a candidate on the same day as the selection is linked
        // too. When two selections share a key, a candidate linked by both keeps the id of the one
        // reached later in the loop.
        for (DynamicObject bizData : bizDataListOfAddType) {
            List<DynamicObject> subList = groupMap.get(getRelatedKey(bizData));
            if (CollectionUtils.isEmpty(subList)) {
                continue;
            }
            Long bizDataId = bizData.getLong("id");
            for (DynamicObject relareDy : subList) {
                // sortBizDataByEffectiveDate returns exactly 1 when the candidate is later, since
                // Date.compareTo yields -1, 0 or 1. A candidate with no date also returns 1 and
                // stops the scan, while a selection with no date gets -1 from every dated
                // candidate, so all of those are linked.
                if (1 == sortBizDataByEffectiveDate(relareDy, bizData)) {
                    break;
                }
                result.put(relareDy.getLong("id"), bizDataId);
            }
        }
        return result;
    }


    /**
     * @return java.lang.String
     * @description group by business data
     * @params [bizData]
     */
    private static String getRelatedKey(DynamicObject bizData) {
        // Key is person id and item id joined by an underscore, both read as strings, so
        // candidates and selections build the same key.
        return bizData.getString("empposorgrel.id") + "_" + bizData.getString("bizitem.id");
    }

    /**
     * @return int
     * @description sort business data by effective day , small to large
     * @params [bizData1, bizData2]
     */
    private static int sortBizDataByEffectiveDate(DynamicObject bizData1, DynamicObject bizData2) {
        // Orders rows by ascending effective date with missing dates last; a null first date
        // returns 1 even when the second is also null.
        Date effectiveDate1 = bizData1.getDate("effectivedate");
        Date effectiveDate2 = bizData2.getDate("effectivedate");
        if (null == effectiveDate1) {
            return 1;
        } else if (null == effectiveDate2) {
            return -1;
        }
        return effectiveDate1.compareTo(effectiveDate2);
    }

    /**
     * @Description 获取业务项组对应所有业务项已经申报过的业务数据
     * @Param
     * @return
     */
    public static Map<Long, List<DynamicObject>> getSubmittedDataMap(List<Long> filterItemList, DynamicObject calPeriod,
                                                                     Long empPosorgRelId) {
        // Groups already saved, non-cycle business data of one person by item id, limited to the
        // given calculation period when one is passed; getBizData excludes statuses 5, 6, 7 and 8,
        // and rows come newest first within each item.
        DynamicObjectCollection bizDataColl = getBizData(filterItemList, calPeriod, empPosorgRelId);
        Map<Long, List<DynamicObject>> itemAndBizDataMap = new HashMap<>(16);
        // 已提交的业务数据
        for (DynamicObject bizDataObj : bizDataColl) {
            Boolean cycle = bizDataObj.getBoolean("bizitem.cycle");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            if (!cycle){
                List<DynamicObject> bizDataList = itemAndBizDataMap.getOrDefault(bizItemId,new ArrayList<>());
                bizDataList.add(bizDataObj);
                itemAndBizDataMap.put(bizItemId,bizDataList);
            }
        }
        return itemAndBizDataMap;
    }

    /**
     * @Description 获取业务项组对应所有业务项未提交的业务数据
     * @Param
     * @return
     */
    public static void getUnSubmittedDataMap(List<Long> filterItemList, DynamicObject calPeriod, Long empPosorgRelId,
                                              Map<Long, List<DynamicObject>> itemAndBizDataMap, Long currentDataEntityId, IFormView formView) {
        // Adds unsubmitted bill entries (non-cycle items, one person, open bills of the period) to
        // the caller's itemAndBizDataMap by item id. For the bill being edited, the form's state
        // overrides what is stored: entry ids deleted on the page are skipped, and rows changed on
        // the page are replaced by the cached version, including its item id. When the form is the
        // add-entry form, stored rows are used unchanged.
        Map<String, List<DynamicObject>> billMap = getUnSubmitBizData(filterItemList, calPeriod, empPosorgRelId, currentDataEntityId);
        // 业务数据单据体
        List<DynamicObject> bizDataList = null;
        // 是否是增加分录数据时打开的表单
        boolean isAddEntryShowForm = HPDI_BIZDATABILL_NEWENTRY.equals(formView.getFormShowParameter().getFormId());
        // 要删除的明细体标识
        Set<Long> deleteEntryIds = new HashSet<>(10);
        // Deletions are read from the page cache only for the edit form; the add-entry form skips
        // this.
        if(!isAddEntryShowForm) {
            // 找出要删除的行
            String deleteEntryIdsStr = formView.getPageCache().get(KEY_DELETEENTRYIDS);
            if (null != deleteEntryIdsStr) {
                String[] deleteEntryIdStrArray = deleteEntryIdsStr.split(",");
                for (String entryId : deleteEntryIdStrArray) {
                    deleteEntryIds.add(Long.valueOf(entryId));
                }
            }
        }

        // 获取单据已变更分录的缓存
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT,
                "hpdi_bizdatabill_entry_changed_%s",
                currentDataEntityId));
        // Changed rows are cached per bill id: the set of changed entry ids under a fixed key, and
        // each changed row, Base64-serialised, under its own id. Both must be written before this
        // method runs for the edits to be seen.
        Set<Long> changedEntryIds = (Set<Long>) appCache.get("changed_entry_id_collection",
                HashSet.class);

        // 未提交的业务数据
        for (Map.Entry<String, List<DynamicObject>> entry : billMap.entrySet()) {
            for (DynamicObject dy : entry.getValue()) {
                Boolean cycle = dy.getBoolean("entryentity.bizitem.cycle");
                Long bizItemId = dy.getLong("entryentity.bizitem.id");
                if (!cycle) {
                    DynamicObject obj = dy;
                    // 是否是当前业务数据单据
                    boolean isCurrentBillEntry = currentDataEntityId.equals(dy.getLong("bizdatabillid"));

                    // 校验当前正在编辑的单据的数据(因为当前单据打开后可能进行了修改、添加分录等操作)，以前端字段为准
                    // 如果是【增加分录】按钮打开的单据则不需要处理
                    if(!isAddEntryShowForm && isCurrentBillEntry){
                        // Deleted rows are dropped before the change check, so a row that was both
                        // changed and deleted counts as deleted.
                        if (deleteEntryIds.contains(dy.getLong("id"))) {
                            continue;
                        }
                        boolean isChangedRow = org.apache.commons.collections.CollectionUtils.isNotEmpty(changedEntryIds)
                                && changedEntryIds.contains(dy.getLong("id"));
                        if (isChangedRow) {
                            obj = (DynamicObject) SerializationUtils.deSerializeFromBase64(
                                    (String) appCache.get(String.valueOf(dy.getLong("id")), String.class));
                            // The cached row carries bizitem directly, so its item is read as
                            // bizitem.id rather than entryentity.bizitem.id, and a changed item
                            // moves the row to the new item's list.
                            bizItemId = obj.getLong("bizitem.id");
                        }
                    }
                    bizDataList = itemAndBizDataMap.getOrDefault(bizItemId, new ArrayList<>());
                    bizDataList.add(obj);
                    itemAndBizDataMap.put(bizItemId, bizDataList);
                }
            }
        }
    }

    /**
     * Wraps the single person id in a list and delegates to the collection overload.
     */
    public static DynamicObjectCollection getBizData(List<Long> filterItemList, DynamicObject calPeriod,
                                                     Long empPosorgRelId) {
        List<Long> empPosorgRelIds = new ArrayList<>(1);
        empPosorgRelIds.add(empPosorgRelId);
        return getBizData(filterItemList, calPeriod, empPosorgRelIds);
    }
    /**
     * Saved business data for the given items and people, excluding statuses 5 to 8 and cycle
     * items, for one calculation period when one is given and across all periods otherwise; sorted
     * newest effective date first.
     */
    public static DynamicObjectCollection getBizData(List<Long> filterItemList, DynamicObject calPeriod,
                                                     Collection<Long> empPosorgRelIds) {
        QFilter filter = new QFilter("bizitem", "in", filterItemList);
        filter.and("empposorgrel", "in", empPosorgRelIds);
        // 排除状态5、6、7、8
        filter.and("bizdatastatus", "not in", new String[]{"5", "6", "7", "8"});
        // 非循环项
        filter.and("bizitem.cycle", "=", '0');
        // 核算期相同
        if(!SWCObjectUtils.isEmpty(calPeriod)){
            filter.and("calperiod", "=", calPeriod.getLong("id"));
        }
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        return helper.queryOriginalCollection("id, bizitem, bizitem.cycle, bizitem.id, empposorgrel.id, calperiod.id, bizdatacode, effectivedate, applyno, empposorgrel.person.name",
                new QFilter[]{filter}, "effectivedate desc");
    }

    /**
     * @Description 获取业务数据
     * @Param [filter]
     * @return
     */
    public static DynamicObjectCollection getBizData(QFilter filter) {
        // Same columns without applyno and person name, with the caller's filter used as given and
        // the same newest-first order.
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        String selectFileds = "id, bizitem, bizitem.cycle, bizitem.id, empposorgrel.id, calperiod.id, bizdatacode, effectivedate";
        return helper.queryOriginalCollection(selectFileds,
                new QFilter[]{filter}, "effectivedate desc");
    }

    /**
     * Two queries: first the entry rows for the person whose details use the given non-cycle
     * items, grouped by bill id; then, among those bills, the ones not in status C, E or F that
     * match the period when one is given. Returns bill number to that bill's entry rows; rows of
     * bills filtered out are dropped.
     */
    public static Map<String, List<DynamicObject>> getUnSubmitBizData(List<Long> filterItemList,
                                                                       DynamicObject calPeriod,
                                                                       Long empPosorgRelId,
                                                                       Long currentDataEntityId) {
        // 获取未提交的业务数据
        QFilter entFilter = new QFilter("empposorgrel", "=", empPosorgRelId);
        entFilter.and("entryentity.bizitem", "in", filterItemList);
        entFilter.and("entryentity.bizitem.cycle", "=", '0');
        SWCDataServiceHelper entHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        DynamicObjectCollection entCollection = entHelper.queryOriginalCollection("id, bizdatabillid, bizdatacode, entryentity.bizitem, entryentity.bizitem.cycle, entryentity.bizitem.id, entryentity.effectivedate",
                entFilter.toArray());
        // Grouping by bill id lets the bill query below accept or reject whole bills at once,
        // keeping each bill's entry rows together.
        Map<Long, List<DynamicObject>> entMap = entCollection.stream().collect(Collectors.groupingBy(ent -> ent.getLong("bizdatabillid")));
        QFilter filter2 = new QFilter("id", "in", entMap.keySet());
        // 排除单据状态C、E、F
        filter2.and("billstatus", "not in", new String[]{"C", "E", "F"});
        // 核算周期相同
        if(!SWCObjectUtils.isEmpty(calPeriod)){
            filter2.and("calperiod", "=", calPeriod.getLong("id"));
        }
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        DynamicObjectCollection billCollection = helper.queryOriginalCollection("billno, id", new QFilter[]{filter2});
        Map<String, List<DynamicObject>> map = new HashMap<>(entMap.size());
        billCollection.forEach(bill -> {
            // 把同一单据下面的业务数据分组，一起处理校验
            map.put(bill.getString("billno"),entMap.get(bill.getLong("id")));
        });
        return map;
    }

    /**
     * @Description 按人员和业务项对当前单据的分录分组
     * @Param [entryEntities]
     * @return com.google.common.collect.Table<java.lang.Long, java.lang.Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    public static Table<Long, Long, List<DynamicObject>> getCurrentDataEntityItemMap(DynamicObjectCollection entryEntities) {
        // Buckets the current bill's rows by (person id, item id), keeping row order within each
        // bucket; rows with no item (null or 0) are skipped. Each row must carry an empposorgrel
        // object.
        List<DynamicObject> bizItemList = null;
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        for (DynamicObject obj : entryEntities) {
            Long bizItemId = obj.getLong("bizitem.id");
            Long empPosorgRelId = obj.getDynamicObject("empposorgrel").getLong("id");
            if(SWCObjectUtils.isEmpty(bizItemId) || bizItemId==0) {
                continue;
            }
            bizItemList = table.get(empPosorgRelId,bizItemId);
            if(bizItemList==null){
                bizItemList = new ArrayList<>();
            }
            bizItemList.add(obj);
            table.put(empPosorgRelId,bizItemId,bizItemList);
        }
        return table;
    }

    /**
     * @Description 根据录入次数判断需要移除的业务项
     * @Param
     * @return
     */
    public static List<Long> getNeedRemoveItemIdList(DynamicObjectCollection bizItemColl,
                                                     Map<Long, Integer> bizDataMaxInputTimeMap,
                                                     Map<Long, List<DynamicObject>> itemAndBizDataMap,
                                                     Table<Long, Long, List<DynamicObject>> currentDataEntityItemTable,
                                                     Long empPosorgRelId) {
        // An item is removed once its stored rows plus the current bill's rows for this person
        // reach its maximum input count. With a maximum of 2, one stored row and one current row
        // give 2 and remove the item, while one row in total keeps it. An item with no rows at all
        // is kept even when its maximum is 0. Every item in bizItemColl needs an entry in
        // bizDataMaxInputTimeMap, since the value is unboxed into an int.
        List<Long> needRemoveItemIdList = new ArrayList<>(10);
        for (DynamicObject bizItemEntry : bizItemColl) {
            Long bizItemId = bizItemEntry.getLong("bizitem.id");
            int maxInputTime = bizDataMaxInputTimeMap.get(bizItemId);
            List<DynamicObject> bizData = itemAndBizDataMap.getOrDefault(bizItemId,new ArrayList<>());
            // 读取当前单据
            List<DynamicObject> currentList = currentDataEntityItemTable.get(empPosorgRelId, bizItemId);
            // 添加当前单据的业务数据
            if (!SWCObjectUtils.isEmpty(currentList)) {
                bizData.addAll(currentList);
            }
            // 已有数据达到录入次数时，记录将要移除的业务项Id
            if (bizData.size() == 0 || bizData.size() < maxInputTime) {
                continue;
            }
            needRemoveItemIdList.add(bizItemId);
        }
        return needRemoveItemIdList;
    }

    /**
     * @Description 判断接口返回结果是否为成功
     * @Param
     * @return
     */
    public static boolean isSuccessFromApi(Map<String, Object> resp) {
        // True only when success reads "true" and the first result's status is the string "1";
        // further results are not inspected.
        boolean result = false;
        if(resp != null && "true".equals(resp.get("success").toString())) {
            List<Map<String, Object>> resultDelList = (List<Map<String, Object>>) resp.get("result");
            // result : [{"status":"1"}]
            if(!CollectionUtils.isEmpty(resultDelList) && SWCStringUtils.equals((String) resultDelList.get(0).get("status"), "1")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * @Description 公共取字段方法，新增字段时修改
     * @Param
     * @return
     */
    public static void addFieldKeys(List<String> fieldKeys) {
        // 单据头字段
        fieldKeys.add("billstatus");
        fieldKeys.add("billno");
        fieldKeys.add("adminorg");
        fieldKeys.add("auditdate");
        fieldKeys.add("bizitemgroup");
        fieldKeys.add("datastatus");
        fieldKeys.add("bizdatafailcount");
        fieldKeys.add("billtype");
        fieldKeys.add("handletype");
        fieldKeys.add("calperiod");
        fieldKeys.add("bizdatacount");
        fieldKeys.add("transsalarystatus");
        fieldKeys.add("ischange");
        fieldKeys.add("mulbizitem");
        fieldKeys.add("bizitemgroup.createorg");
        // 单据体字段
        fieldKeys.add("entryentity.bizitem");
        fieldKeys.add("entryentity.empposorgrel");
        fieldKeys.add("entryentity.bizdate");
        fieldKeys.add("entryentity.payrollgrp");
        fieldKeys.add("entryentity.salaryfile");
        fieldKeys.add("entryentity.effectivedate");
        fieldKeys.add("entryentity.expirydate");
        fieldKeys.add("entryentity.currency");
        fieldKeys.add("entryentity.value");
        fieldKeys.add("entryentity.remark");
        fieldKeys.add("entryentity.dataapprovestatus");
        fieldKeys.add("entryentity.approvedesc");
        fieldKeys.add("entryentity.bizdatastatus");
        fieldKeys.add("entryentity.errormsg");
        fieldKeys.add("entryentity.submiterror");
        fieldKeys.add("entryentity.bizdatacode");
        fieldKeys.add("entryentity.relationdata");
        fieldKeys.add("entryentity.updateexpirydate");
        fieldKeys.add("entryentity.updateddesc");
        fieldKeys.add("entryentity.originalbizdatacode");
        fieldKeys.add("entryentity.calfrequency");
        fieldKeys.add("entryentity.enttranssalarystatus");

        // After the fixed header and entry keys, fields declared through the extension service are
        // appended as entryentity.<name>; only the keys of its relation map are used, not the
        // values. Keys that repeat the fixed list are not removed.
        AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
        Map<String, String> extRelationMap = invokeAfterAddFieldContainer(event);
        if (extRelationMap != null) {
            for (String prop : extRelationMap.keySet()) {
                fieldKeys.add("entryentity." + prop);
            }
        }
    }

    private static Map<String, String> invokeAfterAddFieldContainer(AfterAddFieldContainerEvent args) {

        // The built-in service is wrapped in a plugin proxy under the extension point id; the call
        // goes through the proxy, and the event's field relation map, which may be null, is
        // returned to addFieldKeys.
        IBizDataBillEntryExtService extService = new BizDataBillEntryExtService();
        HRPluginProxy<IBizDataBillEntryExtService> hrPluginProxy = HRPlugInProxyFactory.create(extService,
                IBizDataBillEntryExtService.class, "kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService#afterAddFieldContainer",
                null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            ((IBizDataBillEntryExtService) service).afterAddFieldContainer(args);
            return null;
        });
        return args.getFieldRelationMap();
    }

    //#### ================ 统计分录代码 ===================####

    /**
     * @Description 刷新单据头统计数据
     * @Param [dataModel]
     * @return void
     */
    public static void refreshEntryEntity(IDataModel dataModel) {
        // Counts are recomputed from the stored entries and written to the bill record before they
        // are set on the model, so entries not yet saved on the form are not counted.
        Map<String,Integer> countMap = BizDataHelper.refreshBillDataCount(dataModel.getDataEntity().getLong("id"));
        dataModel.setValue("personcount", countMap.get("personcount"));
        dataModel.setValue("bizitemcount", countMap.get("bizitemcount"));
        dataModel.setValue("bizdatacount", countMap.get("bizdatacount"));
    }


    /**
     * @Description 刷新分录概览,业务数据概览数据： 增减变动人员、增加减少薪酬项目、增减变动数据
     * @Param [bizDataBillId]
     * @return java.util.Map<java.lang.String,java.lang.Integer>
     */
    public static Map<String,Integer> refreshBillDataCount(Long bizDataBillId){
        // step1: 统计 增减变动人员、增加减少薪酬项目、增减变动数据
        Map<String,Integer> countMap = getBillDataCount(bizDataBillId);
        // step2：更新概览数据
        updateOverviewData(bizDataBillId,countMap);
        return countMap;
    }





    /**
     * @Description 获取分录统计数据
     * @Param [bizDataBillId]
     * @return java.util.Map<java.lang.String,java.lang.Integer>
     */
    public static Map<String,Integer> getBillDataCount(Long bizDataBillId) {
        // 业务数据提交明细条数
        QFilter qFilter = new QFilter("bizdatabillid","=", bizDataBillId);
        // bizdatacount is the number of entry rows, personcount the number of distinct people and
        // bizitemcount the number of distinct detail items across the bill. Two entries for one
        // person with items X and Y give 2, 1 and 2.
        int entryNum = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.count("hpdi_bizdatabillent",new QFilter[]{qFilter});
        int empposNum = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.count("hpdi_bizdatabillent","empposorgrel",new QFilter[]{qFilter}, WithDistinctable.get());
        int itemNum = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.count("hpdi_bizdatabillent","entryentity.bizitem",new QFilter[]{qFilter}, WithDistinctable.get());
        Map<String,Integer> countMap = new HashMap<>(5);
        countMap.put("bizdatacount",entryNum);
        countMap.put("personcount",empposNum);
        countMap.put("bizitemcount",itemNum);
        return countMap;
    }

    /**
     * @Description 更新概览数据
     * @Param [bizdatabillid, countMap]
     * @return void
     */
    private static void updateOverviewData(Long bizdatabillid, Map<String, Integer> countMap){
        // Writes only when the bill is found; when it is missing the counts are not stored, though
        // refreshBillDataCount still returns them.
        DynamicObject obj = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("bizdatacount,bizitemcount,personcount", new QFilter[]{new QFilter("id", "=", bizdatabillid)});
        if(!SWCObjectUtils.isEmpty(obj)){
            obj.set("personcount",countMap.get("personcount"));
            obj.set("bizitemcount",countMap.get("bizitemcount"));
            obj.set("bizdatacount",countMap.get("bizdatacount"));
            HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.updateOne(obj);
        }
    }


    /**
     * @Description 获取单据体明细字段
     * @Param []
     * @return java.util.Set<java.lang.String>
     */
    private static Set<String> getBillEntDetailSet() {
        // Fields that packageBizData must not take from the entry, because each detail row
        // supplies its own item, value and date range.
        Set<String> detailFields = new HashSet<>();
        // 以下字段存在业务项明细不要单据体明细。所以需要过滤
        detailFields.add("bizitem");
        detailFields.add("value");
        detailFields.add("effectivedate");
        detailFields.add("expirydate");
        return detailFields;
    }

    /**
     * @Description 根据结束时间得到一个自动从当前时间倒计时字符串
     * @Param [endTime, nowDate]
     * @return java.lang.String
     */
    public static String getCountDownByTime(Date endTime, Date nowDate) {
        // Formats the time left until endTime as days, hours, minutes and seconds; a past end time
        // gives all zeros and a missing one an empty string. Milliseconds are dropped by integer
        // division, so 93,784,999 ms left reads 1 day 2 hours 3 minutes 4 seconds.
        StringBuilder result = new StringBuilder();
        if (!SWCObjectUtils.isEmpty(endTime)) {
            Map<String, Long> countDownMap = getCountDownMap(((endTime.getTime() - nowDate.getTime()) / 1000));
            result.append(ResManager.loadKDString("{0}天{1}小时{2}分{3}秒", "BizDataBillEdit_10", "swc-hpdi-business",countDownMap.get("day"),countDownMap.get("hour"),countDownMap.get("minute"),countDownMap.get("second")));
        }
        return result.toString();
    }

    /**
     * @Description 秒转换为倒计时map
     * @Param [totalSeconds]
     * @return java.util.Map<java.lang.String, java.lang.Long>
     */
    private static Map<String, Long> getCountDownMap(long totalSeconds) {
        // Carries seconds into minutes, minutes into hours and hours into days only when each
        // reaches its base: 93784 s gives 1563 min 4 s, then 26 h 3 min, then 1 day 2 h. Zero or
        // negative input leaves every unit at 0.
        Map<String, Long> result = Maps.newHashMapWithExpectedSize(4);
        long second = 0L, minute = 0L, hour = 0L, day = 0L;
        if (totalSeconds > 0) {
            // 从秒开始
            second = totalSeconds;
            // 如果秒超过60，则往上递进
            if (second >= 60) {
                minute = second / 60;
                second = second % 60;
                // 如果分钟超过60，则往上递进
                if (minute >= 60) {
                    hour = minute / 60;
                    minute = minute % 60;
                    // 如果小时超过24，则往上递进
                    if (hour >= 24) {
                        day = hour / 24;
                        hour = hour % 24;
                    }
                }
            }
        }
        result.put("second", second);
        result.put("minute", minute);
        result.put("hour", hour);
        result.put("day", day);
        return result;
    }

    /**
     * @Description 批量生效选择业务项组是否包含循环项
     * @Param [id]
     * @return boolean
     */
    public static boolean isContainLoopItem(long id) {
        // 1.获取业务项组详情
        DynamicObject bizItemGroupInfo = getBizItemGroupDetail(id);
        // True when any item of the group has status C, enable 1 and cycle 1; a missing group, an
        // id of 0 or a group without items gives false.
        if (bizItemGroupInfo == null || bizItemGroupInfo.getLong("id") == 0) {
            logger.info("BizDataBillEdit.isContainLoopItem:query hsbs_bizitemgroup is empty");
            return false;
        }
        DynamicObjectCollection bizItems = bizItemGroupInfo.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(bizItems)) {
            return false;
        }
        // 2.是否包含循环项
        boolean isMatch = bizItems.stream().anyMatch(item -> {
            String status = item.getString("bizitem.status");
            String enable = item.getString("bizitem.enable");
            String cycle = item.getString("bizitem.cycle");
            return SWCStringUtils.equals(status, "C") && SWCStringUtils.equals(enable, "1") && SWCStringUtils.equals(cycle, "1");
        });
        if (!isMatch) {
            // 没有循环项
            return false;
        }
        return true;
    }

    /**
     * @Description 获取业务项组详情
     * @Param [bizItemGroupId]
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject getBizItemGroupDetail(long bizItemGroupId) {
        // An id of 0 and failed or empty lookups all give null; exceptions are logged, not
        // rethrown. Only the first returned group is used.
        if(bizItemGroupId == 0){
            return null;
        }
        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add((Long)bizItemGroupId);
        DynamicObject[] itemGroupList = null;
        try {
            itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
        } catch (Exception exception){
            logger.error("BizDataBillEdit getBizItemGroupById Exception:{0}", exception);
        }
        if(itemGroupList == null || itemGroupList.length < 1){
            return null;
        }
        return itemGroupList[0];
    }

    /**
     * @Description 远程提交时，通过搜索条件得到未提交的业务数据信息
     * @Param [filterItemList, calPeriod, empPosorgRelIds, bizDataCodes]
     * @return java.util.Map
     */
    public static Map<String, Object> getUnSubmitBizData(List<Long> filterItemList,
                                                         DynamicObject calPeriod,
                                                         Collection<Long> empPosorgRelIds,
                                                         Collection<String> bizDataCodes) {
        // 获取未提交的业务数据
        QFilter entFilter = new QFilter("empposorgrel", "in", empPosorgRelIds);
        // Remote-submit variant over many people: entries whose code is in bizDataCodes are
        // dropped before grouping, and instead of a bill-number map it returns "billNoMap" (bill
        // id to bill row, first kept on duplicates) and "bizDataColl", the entry rows of bills
        // that passed the status and period filter.
        entFilter.and("entryentity.bizitem", "in", filterItemList);
        entFilter.and("entryentity.bizitem.cycle", "=", '0');
        SWCDataServiceHelper entHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        DynamicObjectCollection entCollection = entHelper.queryOriginalCollection("id, bizdatabillid, bizdatacode, empposorgrel.id, empposorgrel.person.name, entryentity.bizitem, entryentity.bizitem.cycle, entryentity.bizitem.id, entryentity.effectivedate",
                entFilter.toArray());
        List<DynamicObject> filterEntCol = entCollection.stream().filter(ent -> !bizDataCodes.contains(ent.getString("bizdatacode"))).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> entMap = filterEntCol.stream().collect(Collectors.groupingBy(ent -> ent.getLong("bizdatabillid")));
        QFilter filter2 = new QFilter("id", "in", entMap.keySet());
        // 排除单据状态C、E、F
        filter2.and("billstatus", "not in", new String[]{"C", "E", "F"});
        // 核算周期相同
        if(!SWCObjectUtils.isEmpty(calPeriod)){
            filter2.and("calperiod", "=", calPeriod.getLong("id"));
        }
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        DynamicObjectCollection billCollection =  helper.queryOriginalCollection("billno, id", new QFilter[]{filter2});
        Map<Long, DynamicObject> billNoMap = billCollection.stream().collect(Collectors.toMap(bill -> bill.getLong("id"), bill->bill, (k1, k2) -> k1));
        List<DynamicObject> bizDataColl = new ArrayList<>(  10 );
        for (Map.Entry<Long, List<DynamicObject>> entry : entMap.entrySet()) {
            if(billNoMap.containsKey((entry.getKey()))){
                bizDataColl.addAll(entry.getValue());
            }
        }
        Map<String, Object> result = new HashMap<>(16);
        result.put("billNoMap", billNoMap);
        result.put("bizDataColl", bizDataColl);
        return result;
    }

    /**
     * @Description Map<String, Map<String, Object>>的Key->业务数据编码,value该业务数据的返回状态（如果存在）
     * @Param [resp]
     * @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.Object>>
     */
    public static Map<String, Map<String, Object>> getBizDataCodeResultMap(Map<String, Object> resp) {
        // Returns null, not an empty map, when the reply is empty, not successful or has no
        // results; duplicate codes keep the first result.
        Map<String, Map<String, Object>> bizDataCodeResultMap = null;
        // 从返回值map中获取业务数据结果列表
        if (MapUtils.isNotEmpty(resp) && "true".equals(resp.get("success").toString())) {
            List<Map<String, Object>> resultDelList = (List<Map<String, Object>>) resp.get("result");
            if (!CollectionUtils.isEmpty(resultDelList)) {
                bizDataCodeResultMap = resultDelList.stream().collect(Collectors.toMap(map -> (String)map.get("bizdatacode"), map -> map, (k1, k2) -> k1));
            }
        }
        return bizDataCodeResultMap;
    }

    /**
     * @Description 获取业务组织维度权限
     * @Param
     * @return
     */
    public static QFilter getOrgFilterBizOrgPerm() {
        // Null means the user holds permission for all organisations and no filter applies;
        // otherwise the filter limits item groups to base data usable by the permitted
        // organisations. The permission arguments are fixed and shared with hasOrgPermission.
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "0NXW1VOPH+QV", "hpdi_bizdatabill", "47150e89000000ac");
        if(permOrgResult.hasAllOrgPerm()){
            // 有全部权限的角色，不返回过滤条件
            return null;
        }else {
            List<Long> allOrgList = permOrgResult.getHasPermOrgs();
            QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemgroup", allOrgList, true);
            return orgFilter;
        }
    }

    /**
     * @Description 返回业务项组id的查询过滤
     * @Param []
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter assembleOrgFilterByBizOrgPerm() {
        // Turns the organisation filter into a filter on item group ids; when no group qualifies
        // it returns 1 != 1, a filter that matches nothing, so an empty result never becomes an
        // open filter.
        QFilter filter = getOrgFilterBizOrgPerm();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        DynamicObject[] dys = helper.query("id", new QFilter[]{filter});
        if(SWCArrayUtils.isEmpty(dys)) {
            return new QFilter("1","!=",1);
        }
        List<Long> bizItemGroupIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        return new QFilter("bizitemgroup","in",bizItemGroupIds);
    }

    /**
     * @Description 当前组织是否有操作权限，false表示没有权限
     * @Param [orgId]
     * @return boolean
     */
    public static boolean hasOrgPermission(Long orgId) {
        // True with all-organisation permission or when orgId is among the permitted
        // organisations; a null permitted list gives false.
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "0NXW1VOPH+QV", "hpdi_bizdatabill", "47150e89000000ac");
        if(permOrgResult.hasAllOrgPerm()){
            return true;
        }else {
            List<Long> orgIDList = permOrgResult.getHasPermOrgs();
            if(null != orgIDList && orgIDList.contains(orgId) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @Description 获取默认业务数据规则
     * @Param []
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject queryDefaultBizDataObjRule() {
        // Loads one rule that is default, enabled and the current version, selecting every
        // property of the rule entity.
        SWCDataServiceHelper bdroHelper = HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER;
        QFilter filter = new QFilter("default", "=", "1");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");
        DynamicObject bizDataRuleObj = bdroHelper.queryOne(SWCHisBaseDataHelper.getSelectProperties("hsbs_bizdataobjrule"), filter.toArray());
        return bizDataRuleObj;
    }

    /**
     * @Description 当前组织下有权限的业务项
     * @Param [orgId, bizItemIds]
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getBizItemIdsHasPerm(Long orgId, Set<Long> bizItemIds){
       // Keeps those of bizItemIds that pass the base-data filter for orgId; ids not found or not
       // permitted are dropped.
       Set<Long> hasPermBizItemIds = new HashSet<>(bizItemIds.size());
       QFilter filter = new QFilter("id", "in", bizItemIds);
       filter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId));
       SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
       DynamicObject[] bizItemArr = helper.query("id", new QFilter[]{filter});
       for(DynamicObject bizItem : bizItemArr) {
           hasPermBizItemIds.add(bizItem.getLong("id"));
       }
       return hasPermBizItemIds;
    }

    /**
     * @Description 根据业务数据维度id得到业务数据维度对象
     * @Param
     * @return
     */
    public static List<DynamicObject> getBizDataDimByIds(List<Long> bizDataDimIds) {
        // Empty input gives an empty list without running a query; otherwise all properties of the
        // dimension entity are loaded.
        List<DynamicObject> bizDataDims = new ArrayList<>(10);
        if(CollectionUtils.isEmpty(bizDataDimIds)) {
            return bizDataDims;
        }
        QFilter filter = new QFilter("id", "in", bizDataDimIds);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizdatadim");
        DynamicObject[] bizDataDimArr = helper.query(SWCHisBaseDataHelper.getSelectProperties("hsbs_bizdatadim"), new QFilter[]{filter});
        bizDataDims.addAll(Arrays.asList(bizDataDimArr));
        return bizDataDims;
    }

    /**
     * A null argument yields the other one, so two nulls give null; equal dates return date1.
     */
    public static Date getMaxDate(Date date1, Date date2) {
        if(date1 == null) {
            return date2;
        }
        if(date2 == null) {
            return date1;
        }
        Date res = date1.before(date2) ? date2 : date1;
        return res;
    }

    /**
     * Same null handling as getMaxDate; equal dates return date2.
     */
    public static Date getMinDate(Date date1, Date date2) {
        if(date1 == null) {
            return date2;
        }
        if(date2 == null) {
            return date1;
        }
        Date res = date1.before(date2) ? date1 : date2;
        return res;
    }

}
