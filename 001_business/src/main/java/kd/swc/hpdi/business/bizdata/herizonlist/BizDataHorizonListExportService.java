/*
 * Builds a paged Excel export of business data records in horizontal layout, where each record
 * becomes one row and each business item becomes an extra column. getExportData loads one page of
 * records and flattens each record into a map. The map keys are the same strings getExportHeaders
 * uses as column keys, and item values are merged in by record id. getExportHeaders returns an
 * ordered map from column key to localized title. write2ExportHead writes that map as row 0, and
 * write2ExportContent writes data rows from beginIndex, using the header order to pick each cell's
 * value. The same header map must go to both writers so that titles and values share column
 * indexes.
 */
package kd.swc.hpdi.business.bizdata.herizonlist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hpdi.common.constants.BillTypeEnum;
import kd.swc.hpdi.common.constants.BizDataOverDueEnum;
import kd.swc.hpdi.common.constants.BizDataSubmissionEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 业务数据横向列表
 **/
public class BizDataHorizonListExportService {

    /**
     * Map key under which an item-info map carries its data type ("num", "amount", "date" or
     * text); getDefaultCellStyle and getCellStyleKey read it together with "scale".
     */
    private static final Object DATATYPE = "dataType";// 标记字段的数据类型

    /**
     * Returns one map per loaded record, keyed like getExportHeaders so write2ExportContent can
     * find each column's value. The param map must hold "isRollBackPage" as a Boolean because it
     * is unboxed directly. When that flag is true, the param map must also hold "usageStatusMap"
     * keyed by record code. Record fields are filled first, and item values are merged into the
     * rows afterwards by record id.
     */
    public List<Map<String, Object>> getExportData(QFilter[] filters, Long bizItemGroupId, int currentPage, int pageSize,
                                                   Map<String, Object> param) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Collects the ids of this page only, so the item entries fetched below belong to the rows
        // being exported and not to the whole filtered set.
        Set<Long> bizDataRecordIdSet = new HashSet<>(16);
        boolean isRollBackPage = (boolean) param.get("isRollBackPage");
        // 算薪使用状态
        Map<String, String> usMap = (Map<String, String>) param.get("usageStatusMap");
        // 业务数据查询
        String fields = buildExportQuerySql();
        // Records are ordered by descending id and cut by currentPage and pageSize, so successive
        // page numbers walk one fixed order. The loaded properties come from buildExportQuerySql,
        // and every path read in buildBizDataRecordData hangs off them.
        DynamicObject[] coll = BusinessDataServiceHelper.load(
                "hpdi_bizdatarecord",
                fields,
                filters,
                "id desc", currentPage, pageSize);
        int size = coll.length;
        // 序号用当前页*页大小+1
        int seq = currentPage * pageSize + 1;
        for (int i = 0; i < size; i++) {
            DynamicObject bizDataRecordObj = coll[i];
            bizDataRecordIdSet.add(bizDataRecordObj.getLong("id"));
            Map<String, Object> valueMap = new HashMap<>(30);
            // 业务数据字段赋值
            buildBizDataRecordData(valueMap, bizDataRecordObj);
            valueMap.put("fseq", seq); // 序号
            // "id" has no header column, so it is never written to a cell; buildBizItemData uses
            // it to find the row that an item value belongs to.
            valueMap.put("id", bizDataRecordObj.getLong("id")); // 用于匹配业务数据条目
            seq++;
            // The usage status is looked up by the record's code. A code missing from the map
            // stores null, and the content writer leaves that cell blank.
            if (isRollBackPage) {
                // 算薪使用状态赋值
                valueMap.put("usagestatus", usMap.get(bizDataRecordObj.getString("bizdatacode")));
            }
            dataList.add(valueMap);
        }
        // 查询业务数据条目
        BizDataHorizonRecordHelper bizDataRecordListHelper = new BizDataHorizonRecordHelper();
        // Entries are fetched for exactly the ids collected above. Merging runs only when
        // something came back, so a page without entries returns record fields alone.
        DynamicObject[] nonBizDatas = bizDataRecordListHelper.getNonBizDataRecordDatasByIds(bizDataRecordIdSet);
        if (nonBizDatas != null && nonBizDatas.length > 0) {
            // 处理业务数据条目
            buildBizItemData(dataList, nonBizDatas);
        }
        return dataList;
    }

    /**
     * 处理业务数据条目
     * @param dataList
     * @param nonBizDatas
     */
    private void buildBizItemData(List<Map<String, Object>> dataList, DynamicObject[] nonBizDatas) {

        // 业务数据条目缓存数据
        Map<Long, Map<String, String>> cacheNonBizDataMap = new HashMap<>(16);
        // Works in two passes. The first pass groups the entries into one map per record id, from
        // item number to value. The second pass copies each group into the row map carrying the
        // same "id".
        for (DynamicObject nonBizDataObj : nonBizDatas) {
            DynamicObject bizItemObj = nonBizDataObj.getDynamicObject("bizitem");
            // An entry whose item reference is empty is skipped, so it contributes no value and
            // the cell for that item stays blank.
            if (!SWCObjectUtils.isEmpty(bizItemObj)) { // 业务数据条目未被删除
                String bizItemNumber = bizItemObj.getString("number");
                long bizDataRecordId = nonBizDataObj.getLong("bizdatarecord.id");
                String bizItemVal = nonBizDataObj.getString("value");
                // 同一条业务数据对应的非业务数据条目构建到一个Map中
                Map<String, String> valMap = cacheNonBizDataMap.get(bizDataRecordId);
                // A record's first entry creates its map, and later entries for the same record
                // add to it. If one record has two entries with the same item number, the value
                // read last wins.
                if (null == valMap || valMap.size() == 0) {
                    valMap = new HashMap<>(1);
                }
                valMap.put(bizItemNumber, bizItemVal);
                cacheNonBizDataMap.put(bizDataRecordId, valMap);
            }
        }
        for (Map<String, Object> bizDataRecordMap : dataList) {
            Long bizDataRecordId = (Long) bizDataRecordMap.get("id");
            // Rows without an "id" cannot be matched to entries and keep only their record fields.
            if (null == bizDataRecordId) {
                continue;
            }
            Map<String, String> valMap = cacheNonBizDataMap.get(bizDataRecordId);
            if (null == valMap || valMap.size() == 0) {
                continue;
            }
            for (Map.Entry<String, String> entry : valMap.entrySet()) {
                String bizItemNumber = entry.getKey();
                String bizItemVal = entry.getValue();
                // Item numbers are lower-cased here and in getExportHeaders, so row key and column
                // key match regardless of case. For example, item "SAL001" lands under "sal001" in
                // both maps.
                bizDataRecordMap.put(bizItemNumber.toLowerCase(), bizItemVal);
            }
        }
    }

    /**
     * 构建业务数据数据factor
     *
     * @param valueMap
     * @param bizDataRecordObj
     */
    private void buildBizDataRecordData(Map<String, Object> valueMap, DynamicObject bizDataRecordObj) {

        // 人员工号
        String empposorgrelPersonNumber = bizDataRecordObj.getString("empposorgrel.person.number");
        // Each value is stored under its own property path, and the same path is the column key in
        // getExportHeaders. Dates are turned into text here, so most values reaching the writer
        // are strings.
        valueMap.put("empposorgrel.person.number", empposorgrelPersonNumber);
        // 人员姓名
        String empposorgrelPersonName = bizDataRecordObj.getString("empposorgrel.person.name");
        valueMap.put("empposorgrel.person.name", empposorgrelPersonName);
        // 行政组织
        String adminorgName = bizDataRecordObj.getString("adminorg.name");
        valueMap.put("adminorg.name", adminorgName);
        // 薪资核算组
        String payrollgrpName = bizDataRecordObj.getString("payrollgrp.name");
        valueMap.put("payrollgrp.name", payrollgrpName);
        // 职位
        String empposorgrelJobName = bizDataRecordObj.getString("empposorgrel.job.name");
        valueMap.put("empposorgrel.job.name", empposorgrelJobName);
        // 是否主任职
        String empposorgrelIsprimary = bizDataRecordObj.getString("empposorgrel.isprimary");
        // The raw flag is replaced by localized yes/no text through empposorgrelIsprimarySwitch.
        valueMap.put("empposorgrel.isprimary", empposorgrelIsprimarySwitch(empposorgrelIsprimary));
        // 任职类型
        String empposorgrelPostypeName = bizDataRecordObj.getString("empposorgrel.postype.name");
        valueMap.put("empposorgrel.postype.name", empposorgrelPostypeName);
        // 任职状态
        String empposorgrelPosstatusName = bizDataRecordObj.getString("empposorgrel.posstatus.name");
        valueMap.put("empposorgrel.posstatus.name", empposorgrelPosstatusName);
        // 任职开始日期
        Object empposorgrelStartdate = bizDataRecordObj.get("empposorgrel.startdate");
        // Date-only fields are formatted as yyyy-MM-dd. A value that is null or not a Date is
        // stored unchanged, and a null value leaves its cell blank.
        if (null != empposorgrelStartdate && (empposorgrelStartdate instanceof Date)) {
            empposorgrelStartdate = SWCDateTimeUtils.format((Date) empposorgrelStartdate, "yyyy-MM-dd");
        }
        valueMap.put("empposorgrel.startdate", empposorgrelStartdate);
        // 任期结束日期
        Object empposorgrelSysenddate = bizDataRecordObj.get("empposorgrel.sysenddate");
        if (null != empposorgrelSysenddate && (empposorgrelSysenddate instanceof Date)) {
            empposorgrelSysenddate = SWCDateTimeUtils.format((Date) empposorgrelSysenddate, "yyyy-MM-dd");
        }
        valueMap.put("empposorgrel.sysenddate", empposorgrelSysenddate);
        // 所属公司
        String empposorgrelCompanyName = bizDataRecordObj.getString("empposorgrel.company.name");
        valueMap.put("empposorgrel.company.name", empposorgrelCompanyName);
        // 岗位名称
        String empposorgrelPositionName = bizDataRecordObj.getString("empposorgrel.position.name");
        valueMap.put("empposorgrel.position.name", empposorgrelPositionName);
        // 变动类型
        String empposorgrelVariationtypeName = bizDataRecordObj.getString("empposorgrel.variationtype.name");
        valueMap.put("empposorgrel.variationtype.name", empposorgrelVariationtypeName);
        // 考察开始日期
        Object empposorgrelStartprobation = bizDataRecordObj.get("empposorgrel.startprobation");
        if (null != empposorgrelStartprobation && (empposorgrelStartprobation instanceof Date)) {
            empposorgrelStartprobation = SWCDateTimeUtils.format((Date) empposorgrelStartprobation, "yyyy-MM-dd");
        }
        valueMap.put("empposorgrel.startprobation", empposorgrelStartprobation);
        // 考察结束日期
        Object empposorgrelEndprobation = bizDataRecordObj.get("empposorgrel.endprobation");
        if (null != empposorgrelEndprobation && (empposorgrelEndprobation instanceof Date)) {
            empposorgrelEndprobation = SWCDateTimeUtils.format((Date) empposorgrelEndprobation, "yyyy-MM-dd");
        }
        valueMap.put("empposorgrel.endprobation", empposorgrelEndprobation);
        // 常驻工作地
        String empposorgrelWorkplaceName = bizDataRecordObj.getString("empposorgrel.workplace.name");
        valueMap.put("empposorgrel.workplace.name", empposorgrelWorkplaceName);
        // 薪资档案编号
        String salaryfileNumber = bizDataRecordObj.getString("salaryfile.number");
        valueMap.put("salaryfile.number", salaryfileNumber);
        // 单据类型
        String billtype = bizDataRecordObj.getString("billtype");
        // Code values such as bill type, status, submission and overdue are stored as their enum
        // descriptions, so the sheet shows readable text instead of codes.
        valueMap.put("billtype", BillTypeEnum.getDesc(billtype));
        // 状态
        String bizdatastatus = bizDataRecordObj.getString("bizdatastatus");
        valueMap.put("bizdatastatus", BizDataStatusEnum.getDesc(bizdatastatus));
        // 异常原因
        String errormsg = bizDataRecordObj.getString("errormsg");
        valueMap.put("errormsg", errormsg);
        // 生效日起
        Object effectivedate = bizDataRecordObj.get("effectivedate");
        if (null != effectivedate && (effectivedate instanceof Date)) {
            effectivedate = SWCDateTimeUtils.format((Date) effectivedate, "yyyy-MM-dd");
        }
        valueMap.put("effectivedate", effectivedate);
        // 失效日起
        Object expirydate = bizDataRecordObj.get("expirydate");
        if (null != expirydate && (expirydate instanceof Date)) {
            expirydate = SWCDateTimeUtils.format((Date) expirydate, "yyyy-MM-dd");
        }
        valueMap.put("expirydate", expirydate);
        // 币别
        String currencyName = bizDataRecordObj.getString("currency.name");
        valueMap.put("currency.name", currencyName);
        // 频度
        String calfrequencyName = bizDataRecordObj.getString("calfrequency.name");
        valueMap.put("calfrequency.name", calfrequencyName);
        // 备注
        String description = bizDataRecordObj.getString("description");
        valueMap.put("description", description);
        // 业务归属日期
        Object bizdate = bizDataRecordObj.get("bizdate");
        if (null != bizdate && (bizdate instanceof Date)) {
            // The time fields bizdate, submitdate, calsalarydate, createtime and modifytime use
            // the one-argument format, which applies the utility's default pattern instead of the
            // date-only one.
            bizdate = SWCDateTimeUtils.format((Date) bizdate);
        }
        valueMap.put("bizdate", bizdate);
        // 提报时间
        Object submitdate = bizDataRecordObj.get("submitdate");
        if (null != submitdate && (submitdate instanceof Date)) {
            submitdate = SWCDateTimeUtils.format((Date) submitdate);
        }
        valueMap.put("submitdate", submitdate);
        // 推送算薪时间
        Object calsalarydate = bizDataRecordObj.get("calsalarydate");
        if (null != calsalarydate && (calsalarydate instanceof Date)) {
            calsalarydate = SWCDateTimeUtils.format((Date) calsalarydate);
        }
        valueMap.put("calsalarydate", calsalarydate);
        // 所在薪资期间
        String calperiodName = bizDataRecordObj.getString("calperiod.name");
        valueMap.put("calperiod.name", calperiodName);
        // 期间开始日期
        Object calperiodStartdate = bizDataRecordObj.get("calperiod.startdate");
        if (null != calperiodStartdate && (calperiodStartdate instanceof Date)) {
            calperiodStartdate = SWCDateTimeUtils.format((Date) calperiodStartdate, "yyyy-MM-dd");
        }
        valueMap.put("calperiod.startdate", calperiodStartdate);
        // 期间结束日期
        Object calperiodEnddate = bizDataRecordObj.get("calperiod.enddate");
        if (null != calperiodEnddate && (calperiodEnddate instanceof Date)) {
            calperiodEnddate = SWCDateTimeUtils.format((Date) calperiodEnddate, "yyyy-MM-dd");
        }
        valueMap.put("calperiod.enddate", calperiodEnddate);
        // 业务数据识别号
        String bizdatacode = bizDataRecordObj.getString("bizdatacode");
        valueMap.put("bizdatacode", bizdatacode);
        // 业务数据模板
        String bizitemgroupName = bizDataRecordObj.getString("bizitemgroup.name");
        valueMap.put("bizitemgroup.name", bizitemgroupName);
        // 提报方式
        String submission = bizDataRecordObj.getString("submission");
        valueMap.put("submission", BizDataSubmissionEnum.getDesc(submission));
        // 变更描述
        String updateddesc = bizDataRecordObj.getString("updateddesc");
        // getExportHeaders has no "updateddesc" column, so this value is carried in the row map
        // but is not written to any cell.
        valueMap.put("updateddesc", updateddesc);
        // 关联单据
        String applyno = bizDataRecordObj.getString("applyno");
        valueMap.put("applyno", applyno);
        // 创建时间
        Object createtime = bizDataRecordObj.get("createtime");
        if (null != createtime && (createtime instanceof Date)) {
            createtime = SWCDateTimeUtils.format((Date) createtime);
        }
        valueMap.put("createtime", createtime);
        // 最后修改时间
        Object modifytime = bizDataRecordObj.get("modifytime");
        if (null != modifytime && (modifytime instanceof Date)) {
            modifytime = SWCDateTimeUtils.format((Date) modifytime);
        }
        valueMap.put("modifytime", modifytime);
        // 超期标识
        String overdue = bizDataRecordObj.getString("overdue");
        valueMap.put("overdue", BizDataOverDueEnum.getDesc(overdue));
    }

    /**
     * Maps "0" to localized "no" and "1" to localized "yes". Any other value, including null,
     * gives an empty string, which the content writer skips as blank.
     */
    private String empposorgrelIsprimarySwitch(String empposorgrelIsprimary) {
        if (SWCStringUtils.equals("0", empposorgrelIsprimary)) {
            return ResManager.loadKDString("否", "BizDataHorizonListExportService_41", "swc-hpdi-business", new Object[0]);
        } else if (SWCStringUtils.equals("1", empposorgrelIsprimary)) {
            return ResManager.loadKDString("是", "BizDataHorizonListExportService_42", "swc-hpdi-business", new Object[0]);
        } else {
            return "";
        }
    }

    private String buildExportQuerySql() {
        // Lists the top-level properties to load. buildBizDataRecordData reads nested paths under
        // these roots, such as empposorgrel.person.number and calperiod.startdate, so a new column
        // whose root is not listed here would need that root added.
        String fields = "empposorgrel," +
                "adminorg," +
                "payrollgrp," +
                "salaryfile," +
                "bizdatastatus," +
                "errormsg," +
                "effectivedate," +
                "expirydate," +
                "currency," +
                "calfrequency," +
                "description," +
                "bizdate," +
                "submitdate," +
                "calsalarydate," +
                "calperiod," +
                "bizdatacode," +
                "bizitemgroup," +
                "submission," +
                "billtype," +
                "updateddesc," +
                "applyno," +
                "createtime," +
                "modifytime," +
                "overdue";
        return fields;
    }

    /**
     * 获取导出列表表列头
     */
    public Map<String, String> getExportHeaders(DynamicObjectCollection bizItemColl, boolean isRollBackPage) {
        // Insertion order of this LinkedHashMap is the column order of the sheet. Both the header
        // writer and the content writer iterate it, so passing the same map to each keeps titles
        // over their values.
        Map<String, String> headerMap = new LinkedHashMap<>(50);
        headerMap.put("fseq", ResManager.loadKDString("序号", "BizDataHorizonListExportService_0", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.person.number", ResManager.loadKDString("工号", "BizDataHorizonListExportService_1", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.person.name", ResManager.loadKDString("姓名", "BizDataHorizonListExportService_2", "swc-hpdi-business", new Object[0]));
        headerMap.put("adminorg.name", ResManager.loadKDString("行政组织", "BizDataHorizonListExportService_3", "swc-hpdi-business", new Object[0]));
        headerMap.put("payrollgrp.name", ResManager.loadKDString("薪资核算组", "BizDataHorizonListExportService_4", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.job.name", ResManager.loadKDString("职位", "BizDataHorizonListExportService_5", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.isprimary", ResManager.loadKDString("是否主任职", "BizDataHorizonListExportService_6", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.postype.name", ResManager.loadKDString("任职类型", "BizDataHorizonListExportService_7", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.posstatus.name", ResManager.loadKDString("任职状态", "BizDataHorizonListExportService_8", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.startdate", ResManager.loadKDString("任职开始日期", "BizDataHorizonListExportService_9", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.sysenddate", ResManager.loadKDString("任期结束日期", "BizDataHorizonListExportService_10", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.company.name", ResManager.loadKDString("所属公司", "BizDataHorizonListExportService_11", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.position.name", ResManager.loadKDString("岗位名称", "BizDataHorizonListExportService_12", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.variationtype.name", ResManager.loadKDString("变动类型", "BizDataHorizonListExportService_13", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.startprobation", ResManager.loadKDString("考察开始日期", "BizDataHorizonListExportService_14", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.endprobation", ResManager.loadKDString("考察结束日期", "BizDataHorizonListExportService_15", "swc-hpdi-business", new Object[0]));
        headerMap.put("empposorgrel.workplace.name", ResManager.loadKDString("常驻工作地", "BizDataHorizonListExportService_16", "swc-hpdi-business", new Object[0]));
        headerMap.put("salaryfile.number", ResManager.loadKDString("薪资档案", "BizDataHorizonListExportService_17", "swc-hpdi-business", new Object[0]));
        headerMap.put("billtype", ResManager.loadKDString("单据类型", "BizDataHorizonListExportService_18", "swc-hpdi-business", new Object[0]));
        headerMap.put("bizdatastatus", ResManager.loadKDString("业务数据状态", "BizDataHorizonListExportService_19", "swc-hpdi-business", new Object[0]));
        headerMap.put("errormsg", ResManager.loadKDString("异常原因", "BizDataHorizonListExportService_20", "swc-hpdi-business", new Object[0]));
        // Item columns sit between the fixed employee columns and the date columns. Entries with
        // an empty item reference are skipped. A repeated item number keeps the column position
        // where it was first inserted and takes the name written last.
        for (DynamicObject bizItemObj : bizItemColl) {
            DynamicObject bizItemInfo = bizItemObj.getDynamicObject("bizitem");
            if (SWCObjectUtils.isEmpty(bizItemInfo)) {
                continue;
            }
            String bizItemNumber = bizItemInfo.getString("number");
            String bizItemName = bizItemInfo.getString("name");
            headerMap.put(bizItemNumber.toLowerCase(), bizItemName);
        }
        headerMap.put("effectivedate", ResManager.loadKDString("生效日期", "BizDataHorizonListExportService_21", "swc-hpdi-business", new Object[0]));
        headerMap.put("expirydate", ResManager.loadKDString("失效日期", "BizDataHorizonListExportService_22", "swc-hpdi-business", new Object[0]));
        headerMap.put("currency.name", ResManager.loadKDString("币别", "BizDataHorizonListExportService_23", "swc-hpdi-business", new Object[0]));
        headerMap.put("calfrequency.name", ResManager.loadKDString("频度", "BizDataHorizonListExportService_24", "swc-hpdi-business", new Object[0]));
        headerMap.put("description", ResManager.loadKDString("备注", "BizDataHorizonListExportService_25", "swc-hpdi-business", new Object[0]));
        headerMap.put("bizdate", ResManager.loadKDString("业务归属日期", "BizDataHorizonListExportService_26", "swc-hpdi-business", new Object[0]));
        headerMap.put("submitdate", ResManager.loadKDString("提报时间", "BizDataHorizonListExportService_27", "swc-hpdi-business", new Object[0]));
        // The usage status column is added only on the rollback page, which matches getExportData
        // filling "usagestatus" only when the same flag is set.
        if (isRollBackPage) {
            headerMap.put("usagestatus", ResManager.loadKDString("算薪使用状态", "BizDataHorizonListExportService_43", "swc-hpdi-business", new Object[0]));
        }
        headerMap.put("calsalarydate", ResManager.loadKDString("推送算薪时间", "BizDataHorizonListExportService_28", "swc-hpdi-business", new Object[0]));
        headerMap.put("calperiod.name", ResManager.loadKDString("所在薪资期间", "BizDataHorizonListExportService_29", "swc-hpdi-business", new Object[0]));
        headerMap.put("calperiod.startdate", ResManager.loadKDString("期间开始日期", "BizDataHorizonListExportService_30", "swc-hpdi-business", new Object[0]));
        headerMap.put("calperiod.enddate", ResManager.loadKDString("期间结束日期", "BizDataHorizonListExportService_31", "swc-hpdi-business", new Object[0]));
        headerMap.put("bizdatacode", ResManager.loadKDString("业务数据识别号", "BizDataHorizonListExportService_32", "swc-hpdi-business", new Object[0]));
        headerMap.put("bizitemgroup.name", ResManager.loadKDString("业务数据模板", "BizDataHorizonListExportService_33", "swc-hpdi-business", new Object[0]));
        headerMap.put("submission", ResManager.loadKDString("提报方式", "BizDataHorizonListExportService_34", "swc-hpdi-business", new Object[0]));
        headerMap.put("applyno", ResManager.loadKDString("关联单据", "BizDataHorizonListExportService_37", "swc-hpdi-business", new Object[0]));
        headerMap.put("createtime", ResManager.loadKDString("创建时间", "BizDataHorizonListExportService_38", "swc-hpdi-business", new Object[0]));
        headerMap.put("modifytime", ResManager.loadKDString("修改时间", "BizDataHorizonListExportService_39", "swc-hpdi-business", new Object[0]));
        headerMap.put("overdue", ResManager.loadKDString("超期标识", "BizDataHorizonListExportService_40", "swc-hpdi-business", new Object[0]));
        return headerMap;
    }

    /**
     * 导出表头
     *
     * @param sheet
     * @param headerMap
     */
    public Sheet write2ExportHead(SXSSFSheet sheet, Map<String, String> headerMap) {
        // The header becomes a list so that list index i is column i, the same indexing
        // createContentColumn uses for data cells.
        List<Map<String, String>> headList = HeadMapToListMap(headerMap);
        createHeadColumn(sheet.getWorkbook(), sheet, headList);
        return sheet;
    }

    /**
     * Turns each map entry into a two-entry map with "key" and "value", in the input map's
     * iteration order. A LinkedHashMap input therefore keeps the column order set by
     * getExportHeaders.
     */
    public List<Map<String, String>> HeadMapToListMap(Map<String, String> headData) {

        List<Map<String, String>> list = new LinkedList<>();
        for (Map.Entry<String, String> entry : headData.entrySet()) {
            Map<String, String> itemMap = new HashMap<>(2);
            itemMap.put("key", entry.getKey());
            itemMap.put("value", entry.getValue());
            list.add(itemMap);
        }
        return list;
    }

    /**
     * 创建表头
     *
     * @param wb
     * @param sheet
     * @param headList
     */
    private void createHeadColumn(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, String>> headList) {
        // The header is always written to row 0, so content must start at beginIndex 1 or later to
        // avoid landing on the header row.
        int row = 0;
        SXSSFRow headRow = sheet.createRow(row);
        int headSize = headList.size();
        for (int i = 0; i < headSize; i++) {
            if (null != headList.get(i)) {
                SXSSFCell cell = headRow.createCell(i);
                String headString = headList.get(i).get("value");
                cell.setCellValue(headString);
                // 获取表头(默认样式)
                CellStyle headColumnStyle = getHeadColumnStyle(wb);
                cell.setCellStyle(headColumnStyle);
            }
        }
    }

    /**
     * Header cells get thin borders on all four sides, a solid 25% grey fill, left horizontal
     * alignment and centered vertical alignment. The style's hidden flag is also set.
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // 单元格样式
        CellStyle headColumnStyle = wb.createCellStyle();
        // 下边框 粗细
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        // 上边框 粗细
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        // 左边框 粗细
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        // 右边框 粗细
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        //设置前景填充色
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        //设置填充模式
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        //设置水平对齐的样式为居左对齐
        headColumnStyle.setAlignment(HorizontalAlignment.LEFT);
        //设置垂直对齐的样式为居中对齐
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        //设置单元格隐藏
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * 导出内容
     *
     * @param sheet
     * @param beginIndex 起始下标
     */
    public Sheet write2ExportContent(SXSSFSheet sheet, Integer beginIndex, List<Map<String, Object>> exportDataList,
                                     Map<String, String> headerMap) {

        // Uses the same key/value list conversion as the header, so content column i lines up with
        // header column i when the same header map is given.
        List<Map<String, String>> headList = HeadMapToListMap(headerMap);
        createContentColumn(sheet.getWorkbook(), sheet, beginIndex, exportDataList, headList);
        return sheet;
    }

    /**
     * 创建表内容
     *
     * @param wb
     * @param sheet
     * @param beginIndex     起始下标
     * @param exportDataList
     * @param headList
     */
    private void createContentColumn(SXSSFWorkbook wb, SXSSFSheet sheet, Integer beginIndex,
                                     List<Map<String, Object>> exportDataList, List<Map<String, String>> headList) {

        // An empty page writes nothing, not even blank rows, so beginIndex for a later page should
        // not be advanced for it.
        if (exportDataList.isEmpty()) {
            return;
        }
        // 样式缓存 减少自定义样式的重复创建
        Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
        // 从起始行开始创建
        for (int rowIndex = beginIndex; rowIndex < exportDataList.size() + beginIndex; rowIndex++) {
            // Rows run from beginIndex to beginIndex plus list size minus one. For example,
            // beginIndex 1 with three records fills rows 1 to 3, and row r takes record r minus
            // beginIndex.
            SXSSFRow contentRow = sheet.createRow(rowIndex);
            Map<String, Object> exportDataMap = null;
            exportDataMap = exportDataList.get(rowIndex - beginIndex);
            for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                // The cell is created before the value checks, so a missing value still leaves a
                // blank cell in place and later columns keep their positions.
                SXSSFCell columnCell = contentRow.createCell(columnIndex);
                String key = headList.get(columnIndex).get("key");
                if (null == key) {
                    continue;
                }
                Object value = exportDataMap.get(key);
                // Null values and values whose text is empty are skipped. This covers unmatched
                // item columns, an empty yes/no flag and a missing usage status.
                if (null == value || SWCStringUtils.isEmpty(value.toString())) {
                    continue;
                }
                // Because null is passed as the info map, getItemInfo returns null here. Every
                // cell then uses the style keyed "text#0", which is built once per call, and the
                // data type is inferred from the value's class below.
                Map<String, Object> itemInfo = getItemInfo(null, key);
                // 缓存样式map的key
                String cellStyleKey = getCellStyleKey(itemInfo);
                // Styles are cached by data type and scale within one call, so equal keys share
                // one workbook style instead of creating one per cell.
                CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                if (defaultStyle == null) {
                    defaultStyle = getDefaultCellStyle(itemInfo, wb);
                    cellStyleMap.put(cellStyleKey, defaultStyle);
                }

                // String values map to "text", Date to "date" and BigDecimal to "num". Other
                // classes, such as the Integer row number, stay "" and are written through
                // String.valueOf as STRING cells.
                String dataType = "";
                if (null == itemInfo) {
                    if (value instanceof String) {
                        dataType = "text";
                    } else if (value instanceof Date) {
                        dataType = "date";
                    } else if (value instanceof BigDecimal) {
                        dataType = "num";
                    }
                }

                // 解析单元格值
                parseCellValue(columnCell, value, dataType);
                // The cell type is set from the same data type that chose the write branch, so a
                // "num" value is NUMERIC and all other values are STRING.
                columnCell.setCellType(getCellType(dataType));
                columnCell.setCellStyle(defaultStyle);
            }
        }
    }

    /**
     * "num" and "amount" give NUMERIC. "date" gives STRING because parseCellValue writes dates as
     * formatted text. An empty or unknown type also gives STRING.
     */
    public static CellType getCellType(String dataType) {

        if (SWCStringUtils.isEmpty(dataType)) {
            return CellType.STRING;
        }
        if (SWCStringUtils.equals(dataType, "num")) {
            return CellType.NUMERIC;
        } else if (SWCStringUtils.equals(dataType, "date")) {
            return CellType.STRING;
        } else if (SWCStringUtils.equals(dataType, "amount")) {
            return CellType.NUMERIC;
        } else {
            return CellType.STRING;
        }
    }

    /**
     * Writes text as is, dates as yyyy-MM-dd text, and "num" or "amount" values as doubles. Any
     * other type is written through String.valueOf.
     */
    private void parseCellValue(SXSSFCell cell, Object value, String dataType) {

        if (SWCStringUtils.equals(dataType, "text")) {
            cell.setCellValue(value.toString());
        } else if (SWCStringUtils.equals(dataType, "date")) {

            String fmt = "yyyy-MM-dd";
            if (value instanceof Date) {
                String dateStr = SWCDateTimeUtils.format((Date) value, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof Number) {
                // A number is read as epoch milliseconds through the text form of the value. For
                // example, 0 formats to a 1970-01-01 date. Text containing a decimal point, such
                // as a Double's, makes Long.parseLong throw NumberFormatException.
                long dataLong = Long.parseLong(value.toString());
                Date dateValue = new Date(dataLong);
                String dateStr = SWCDateTimeUtils.format(dateValue, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof String) {
                String valueStr = (String) value;
                cell.setCellValue(valueStr);
            } else {
                cell.setCellValue(value.toString());
            }

        } else if (SWCStringUtils.equals(dataType, "num") || SWCStringUtils.equals(dataType, "amount")) {
            // The value is parsed from its text, so a BigDecimal of 1234.50 becomes 1234.5.
            // Non-numeric text throws NumberFormatException.
            cell.setCellValue(Double.parseDouble(value.toString()));
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    /***
     * 根据信息创建相应的样式
     */
    public CellStyle getDefaultCellStyle(Map<String, Object> itemInfoMap, SXSSFWorkbook wb) {
        // Uses the same defaulting as getCellStyleKey: a null map or an empty type means text.
        // This keeps a cached style consistent with the key it is stored under.
        String dataType = "";
        Integer scale = 0;
        // 自定义单元格样式
        CellStyle cellStyle = wb.createCellStyle();
        if (null == itemInfoMap) {
            dataType = "text";
        } else {
            dataType = (String) itemInfoMap.get(DATATYPE);
            scale = (Integer) itemInfoMap.get("scale");
        }

        if (SWCStringUtils.isEmpty(dataType)) {
            dataType = "text";
        }

        // Chooses the number format by data type. Any type that is not "num", "date" or "amount"
        // falls back to the text format.
        if (SWCStringUtils.equals(dataType, "num")) {
            getNumberCellStyle(wb, cellStyle, scale);
        } else if (SWCStringUtils.equals(dataType, "date")) {
            getDateCellStyle(wb, cellStyle);
        } else if (SWCStringUtils.equals(dataType, "amount")) {
            getAmountCellStyle(wb, cellStyle, scale);
        } else {
            getStringCellStyle(wb, cellStyle);
        }
        return cellStyle;
    }

    private static void getStringCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {

        // 设置水平对齐的样式为居左对齐
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        // 设置垂直对齐的样式为居中对齐
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 创建  格式
        DataFormat format = wb.createDataFormat();
        // 文本格式
        String styleStr = "@";
        // "@" is Excel's text format, so content such as employee numbers keeps its leading zeros
        // instead of being read as a number.
        cellStyle.setDataFormat(format.getFormat(styleStr));
    }

    /**
     * Builds a grouped pattern with scale decimal places. Scale 2 gives "#,##0.00", which shows
     * 1234.5 as 1,234.50; scale 0 or below gives "#,##0", which shows whole numbers.
     */
    private void getAmountCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, int scale) {
        // 创建样  格式
        DataFormat format = wb.createDataFormat();
        // 基本的
        String styleStr = "#,##0";
        // 根据scale拼接
        StringBuilder sb = new StringBuilder(styleStr);
        // 如果大于0,加上点后面跟随0
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    private static void getDateCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
        // 设置水平对齐的样式为居左对齐
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        // 设置垂直对齐的样式为居中对齐
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 创建  格式
        DataFormat format = wb.createDataFormat();
        // 短日期
        String styleStr = "yyyy-MM-dd";
        // This format only affects cells holding real dates. Dates written as text by
        // parseCellValue show exactly as written.
        cellStyle.setDataFormat(format.getFormat(styleStr));
    }

    /**
     * Builds the same pattern as getAmountCellStyle, so "num" and "amount" cells display alike;
     * only their cache keys differ.
     */
    private void getNumberCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, int scale) {
        // 创建样  格式
        DataFormat format = wb.createDataFormat();
        // 基本的
        String styleStr = "#,##0";
        // 根据scale拼接
        StringBuilder sb = new StringBuilder(styleStr);
        // 如果大于0,加上点后面跟随0
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    /**
     * 获取key相应的属性信息
     *
     * @param itemInfo 属性的map集合
     */
    private Map<String, Object> getItemInfo(Map<String, Map<String, Object>> itemInfo, String key) {
        // A null or empty info map means no per-column metadata, and the caller then treats the
        // column as text.
        if (null == itemInfo || itemInfo.size() == 0) {
            return null;
        }
        // Scans linearly and returns the first entry whose key equals the column key exactly, or
        // null when none matches.
        for (Map.Entry<String, Map<String, Object>> entry : itemInfo.entrySet()) {
            String itemKey = entry.getKey();
            if (SWCStringUtils.equals(key, itemKey)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 样式缓存的key：数据类型#精度
     */
    public static String getCellStyleKey(Map<String, Object> itemInfoMap) {

        // The key is the data type, a "#" and the scale, for example "num#2", or "text#0" for a
        // null map or empty type. Equal keys must mean equal styles, so any new input read by
        // getDefaultCellStyle has to be added to this key as well.
        StringBuilder keyBuilder = new StringBuilder();
        String dataType = "";
        Integer scale = 0;
        if (null == itemInfoMap) {
            dataType = "text";
        } else {
            dataType = (String) itemInfoMap.get(DATATYPE);
            scale = (Integer) itemInfoMap.get("scale");
        }

        if (SWCStringUtils.isEmpty(dataType)) {
            dataType = "text";
        }
        keyBuilder.append(dataType);
        keyBuilder.append('#');
        // A map without "scale" appends "null", for example "amount#null", which makes that key
        // different from "amount#0".
        keyBuilder.append(scale);
        return keyBuilder.toString();
    }
}
