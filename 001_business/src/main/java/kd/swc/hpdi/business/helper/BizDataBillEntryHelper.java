/*
 * Static helpers for the business-data change bill form and its entry grid. They set which entry
 * columns are shown, editable and required from the bill status, the bill type ("1" add, "2"
 * update) and whether the business item group is laid out horizontally (modeltype "2", one column
 * per business item) or vertically (one bizitem column per row). They fill grid rows from current
 * employment records or from existing business data through a TableValueSetter. They also map grid
 * rows onto stored bill entries and their per-item detail rows, and build F7 list parameters that
 * carry permission filters. Several kinds of state are shared between them. The page cache holds
 * bizItemFields, amountBizItemFields, numBizItemFields, containAmountBizItem, pagerows and
 * pageindex, and getHorizontalBizItemFields writes the item-field keys before other methods read
 * them. The form custom parameter "hideen_entry_fields" records hidden columns, and a per-bill app
 * cache region tracks changed entries.
 */
package kd.swc.hpdi.business.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;
import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;
import kd.sdk.swc.hpdi.common.events.bizdatabill.BizDataAddEntryFieldArgs;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;

/**
 * 变更单分录辅助类
 */
public class BizDataBillEntryHelper implements BizDataBillConstants {

    /**
     * Only bizDataBillDetailUpdateForOldData writes to this logger.
     */
    private static final Log LOGGER = LogFactory.getLog(BizDataBillEntryHelper.class);
    /**
     * Source for the DecimalFormat pattern in dealDetail. Because the digits are all zeros,
     * setScale(p) is exact for any precision p. For example, precision 2 gives the pattern "0.00"
     * and precision 0 gives "0".
     */
    private static final String INITPRECISION = "0.0000000000";

    /**
     * These four columns are switched on or off together per row by setEntryFieldEnable.
     */
    public static final String[] EDITABLE_FIELDS = {"effectivedate", "value", "calfrequency", "remark"};
    /**
     * Employment-record keys in this set are copied by id. The value comes from "<key>.id" and is
     * written to "<key>_id", so "job" reads job.id and fills job_id. This path bypasses getNewKey
     * and getFieldName.
     */
    protected static final Set<String> BASE_DATA_FIELD_SET = new HashSet<>();

    static {
        BASE_DATA_FIELD_SET.add("job");
        BASE_DATA_FIELD_SET.add("company");
        BASE_DATA_FIELD_SET.add("postype");
        BASE_DATA_FIELD_SET.add("position");
    }

    /**
     * 根据单据状态等决定哪些字段显示
     * @param formView
     * @param isApproveNode
     */
    public static void setEntryFieldDisplay(IFormView formView, boolean isApproveNode){
        //统计列字段设为不显示
        formView.setVisible(Boolean.FALSE, "sumcol");

        // Only statuses D and E, or B on an approval node, or C reveal extra columns. Any other
        // status only hides sumcol.
        String billStatus = formView.getModel().getDataEntity().getString("billstatus");
        //状态为D、E，或审批节点下状态为B时，显示审批状态和审批说明
        if("D".equals(billStatus) || "E".equals(billStatus)
                || ("B".equals(billStatus) && isApproveNode)){
            formView.setVisible(Boolean.TRUE, "dataapprovestatus", "approvedesc");
            String entryFields = "dataapprovestatus,approvedesc";
            // Revealed columns are taken out of the hidden-field list as well, so the custom
            // parameter matches what is visible.
            removeCustomParamHideenEntryField(formView, entryFields);
        }
        //状态为C时，显示业务数据状态、错误信息、提交错误等字段
        else if("C".equals(billStatus)){
            formView.setVisible(Boolean.TRUE, "bizdatastatus", "errormsg", "submiterror", "bizdatacode", "enttranssalarystatus");
            String entryFields = "bizdatastatus,errormsg,submiterror,bizdatacode,enttranssalarystatus";
            removeCustomParamHideenEntryField(formView, entryFields);
        }
    }

    /**
     * 根据变更单的类型将不需要的分录字段设置为不显示
     * @param formView
     */
    public static void setEntityFieldVisible(IFormView formView){

        IDataModel dataModel = formView.getModel();
        // Bill type "2" is treated as update and "1" as add. Any other value only reaches
        // setMatchRuleFieldsVisible below.
        String billType = (String) dataModel.getValue("billtype");

        //修改，隐藏周期类型、关联数据、数据编号、查看关联数据、刷新关联数据，显示原始数据编号字段
        if(SWCStringUtils.equals(billType, "2")){
            formView.setVisible(Boolean.FALSE, "iscycle", "relationdata", "bizdatacode",
                    "viewrelationdata", "refreshrelationdata");
            formView.setVisible(Boolean.TRUE, "originalbizdatacode");
            String entryFields = "iscycle,relationdata,bizdatacode,viewrelationdata,refreshrelationdata";
            // Records the hidden columns in the form's custom parameter as well as hiding them in
            // the view.
            setCustomParamHideenEntryField(formView, entryFields);
        } else if(SWCStringUtils.equals(billType, "1")){//新增，隐藏修改失效日期、修改说明和原始数据编号字段
            formView.setVisible(Boolean.FALSE, "updateexpirydate", "updateddesc",
                    "originalbizdatacode");
            String entryFields = "updateexpirydate,updateddesc,originalbizdatacode";
            setCustomParamHideenEntryField(formView, entryFields);
        }
        // Runs for every bill type and decides bizdatadim visibility from the business item
        // group's data rule.
        setMatchRuleFieldsVisible(formView);
    }

    /**
     * 修改业务项目时更新分录的方法
     */
    public static void modifyEntryByChangeBizItem(IFormView formView, MessageBoxClosedEvent event){

        // The message box's custom value is parsed as a JSON object. Its oldBizItemId, rowIndex
        // and datatypeid entries drive the update.
        String customValue = event.getCustomVaule();
        Map<String,Object> customMap = JSON.parseObject(customValue,Map.class);
        Long oldBizItemId = (Long)customMap.computeIfAbsent("oldBizItemId", k -> Long.class);
        Integer rowIndex = (Integer)customMap.computeIfAbsent("rowIndex", k -> Integer.class);
        // MapUtils.getLong yields null when datatypeid is absent, and setEntryCurrency then clears
        // the row's currency.
        Long dataTypeId = MapUtils.getLong(customMap, "datatypeid");
        // The cast is needed because beginInit and endInit belong to AbstractFormDataModel, not to
        // IDataModel.
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();

        // 设置开启批量赋值
        model.beginInit();
        // Yes keeps the newly chosen business item and clears the row's value, currency and dates.
        // Any other answer puts the previous item id back on the row.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            model.setValue("value", null, rowIndex);
            model.setValue("currency", null, rowIndex);
            model.setValue("effectivedate", null, rowIndex);
            model.setValue("expirydate", null, rowIndex);
            model.setValue("remark", null, rowIndex);
            // Called after the currency was cleared, so a system-filled currency is set again for
            // an amount-type item.
            setEntryCurrency(formView,dataTypeId,rowIndex);
        } else {
            model.setValue("bizitem", oldBizItemId, rowIndex);
        }
        // 批量赋值结束
        model.endInit();
        // After the batch ends, the grid is redrawn and the row's editability, required flags and
        // quick-add settings are applied again for the new item.
        formView.updateView("entryentity");
        setEntryFieldEnable(formView);
        setEntryFieldMustInput(formView);
        setFieldsNotQuickAddNew(formView);
    }

    /**
     * 法定币种过滤
     */
    public static QFilter getCurrencyFilter(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent){

        DynamicObjectCollection entryEntities = formView.getModel().getEntryEntity("entryentity");
        //获取当前的行索引并减去真实的起始行索引
        int rowIndex = beforeF7SelectEvent.getRow();
        // The event row is a grid index counted across pages, while the entry collection holds
        // only the current page. For example, with 20 rows per page on page 3, row 45 minus start
        // 40 gives data index 5.
        int startRowIndex = getCurrentPageStartRowIndex(formView);
        int dataIndex = rowIndex - startRowIndex;
        DynamicObject entry = entryEntities.get(dataIndex);
        DynamicObjectCollection currencyColl = new DynamicObjectCollection();
        // In horizontal layout the allowed currencies are the union over every amount-type item
        // column. In vertical layout they come from the row's own business item.
        if(isHorizontalTable(formView)){

            //横向视图获取视图的所有金额字段再判断字段的币种控制方式
            Map<String, DynamicObject> bizItemMap = getHorizontalBizItemMap(formView.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
            List<Long> mulBizItemIds = new ArrayList<>(10);
            // The multi-select item field narrows which columns count. When it is empty, every
            // item in the group is considered.
            MulBasedataDynamicObjectCollection mulBizItemColl = (MulBasedataDynamicObjectCollection) formView.getModel().getDataEntity().get("mulbizitem");
            if(CollectionUtils.isNotEmpty(mulBizItemColl)){
                mulBizItemIds = mulBizItemColl.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            }

            for(Map.Entry<String, DynamicObject> mapEntry : bizItemMap.entrySet()){

                // Skips items left out by a non-empty multi-selection and any item whose data type
                // number is not "1020_S" (amount).
                if((CollectionUtils.isNotEmpty(mulBizItemIds) && !mulBizItemIds.contains(mapEntry.getValue().getLong("id")))
                        || !"1020_S".equals(mapEntry.getValue().getString("datatype.number"))){
                    continue;
                }

                DynamicObjectCollection subCurrencyColl = mapEntry.getValue().getDynamicObjectCollection("currency");
                // One amount item with no currency list makes the whole method return null, so no
                // currency filter is applied even if other items list currencies.
                if(CollectionUtils.isEmpty(subCurrencyColl)){
                    return null;
                }
                currencyColl.addAll(subCurrencyColl);
            }
        }else{
            // The row must already have a business item, because its currency list is read
            // directly.
            DynamicObject bizItemObj = entry.getDynamicObject("bizitem");
            currencyColl = bizItemObj.getDynamicObjectCollection("currency");
        }

        Set<Long> currencyIdSet = new HashSet<>(16);
        for(DynamicObject currency : currencyColl){
            // Each element is a multi-basedata link row, so the currency id is read from
            // fbasedataid_id.
            currencyIdSet.add(currency.getLong("fbasedataid_id"));
        }

        QFilter qFilter = null;
        // An empty id set, for example when the horizontal group has no amount items, returns a
        // null filter rather than one that matches nothing.
        if(currencyIdSet.size() > 0){
            qFilter = new QFilter("id", "in", currencyIdSet);
        }

        return qFilter;
    }

    /**
     * 设置新增类型的分录
     * @param formView 界面对象
     * @param primaryKeyMapList 员工异动ID相关信息
     * @param setter 表值赋值类
     */
    public static void setAddTypeEntry(IFormView formView, List<Map<Object, Object>> primaryKeyMapList, TableValueSetter setter){

        //根据ID获取对应的当前版本任职经历数据
        List<Long> ids = primaryKeyMapList.stream().map(item -> MapUtils.getLong(item, "depempId")).collect(Collectors.toList());
        // Only the current version of each employment record is loaded for the chosen employees.
        QFilter filter = new QFilter("depemp", "in", ids);
        filter.and("iscurrentversion", "=", "1");
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HRPI_EMPPOSORGREL_HELPER;
        // The person and adminorg ids are always copied into each row. The remaining fields serve
        // the optional extra-field mapping below.
        DynamicObject[] empposorgrels = helper.query("id, depemp.id, company.id, position.id, apositiontype, job.id, "
                + "postype.id, person.id, person.number, person.name, isprimary, startdate, enddate, adminorg.id",
                filter.toArray());

        // Keyed by employee id, and when two records share one id the first is kept.
        Map<Long, DynamicObject> map = Arrays.stream(empposorgrels).collect(
                Collectors.toMap((obj -> obj.getLong("depemp.id")), obj -> obj, (k1, k2) -> k1));

        //获取对应数量的变更单分录的业务数据编号
        List<String> bizDataCodes = HPDIServiceUtils.getBizDataCodes("Manual", primaryKeyMapList.size());
        // In the new-entry form this is the parent bill page's cache, so the extra-field list
        // cached there is visible here.
        IPageCache pageCache = getBizDataBillPageCache(formView);
        // The extra-field list is cached per business item group, for example under
        // "bizItemGroupEmpposorgrelFields_123".
        String cacheKey = String.format(Locale.ROOT, "bizItemGroupEmpposorgrelFields_%s", formView.getModel().getDataEntity().getLong("bizitemgroup.id"));
        // The cached value is a Base64-serialized list of employment-record field keys. When it is
        // null or empty, no extra fields are copied.
        List<String> empFields = (List) SerializationUtils.deSerializeFromBase64(pageCache.get(cacheKey));

        // index advances only for rows that are actually added. The data codes are therefore used
        // in order, and any surplus codes from skipped employees go unused.
        int index = 0;
        List<Map<String, Object>> dataList = new ArrayList<>(ids.size());
        for (Map<Object, Object> pkMap : primaryKeyMapList) {

            Long depempId = MapUtils.getLong(pkMap, "depempId");
            DynamicObject empposorgrel = map.get(depempId);
            // A missing current-version record skips that employee; the other rows are still
            // written.
            if(null == empposorgrel)
                continue;

            Map<String, Object> data = new HashMap<>(16);
            data.put("depemp_id", depempId);
            // The F7 return id is carried through unchanged so that extension code can relate each
            // row to its selection.
            data.put("f7ReturnId", pkMap.get("f7ReturnId"));
            data.put("empposorgrel_id", empposorgrel.getPkValue());
            data.put("person_id", empposorgrel.getLong("person.id"));
            data.put("entadminorg_id", empposorgrel.getLong("adminorg.id"));
            data.put("bizdatacode", bizDataCodes.get(index));

            if(CollectionUtils.isNotEmpty(empFields)){

                DataEntityPropertyCollection empProperties = empposorgrel.getDataEntityType().getProperties();
                for(String key : empFields){
                    //职务、公司、岗位类型、岗位为基础资料
                    if(BASE_DATA_FIELD_SET.contains(key)){
                        // For example, the key "company" puts the record's company.id into data
                        // under "company_id".
                        data.put(getBaseDataIdField(key), empposorgrel.get(getBaseDataId(key)));
                        continue;
                    }

                    // A key qualifies when it is a property of the record or when its part before
                    // the first dot is one. For "adminorg.number", the value of adminorg.name is
                    // stored under "adminorg_number". "person.number" keeps its own value under
                    // "person_number".
                    if(empProperties.containsKey(key) || (null != key && key.contains(".") && empProperties.containsKey(key.split("\\.")[0]))){
                        data.put(getNewKey(key), empposorgrel.get(getFieldName(key)));
                    }
                }
            }
            dataList.add(data);
            index ++;
        }

        // The extension receives the prepared rows, the bill and the employee mappings, and can
        // change dataList before the rows are written.
        BizDataAddEntryFieldArgs fieldArgs = new BizDataAddEntryFieldArgs();
        fieldArgs.setDataList(dataList);
        fieldArgs.setBizDataBill(formView.getModel().getDataEntity());
        fieldArgs.setDepempMappingList(primaryKeyMapList);

        IBizDataBillEntryExtService extService = new BizDataBillEntryExtService();
        // The proxy is keyed by the extension-point interface name plus "#setAddTypeEntry". The
        // lambda runs on the implementation the proxy resolves for that key.
        HRPluginProxy<IBizDataBillEntryExtService> hrPluginProxy = HRPlugInProxyFactory.create(extService,
                IBizDataBillEntryExtService.class,
                "kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService" + "#" +"setAddTypeEntry", null);
        hrPluginProxy.callReplaceIfPresent((service) ->{
            service.setAddEntryFieldValue(fieldArgs);
            return null;
        });

        // Only keys that are real properties of entryentity are written. Helper keys such as
        // depemp_id or f7ReturnId are dropped when the entry has no such field.
        Set<String> entryEntityFields = formView.getModel().getEntryEntity("entryentity").getDynamicObjectType().getProperties()
                .stream().map(prop -> prop.getName()).collect(Collectors.toSet());
        // Setter rows are numbered from 0 in dataList order, which matches the rows the setter
        // creates.
        index = 0;
        for(Map<String, Object> data : dataList){
            for(Map.Entry<String, Object> prop : data.entrySet()){
                if(entryEntityFields.contains(prop.getKey())){
                    setter.set(prop.getKey(), prop.getValue(), index);
                }
            }
            // New rows start with their value, date, frequency, remark and currency cells locked.
            // setEntryFieldEnable unlocks them per row once a business item is present.
            formView.setEnable(Boolean.FALSE, index, "calfrequency","effectivedate","expirydate","remark","value","currency");
            index ++;
        }
    }

    /**
     * 按业务数据的id查询出对应的业务数据对象
     * @param ids 业务数据ID
     * @return
     */
    public static DynamicObject[] getBizDataById(Object[] ids){
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        QFilter qFilter = new QFilter("id", "in", ids);
        // Loads only the fields that setUpdateTypeEntry and similar copy code read from business
        // data.
        return bizDataHelper.query("empposorgrel,bizdate,payrollgrp,salaryfile,bizitem,value,currency,calfrequency,effectivedate,"
                + "expirydate,description,bizdatastatus,bizdatacode,modifytime,createtime", new QFilter[]{qFilter});
    }

    /**
     * 获取字段名称
     * @param key
     * @return
     */
    public static String getFieldName(String key){

        // Rewrites ".number" to ".name" except for person fields. "adminorg.number" becomes
        // "adminorg.name", while "person.number", "job" and null come back unchanged.
        if(null != key && !key.contains("person.") && key.contains(".number")){
            key = key.replace(".number", ".name");
        }
        return key;
    }

    /**
     * 获取指定附加字段的新Key，将'.'替换成'_'
     * @param key
     * @return
     */
    public static String getNewKey(String key){

        if(null == key)
            return null;
        // For example, "person.number" becomes "person_number", matching the grid's flattened
        // field names.
        return key.replace('.', '_');
    }

    /**
     * 从业务数据对象到变更单分录的处理方法
     * @param bizDataBillId 变更单id
     * @param entry 标准的变更单分录
     * @param dbEntry 业务数据新建的管理分录
     */
    public static DynamicObject dealEntry(Long bizDataBillId, DynamicObject entry, DynamicObject dbEntry){
        //按字段，获取任职经历分录与变更单标准管理分录的关系Map
        Map<String, String> fieldRlsMap = getFieldRelationMap(bizDataBillId);
        // With no stored entry passed in, a fresh empty bill entry object is filled and returned.
        if(dbEntry == null){
            dbEntry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyDynamicObject();
        }

        dbEntry.set("bizdatabillid", bizDataBillId);
        for(Map.Entry<String, String> fieldRls : fieldRlsMap.entrySet()){

            // A mapping is copied only when both objects have the named properties. An extension
            // mapping that names a field absent on either side is skipped.
            if(dbEntry.containsProperty(fieldRls.getValue()) && entry.containsProperty(fieldRls.getKey())){
                dbEntry.set(fieldRls.getValue(), entry.get(fieldRls.getKey()));
            }
        }
        return dbEntry;
    }

    /**
     * 处理管理分录下的办理方式明细
     * @param entry 管理分录，任职经历对象
     * @param dbEntry 变更单管理分录对象
     * @param bizItemGroup 业务项目组
     */
    public static void dealDetail(DynamicObject entry, DynamicObject dbEntry, DynamicObject bizItemGroup){

        // The detail map is an identity mapping of bizitem, value, effectivedate and expirydate.
        Map<String, String> detailFieldRlsMap = getDetailFieldRelationMap();
        DynamicObjectCollection bizDataDetails = dbEntry.getDynamicObjectCollection("entryentity");
        String showType = bizItemGroup.getString("modeltype");
        // Evaluated before any row is added, so it reflects the stored state on entry.
        boolean detailsIsNull = CollectionUtils.isEmpty(bizDataDetails);
        // The group is queried again by id inside getHorizontalBizItemMap. The passed object needs
        // only its id for this call, although modeltype and currency settings are still read from
        // it directly.
        Map<String, DynamicObject> bizItemMap = getHorizontalBizItemMap(bizItemGroup);
        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        if("2".equals(showType)){

            // Existing detail rows are keyed by business item id, and for duplicates the later row
            // wins.
            Map<Long, DynamicObject> dbDetailMap = bizDataDetails.stream().collect(
                    Collectors.toMap((detail -> detail.getLong("bizitem.id")), detail -> detail, (k1, k2) -> k2));

            //判断币种控制方式，若为系统自动填充，则先设置好币种
            boolean sysFillCurrency = "2".equals(bizItemGroup.getString("currencyfilltype"));
            DynamicObject sysCurrency = bizItemGroup.getDynamicObject("sysfillcurrency");
            DecimalFormat decimalFormat = null;
            int amtPrecision = 0;

            if (sysFillCurrency) {
                amtPrecision = sysCurrency.getInt("amtprecision");
                decimalFormat = new DecimalFormat(new BigDecimal(INITPRECISION).setScale(amtPrecision).toPlainString());
            }
            boolean fillAmountItem = false;

            for(Map.Entry<String, DynamicObject> mapEntry : bizItemMap.entrySet()){

                // Items of the group that are not columns on this entry are left alone, including
                // their stored detail rows.
                if(!properties.containsKey(mapEntry.getKey())){
                    continue;
                }
                Object value = entry.get(mapEntry.getKey());
                boolean isInvalidStr = false;
                if(value instanceof String){
                    String valueStr = (String)value;
                    // Blank or whitespace-only text counts as no value, so the matching detail row
                    // is removed rather than saved empty.
                    isInvalidStr = (SWCStringUtils.isEmpty(valueStr) || valueStr.trim().length() == 0);
                }
                DynamicObject bizItem = mapEntry.getValue();
                Long bizItemId = bizItem.getLong("id");

                //若办理方式的业务数据存在，则覆盖办理方式中的值，否则新建一行
                DynamicObject bizItemDetail = dbDetailMap.get(bizItemId);
                if(null != value && !isInvalidStr){

                    if(null == bizItemDetail){

                        bizItemDetail = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyEntryDynamicObject(dbEntry, "entryentity");
                        bizDataDetails.add(bizItemDetail);
                    }

                    bizItemDetail.set("bizitem", bizItem);
                    //日期类的值按yyyy-MM-dd格式保存
                    bizItemDetail.set("value", value);
                    if(value instanceof Date){
                        bizItemDetail.set("value", SWCDateTimeUtils.format((Date)value, "yyyy-MM-dd"));
                    }

                    bizItemDetail.set("effectivedate", entry.get("effectivedate"));
                    bizItemDetail.set("expirydate", entry.get("expirydate"));
                    //出现金额类字段时，标记为true
                    if(1020L == bizItem.getLong("datatype.id")){

                        fillAmountItem = true;
                        if (sysFillCurrency && null != decimalFormat) {

                            // An amount must be numeric text or a number, otherwise new BigDecimal
                            // throws NumberFormatException.
                            BigDecimal decimalValue = new BigDecimal(String.valueOf(value));
                            int scale = decimalValue.scale();
                            // Only values with fewer decimals than the precision are padded. With
                            // precision 2, "5.5" becomes "5.50" and is written to both the grid
                            // row and the detail row. "5.555" is left as is, with no rounding.
                            if(scale < amtPrecision){
                                value = decimalFormat.format(decimalValue);
                                entry.set(mapEntry.getKey(), value);
                                bizItemDetail.set("value", value);
                            }
                        }
                    }
                } else if(bizItemDetail != null){//若没有办理方式的值而办理方式的业务项目存在且有业务数据，则将其删除
                    // The detail row for an item that now has no value is dropped, so saving
                    // removes the stored figure.
                    bizDataDetails.remove(bizItemDetail);
                }
            }

            //当出现金额类的字段时，系统自动填充币种，否则，置空
            if (sysFillCurrency) {
                if(fillAmountItem){
                    dbEntry.set("currency", sysCurrency);
                    entry.set("currency", sysCurrency);
                }
                else{
                    dbEntry.set("currency", null);
                    entry.set("currency", null);
                }
            }
        }else{

            DynamicObject bizItemDetail;
            //如果办理方式分录为空，则新建一行，否则，获取第一行进行赋值
            if(detailsIsNull){
                bizItemDetail = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyEntryDynamicObject(dbEntry, "entryentity");
                bizDataDetails.add(bizItemDetail);
            }else{
                bizItemDetail = bizDataDetails.get(0);
            }

            for(Map.Entry<String, String> fieldRls : detailFieldRlsMap.entrySet()){

                Object value = entry.get(fieldRls.getKey());
                //业务项目的值按编码（小写）从业务项目组中取对应的业务项目
                if("bizitem".equals(fieldRls.getKey()) && !SWCObjectUtils.isEmpty(value)){

                    // The row's business item is swapped for the group's copy found by lowercase
                    // number. A number absent from the group sets null.
                    bizItemDetail.set(fieldRls.getValue(), bizItemMap.get(((DynamicObject) value).getString("number").toLowerCase()));
                }else{
                    bizItemDetail.set(fieldRls.getValue(), value);
                }
            }
        }
    }

    /**
     * 调用操作(批量) 根据操作名调用指定的后台操作,并将支持执行结果参数等
     * @param operationKey 操作名
     * @param data 依赖数据
     */
    public static void invokeOperation(String operationKey,DynamicObject[] data) {
        // A null or empty array is a silent no-op and runs no operation.
        if(data == null || data.length == 0) {
            return ;
        }
        OperateOption opOption = OperateOption.create();
        OperationServiceImpl operationService = new OperationServiceImpl();
        // The operation runs locally with default options, and the outcome is inspected rather
        // than trusted to throw.
        OperationResult tempOpResult = operationService.localInvokeOperation(operationKey, data, opOption);
        if (!tempOpResult.isSuccess()) {
            // On failure, the distinct error or validation messages are joined with the platform
            // line separator into one KDBizException. When no such messages exist, the result's
            // overall message is used. Two rows failing with the same text produce that text once.
            List<IOperateInfo> allErrorOrValidateInfo = tempOpResult
                    .getAllErrorOrValidateInfo();
            if (CollectionUtils.isEmpty(allErrorOrValidateInfo))
                throw new KDBizException(tempOpResult.getMessage());
            else
                throw new KDBizException(allErrorOrValidateInfo.stream()
                        .map(IOperateInfo::getMessage).distinct()
                        .collect(Collectors.joining(System.lineSeparator())));
        }
    }

    /**
     * 调用操作(批量) 根据操作名调用指定的后台操作,并将支持执行结果参数等
     * @param operationKey 操作名称
     * @param opOption 操作依赖
     * @param data 依赖数据
     */
    public static void invokeOperation(String operationKey, OperateOption opOption,DynamicObject[] data) {
        // Same as the overload above, except that the caller's option object is passed through,
        // for example to carry operation variables.
        if(data == null || data.length == 0) {
            return ;
        }
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult tempOpResult = operationService.localInvokeOperation(operationKey, data, opOption);
        if (!tempOpResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = tempOpResult
                    .getAllErrorOrValidateInfo();
            if (CollectionUtils.isEmpty(allErrorOrValidateInfo))
                throw new KDBizException(tempOpResult.getMessage());
            else
                throw new KDBizException(allErrorOrValidateInfo.stream()
                        .map(IOperateInfo::getMessage).distinct()
                        .collect(Collectors.joining(System.lineSeparator())));
        }
    }


    /**
     * 为没有办理方式明细的旧变更单分录补充明细数据
     */
    public static void bizDataBillDetailUpdateForOldData() {

        LOGGER.info("BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData begin...");

        // Selects bill entries that have no detail row yet, with the item, value and dates to
        // build one.
        String sql = "select fentryid, fbizitemid, fvalue, feffectivedate, fexpirydate from t_hpdi_bizdatabillent a where not exists(select d.fentryid from t_hpdi_bizdatabilldetail d where d.fentryid = a.fentryid ) ";
        Map<Long, List<DynamicObject>> dataMap = new HashMap<>(16);
        SWCDbUtil.query(new DBRoute("hpdi"), sql, new Object[] {}, rs -> {
            while(rs.next()){
                // The object built here only carries the values read from the row. The real detail
                // rows are created below on the loaded entries.
                DynamicObject  entry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyEntryDynamicObject("entryentity");
                Long bizItemId = rs.getLong("fbizitemid");
                // A SQL NULL item id reads as 0 through getLong, so such entries are skipped and
                // get no detail.
                if(null != bizItemId && bizItemId != 0){
                    entry.set("bizitem",bizItemId);
                    entry.set("value",rs.getString("fvalue"));
                    entry.set("effectivedate",rs.getDate("feffectivedate"));
                    entry.set("expirydate",rs.getDate("fexpirydate"));
                    Long entryId = rs.getLong("fentryid");
                    // Detail values are grouped by entry id, so each loaded entry receives all
                    // rows read for it.
                    List<DynamicObject> detailDys = dataMap.get(entryId);
                    if(detailDys == null){
                        detailDys = new ArrayList<>(16);
                        dataMap.put(entryId,detailDys);
                    }
                    detailDys.add(entry);
                }
            }
            return null;
        });

        // When nothing is left to migrate, the scheduled plan with the given id is deleted, so the
        // job does not run again. The result is only logged.
        if(dataMap.size() == 0){
            //表已经不需要更新数据,将这个调度任务删除
            ScheduleServiceHelper scheduleServiceHelper = new ScheduleServiceHelper();
            boolean isSucc = scheduleServiceHelper.deletePlan("2XZLY8IV+3ON");
            LOGGER.info("BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData execing...deletePlan isSucc...{}",isSucc);
            return;
        }

        LOGGER.info("BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData execing...dataMap.size...{}",dataMap.size());
        QFilter qFilter = new QFilter("id", "in", dataMap.keySet());

        //根据条件，将表体数据也查询出来
        DynamicObject[] entDys = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
                SWCHisBaseDataHelper.getSelectProperties("hpdi_bizdatabillent"),
                new QFilter[]{qFilter});

        LOGGER.info("BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData execing...entDys.length...{}",entDys.length);
        for (DynamicObject entDy : entDys) {
            DynamicObjectCollection detailDys = entDy.getDynamicObjectCollection("entryentity");
            // The map key is the Long entry id, which is why entDy.get("id") finds the collected
            // values.
            List<DynamicObject> detailDyNew = dataMap.get(entDy.get("id"));
            if(detailDyNew != null){
                for(DynamicObject detailDy : detailDyNew){
                    // Besides adding the detail row, the entry's own effectivedateent and
                    // expirydateent take the last collected dates.
                    entDy.set("effectivedateent",detailDy.getDate("effectivedate"));
                    entDy.set("expirydateent",detailDy.getDate("expirydate"));
                    DynamicObject entry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyEntryDynamicObject(entDy, "entryentity");
                    entry.set("bizitem",detailDy.getLong("bizitem"));
                    entry.set("value",detailDy.getString("value"));
                    entry.set("effectivedate",detailDy.getDate("effectivedate"));
                    entry.set("expirydate",detailDy.getDate("expirydate"));
                    detailDys.add(entry);
                }
            }
        }
        // All loaded entries are saved in one call, including any that received no new detail.
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.save(entDys);
        LOGGER.info("BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData end...entDys.length...{}",entDys.length);
    }

    /**
     * 设置人事档案按钮F7过滤
     *
     * @return
     */
    public static ListShowParameter constructPersonF7() {
        // Opens the person query list F7 over the depemp query list, whose fields are prefixed by
        // their source entity.
        ListShowParameter listShowParameter = constructShowParameter("hrpi_personquerylistf7", "hrpi_depempf7querylist");
        listShowParameter.setAppId("hrpi");
        //设置员工人事档案字段
        listShowParameter.setCustomParam("numberKey", "hrpi_person.number");
        listShowParameter.setCustomParam("nameKey", "hrpi_person.name");
        //权限过滤
        Long userId = RequestContext.get().getCurrUserId();
        //查看数据的权限开启下,构造过滤条件
        String adminOrgKey = checkEntryPermByAdminorgvid() ? "adminorgvid" : "adminorg";
        Set<Long> adminOrgQSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(userId,
                "0NXW1VOPH+QV", "hpdi_bizdatabillent", "47150e89000000ac", "empposorgrel.".concat(adminOrgKey));
        // A null org set adds no org filter here.
        if (adminOrgQSet != null) {
            // The prefix "hrpi_empposorgrel." is needed because the query list exposes
            // employment-record fields under that entity name.
            QFilter qFilter = new QFilter("hrpi_empposorgrel.".concat(adminOrgKey), "in", adminOrgQSet);
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        }
        boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        QFilter empposFilter = SWCPermissionServiceHelper
                .getDataRuleForBdProp(userId, "0NXW1VOPH+QV", "hpdi_bizdatabillent", "empposorgrel", "47150e89000000ac");

        // Super users skip the data rule. For others, the rule's property and every nested
        // filter's property are re-prefixed so that they resolve against the query list instead of
        // the bill entry.
        if (!isSuperUser && empposFilter != null) {
            empposFilter.__setProperty("hrpi_empposorgrel." + empposFilter.getProperty());
            for (QFilter.QFilterNest tmpFilter : empposFilter.getNests(true)) {
                tmpFilter.getFilter().__setProperty("hrpi_empposorgrel." + tmpFilter.getFilter().getProperty());
            }
            listShowParameter.getListFilterParameter().getQFilters().add(empposFilter);
        }

        return listShowParameter;
    }

    /**
     * 设置按业务数据F7过滤
     *
     * @return
     */
    public static ListShowParameter constructBizDataF7(IFormView formView) {
        // Lists business data records directly, so the permission fields below are prefixed with
        // "empposorgrel." only.
        ListShowParameter listShowParameter = constructShowParameter("bos_listf7", "hpdi_bizdata");
        String orderBy = "empposorgrel.adminorg.name, empposorgrel.person.number";
        DynamicObject bizItemGroupObj = formView.getModel().getDataEntity().getDynamicObject("bizitemgroup");
        DynamicObjectCollection bizItemGroupEntry = bizItemGroupObj.getDynamicObjectCollection("entryentity");
        List<Long> itemIds = new ArrayList<>(bizItemGroupEntry.size());
        // Only items of the bill's group are offered.
        bizItemGroupEntry.forEach(entry -> itemIds.add(entry.getLong("bizitem.id")));

        // Offers business data in status "3" for this group's items, where each item has cycle
        // "1", status "C" and is enabled, and where the record's bill type is "1".
        QFilter qFilter = new QFilter("bizdatastatus", "=", "3");
        qFilter.and("bizitemgroup.id", "=", bizItemGroupObj.getLong("id"));
        qFilter.and("bizitem.id", "in", itemIds);
        qFilter.and("bizitem.cycle", "=", "1");
        qFilter.and("bizitem.status", "=", "C");
        qFilter.and("bizitem.enable", "=", "1");
        qFilter.and("billtype", "=", "1");

        //权限过滤
        Long userId = RequestContext.get().getCurrUserId();
        // Uses the same permission dimension choice as constructPersonF7, with paths relative to
        // hpdi_bizdata.
        String adminOrgKey = checkEntryPermByAdminorgvid() ? "adminorgvid" : "adminorg";
        Set<Long> adminOrgQSet = SWCPermissionServiceHelper
                .getAdminOrgSetByPermItem(userId, "0NXW1VOPH+QV", "hpdi_bizdatabillent", "47150e89000000ac", "empposorgrel.".concat(adminOrgKey));
        if (adminOrgQSet != null) {
            qFilter.and("empposorgrel.".concat(adminOrgKey), "in", adminOrgQSet);
        }
        boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        QFilter empposFilter = SWCPermissionServiceHelper
                .getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "0NXW1VOPH+QV", "hpdi_bizdatabillent", "empposorgrel", "47150e89000000ac");

        // The data rule is re-prefixed for the business data list and AND-ed onto the main filter
        // rather than added as a separate filter.
        if (!isSuperUser && empposFilter != null) {
            empposFilter.__setProperty("empposorgrel." + empposFilter.getProperty());
            for (QFilter.QFilterNest tmpFilter : empposFilter.getNests(true)) {
                tmpFilter.getFilter().__setProperty("empposorgrel." + tmpFilter.getFilter().getProperty());
            }
            qFilter.and(empposFilter);
        }

        IDataModel model = formView.getModel();
        List<String> selectedBizDataCode = new ArrayList<>(model.getEntryRowCount("entryentity"));
        SWCDataServiceHelper entHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        // Collects the data codes already saved on this bill's entries so they cannot be picked
        // twice.
        QFilter entFilter = new QFilter("bizdatabillid", "=", model.getDataEntity().getLong("id"));
        DynamicObject[] entCol = entHelper.query("bizdatacode", entFilter.toArray());
        if (null != entCol && entCol.length > 0) {
            Arrays.stream(entCol).forEach(ent -> selectedBizDataCode.add(ent.getString("bizdatacode")));
        }

        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // The not-in condition is added only when the model's grid has rows. With an empty grid,
        // the stored codes collected above are not applied.
        if (!SWCListUtils.isEmpty(entryEntity)) {

            // In the new-entry form the unsaved grid rows' codes are excluded as well as the
            // stored ones.
            if("hpdi_bizdatabillnewentry".equals(formView.getFormShowParameter().getFormId())){
                entryEntity.forEach(entry -> selectedBizDataCode.add(entry.getString("bizdatacode")));
            }
            qFilter.and("bizdatacode", "not in", selectedBizDataCode);
        }

        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(qFilter);
        // This replaces any filters already on the list parameter with the single combined filter.
        listShowParameter.getListFilterParameter().setQFilters(qFilters);
        listShowParameter.getListFilterParameter().setOrderBy(orderBy);
        // Marks the list as opened from this bill's business-data F7, and sets the person number
        // and name fields the picker shows.
        listShowParameter.setCustomParam("isCloseBizDataBillShowF7", "1");
        listShowParameter.setCustomParam("numberKey", "empposorgrel.person.number");
        listShowParameter.setCustomParam("nameKey", "empposorgrel.person.name");
        return listShowParameter;
    }

    /**
     * 设置F7界面参数
     *
     * @param formId 表单ID
     * @param billFormId 数据库表标识
     * @return
     */
    public static ListShowParameter constructShowParameter(String formId, String billFormId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId(formId);
        listShowParameter.setBillFormId(billFormId);

        // Shown as a 1000 by 600 modal lookup that allows multiple selection.
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("1000");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);

        listShowParameter.setMultiSelect(true);
        listShowParameter.setLookUp(true);

        // 单据列表中可查询全部单据状态
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        return listShowParameter;
    }

    /**
     * 隐藏相关字段
     * @param formView
     */
    public static void showEntryCol(IFormView formView) {

        // Hides the status, approval, error, code, sum and salary-transfer columns and adds the
        // same names to the hidden-field list. setEntryFieldDisplay can later reveal and remove
        // some of them.
        formView.setVisible(Boolean.FALSE, "dataapprovestatus,approvedesc,bizdatastatus,errormsg,submiterror,datacode,sumcol,enttranssalarystatus".split(","));
        setCustomParamHideenEntryField(formView, "dataapprovestatus,approvedesc,bizdatastatus,errormsg,submiterror,datacode,sumcol,enttranssalarystatus");
    }

    /**
     * Set隐藏的字段
     * @param formView
     * @param hideenEntryField 需要隐藏的字段
     */
    public static void setCustomParamHideenEntryField(IFormView formView, String hideenEntryField) {

        String hideenEntryFields = (String)formView.getFormShowParameter().getCustomParam("hideen_entry_fields");
        // Each call appends the names and a trailing comma, so every name in the list is followed
        // by a comma. removeCustomParamHideenEntryField relies on this. For example, ",x," plus
        // "a,b" gives ",x,,a,b,".
        hideenEntryFields = hideenEntryFields + "," + hideenEntryField + ",";
        formView.getFormShowParameter().setCustomParam("hideen_entry_fields", hideenEntryFields);
        // Caches the show parameter so that the changed custom parameter is kept for later
        // requests of this form.
        formView.cacheFormShowParameter();
    }

    /**
     * 获取隐藏的字段并进行去除
     * @param formView
     * @param showEntryField 需要去除的隐藏字段
     */
    private static void removeCustomParamHideenEntryField(IFormView formView, String showEntryField) {

        String hideenEntryFields = (String)formView.getFormShowParameter().getCustomParam("hideen_entry_fields");
        // With no hidden list yet, there is nothing to remove and the parameter is not created.
        if(hideenEntryFields == null){
            return;
        }
        String[] hideenEntryFieldArr = showEntryField.split(",") ;
        for (int i = 0; i < hideenEntryFieldArr.length; i++){
            // Removes every occurrence of "name,". For example, ",iscycle,value," with "value"
            // removed becomes ",iscycle,".
            String oneField = hideenEntryFieldArr[i] + ",";
            hideenEntryFields = hideenEntryFields.replace(oneField, "");
        }
        formView.getFormShowParameter().setCustomParam("hideen_entry_fields", hideenEntryFields);
        formView.cacheFormShowParameter();
    }

    /**
     * 设置修改参数类的分录
     * @param view 视图
     * @param entryEntity 任职经历
     * @param setter 表格值设置器
     * @param flag 为true时备注取remark，否则取description
     * @param bizItemGroupId 业务项目组id
     */
    public static void setUpdateTypeEntry(IFormView view, DynamicObjectCollection entryEntity, TableValueSetter setter,
                                          Boolean flag, Long bizItemGroupId){

        // Uses the same employee-field cache as setAddTypeEntry, keyed by the passed group id.
        IPageCache pageCache = getBizDataBillPageCache(view);
        String cacheKey = String.format(Locale.ROOT, "bizItemGroupEmpposorgrelFields_%s", bizItemGroupId);
        List<String> empFields = (List)SerializationUtils.deSerializeFromBase64(pageCache.get(cacheKey));

        // One grid row is written per business data object, with the setter row equal to its
        // position in entryEntity.
        for(int index = 0; index < entryEntity.size(); index ++){

            DynamicObject bizData = entryEntity.get(index);
            setter.set("bizdate", bizData.getDate("bizdate"), index);
            setter.set("value", bizData.getString("value"), index);
            setter.set("effectivedate", bizData.getDate("effectivedate"), index);
            setter.set("expirydate", bizData.getDate("expirydate"), index);
            // A null flag counts as false, so the remark then comes from description.
            if(BooleanUtils.isTrue(flag)){
                setter.set("remark", bizData.getString("remark"), index);
            }else{
                setter.set("remark", bizData.getString("description"), index);

            }
            setter.set("bizdatastatus", bizData.getString("bizdatastatus"), index);
            // The code is written twice, so the update row keeps a copy of the code it modifies
            // under originalbizdatacode.
            setter.set("bizdatacode", bizData.getString("bizdatacode"), index);
            setter.set("originalbizdatacode", bizData.getString("bizdatacode"), index);
            setter.set("salaryfile_id", bizData.getLong("salaryfile.id"), index);
            setter.set("payrollgrp_id", bizData.getLong("payrollgrp.id"), index);
            setter.set("empposorgrel_id", bizData.getLong("empposorgrel.id"), index);
            setter.set("bizitem_id", bizData.getLong("bizitem.id"), index);
            setter.set("currency_id", bizData.getLong("currency.id"), index);
            setter.set("calfrequency_id", bizData.getLong("calfrequency.id"), index);
            // The business data must carry its employment record, because the person and admin-org
            // ids are read from it.
            DynamicObject empposorgrel = bizData.getDynamicObject("empposorgrel");
            setter.set("person_id", empposorgrel.getLong("person.id"), index);
            setter.set("entadminorg_id", empposorgrel.getLong("adminorg.id"), index);

            if(CollectionUtils.isNotEmpty(empFields)){

                DataEntityPropertyCollection empProperties = empposorgrel.getDataEntityType().getProperties();
                for(String key : empFields){
                    // The same id and flattened-field mapping as setAddTypeEntry, written directly
                    // through the setter per row.
                    if(BASE_DATA_FIELD_SET.contains(key)){
                        setter.set(getBaseDataIdField(key), empposorgrel.get(getBaseDataId(key)), index);
                        continue;
                    }
                    if(empProperties.containsKey(key) || (null != key && key.contains(".") && empProperties.containsKey(key.split("\\.")[0]))){
                        setter.set(getNewKey(key), empposorgrel.get(getFieldName(key)), index);
                    }
                }
            }
        }
    }

    /**
     *设置变更单分录字段的可编辑性
     * @param view 视图对象
     */
    public static void setEntryFieldEnable(IFormView view){

        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        String billType = (String)view.getModel().getValue("billtype");
        boolean isHorizontal = isHorizontalTable(view);
        List<String> bizItemFields = new ArrayList<>(10);
        boolean containAmountField = false;
        if(isHorizontal){
            // Also ensures containAmountBizItem is cached before it is read.
            bizItemFields = getHorizontalBizItemFields(view);
            containAmountField = Boolean.parseBoolean(view.getPageCache().get("containAmountBizItem"));
        }

        // Fill type "2" means the system sets the currency, so the currency cell stays locked.
        boolean sysFillCurrency = "2".equals(view.getModel().getDataEntity().getString("bizitemgroup.currencyfilltype"));
        //真实的分录索引
        int index = getCurrentPageStartRowIndex(view);
        for(int dataIndex = 0; dataIndex < entryEntity.size(); dataIndex ++){
            switch (billType){

                //新增
                case "1":
                    if(isHorizontal){

                        // Horizontal add rows always open the four editable columns and always
                        // lock the expiry date. Currency opens only when the group has an amount
                        // item and is not system-filled.
                        view.setEnable(Boolean.TRUE, index, "effectivedate", "value", "calfrequency", "remark");
                        //当含有金额类业务项目时开启币种字段的可编辑性
                        if(containAmountField && !sysFillCurrency){
                            view.setEnable(Boolean.TRUE, index, "currency");
                        }else{
                            view.setEnable(Boolean.FALSE, index, "currency");
                        }
                        //失效日期设为不可编辑
                        view.setEnable(Boolean.FALSE, index,"expirydate");
                    }
                    else{
                        DynamicObject bizItemObj = entryEntity.get(dataIndex).getDynamicObject("bizitem");
                        // Without a chosen business item, every value and date column and the
                        // currency are locked.
                        if(bizItemObj == null){
                            view.setEnable(Boolean.FALSE, index, EDITABLE_FIELDS);
                            view.setEnable(Boolean.FALSE, index, "expirydate");
                            view.setEnable(Boolean.FALSE, index, "currency");
                        }
                        else{
                            view.setEnable(Boolean.TRUE, index, EDITABLE_FIELDS);
                            //业务项目的数据类型为金额时开启币种字段的可编辑性
                            long dataTypeId = bizItemObj.getLong("datatype.id");
                            //非系统自动填充才放开币种的编辑性
                            if(dataTypeId == 1020L && !sysFillCurrency){
                                view.setEnable(Boolean.TRUE, index, "currency");
                            }else{
                                view.setEnable(Boolean.FALSE, index, "currency");
                            }
                            //当业务项目的cycle为1时，开启失效日期的可编辑性
                            if("1".equals(bizItemObj.getString("cycle"))){

                                view.setEnable(Boolean.TRUE, index,"expirydate");
                            }else{
                                view.setEnable(Boolean.FALSE, index,"expirydate");
                            }
                        }
                    }
                    break;
                case "2":
                    //修改
                    view.setEnable(Boolean.FALSE, index, EDITABLE_FIELDS);
                    //失效日期设为不可编辑
                    view.setEnable(Boolean.FALSE, index,"expirydate");
                    view.setEnable(Boolean.FALSE, index,"currency");
                    view.setEnable(Boolean.TRUE, index, "bizdate");

                    //设置修改失效日期和修改说明的可编辑性,直接赋值为true
                    view.setEnable(Boolean.TRUE, index, "updateexpirydate", "updateddesc");

                    if(isHorizontal){

                        // Horizontal business item columns are named by lowercase item number and
                        // are all locked on update rows.
                        String[] bizItemArray = new String[bizItemFields.size()];
                        view.setEnable(Boolean.FALSE, index, bizItemFields.toArray(bizItemArray));
                    }
                    else{
                        view.setEnable(Boolean.FALSE, index,"bizitem");
                    }
                    break;
                default:
                    break;
            }
            // The grid row advances for every loaded row, including rows of unhandled bill types.
            index ++;
        }
    }

    /**
     * 设置分录必录字段
     * @param view 视图
     */
    public static void setEntryFieldMustInput(IFormView view){
        String billType = (String)view.getModel().getValue("billtype");
        boolean isHorizontal = isHorizontalTable(view);
        // Required flags are set only on add bills. Update bills get no required columns here.
        if(SWCStringUtils.equals(billType, "1")){
            // Horizontal layout has no single bizitem or value column, so only the effective date
            // is required there.
            if(!isHorizontal){
                BasedataEdit bizItemEdit = view.getControl("bizitem");
                bizItemEdit.setMustInput(true);
                TextEdit valueEdit = view.getControl("value");
                valueEdit.setMustInput(true);
            }
            DateEdit effectiveDateEdit = view.getControl("effectivedate");
            if(effectiveDateEdit != null){
                effectiveDateEdit.setMustInput(true);
            }
        }
    }

    /**
     * 设置修改失效日期必录字段
     * @param view 视图
     */
    public static void setMustInputForUpdateExpiryDate(IFormView view){
        String billType = (String)view.getModel().getValue("billtype");
        switch (billType){
            case "1":
                setEntryFieldMustInput(view);
                break;
            case "2":
                // Update bills require the new expiry date instead of the add-bill fields.
                DateEdit dateEdit2 = view.getControl("updateexpirydate");
                dateEdit2.setMustInput(true);
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前页面的起始行索引
     * @param view 视图
     * @return
     */
    public static int getCurrentPageStartRowIndex(IFormView view){

        IPageCache pageCache = view.getPageCache();
        String sourceType = pageCache.get("newentryoperation");
        //从新增分录的表单携带过来的新增情况下,都从分录第一行开始
        if(null != sourceType && "ADD".equals(sourceType)){
            return 0;
        }
        String pageRowsStr = pageCache.get("pagerows");
        String pageIndexStr = pageCache.get("pageindex");
        // Defaults of 20 rows and page 1 give 0. Cached values of page 3 and 50 rows give (3 - 1)
        // * 50 = 100.
        int pageRows = 20;
        int pageIndex = 1;
        if(null != pageIndexStr){
            pageRows = Integer.parseInt(pageRowsStr);
            pageIndex = Integer.parseInt(pageIndexStr);
        }

        int startRowIndex = (pageIndex - 1) * pageRows;
        return startRowIndex;
    }

    /**
     * 获取办理方式和标准变更单分录的字段映射
     * @return
     */
    private static Map<String, String> getDetailFieldRelationMap(){

        //key为标准变更单字段，value为办理方式字段
        Map<String, String> detailFieldRlsMap = new HashMap<>(16);
        // Bill entry fields map one-to-one onto detail fields of the same name.
        detailFieldRlsMap.put("bizitem", "bizitem");
        detailFieldRlsMap.put("value", "value");
        detailFieldRlsMap.put("effectivedate", "effectivedate");
        detailFieldRlsMap.put("expirydate", "expirydate");
        return detailFieldRlsMap;
    }

    /**
     * 获取任职经历分录和标准变更单分录的字段映射
     * @param bizDataBillId 变更单Id
     * @return
     */
    private static Map<String, String> getFieldRelationMap(Long bizDataBillId){

        //key为标准变更单字段，value为任职经历分录字段
        Map<String, String> fieldRlsMap = new HashMap<>(16);
        fieldRlsMap.put("id", "id");
        fieldRlsMap.put("empposorgrel", "empposorgrel");
        fieldRlsMap.put("bizdate", "bizdate");
        fieldRlsMap.put("relationdata", "relationdata");
        fieldRlsMap.put("currency", "currency");
        fieldRlsMap.put("calfrequency", "calfrequency");
        fieldRlsMap.put("updateexpirydate", "updateexpirydate");
        fieldRlsMap.put("updateddesc", "updateddesc");
        fieldRlsMap.put("remark", "remark");
        fieldRlsMap.put("dataapprovestatus", "dataapprovestatus");
        fieldRlsMap.put("approvedesc", "approvedesc");
        fieldRlsMap.put("bizdatastatus", "bizdatastatus");
        fieldRlsMap.put("errormsg", "errormsg");
        fieldRlsMap.put("submiterror", "submiterror");
        fieldRlsMap.put("bizdatacode", "bizdatacode");
        fieldRlsMap.put("salaryfile", "salaryfile");
        fieldRlsMap.put("payrollgrp", "payrollgrp");
        fieldRlsMap.put("bizdatadim", "bizdatadim");
        // Only the dates change name: the grid's effectivedate and expirydate are stored as
        // effectivedateent and expirydateent on the bill entry.
        fieldRlsMap.put("effectivedate", "effectivedateent");
        fieldRlsMap.put("expirydate", "expirydateent");
        AfterAddFieldContainerEvent event = new AfterAddFieldContainerEvent();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("bizDataBillId",bizDataBillId);
        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        // The bill must exist, because its group id is read from the result and passed to the
        // extension.
        DynamicObject bizDataBill =   bizDataBillHelper.queryOne("bizitemgroup.id", bizDataBillId);
        customParams.put("bizItemGroupId",bizDataBill.getLong("bizitemgroup.id"));
        event.setCustomParams(customParams);
        Map<String, String> extRelationMap = invokeAfterAddFieldContainer(event);
        if(extRelationMap != null){
            // Extension entries are added after the defaults, so an extension key that matches a
            // default replaces its target field.
            fieldRlsMap.putAll(extRelationMap);
        }
        return fieldRlsMap;
    }

    /**
     * 获取添加字段容器时调用的扩展点
     * @param args
     * @return
     */
    private static Map<String, String> invokeAfterAddFieldContainer(AfterAddFieldContainerEvent args){

        IBizDataBillEntryExtService extService = new BizDataBillEntryExtService();
        HRPluginProxy<IBizDataBillEntryExtService> hrPluginProxy = HRPlugInProxyFactory.create(extService, IBizDataBillEntryExtService.class,
                "kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService" + "#" + "afterAddFieldContainer", null);
        hrPluginProxy.callReplaceIfPresent((service) ->{
            service.afterAddFieldContainer(args);
            return null;
        });
        // The extension returns its mapping by setting it on the event. The result is null when
        // nothing was set, and the caller checks for that.
        return args.getFieldRelationMap();
    }

    /**
     * 获取基础资料字段id的默认字段
     * @param baseDataKey
     * @return
     */
    public static String getBaseDataIdField(String baseDataKey){

        if(null == baseDataKey)
            return null;

        // For example, "job" becomes "job_id", the grid's id field for that base data. Null stays
        // null.
        StringBuilder sb = new StringBuilder(baseDataKey);
        sb.append("_id");
        return sb.toString();
    }

    /**
     * 根据基础资料属性名获最终的属性名
     * @param baseDataKey
     * @return
     */
    public static String getBaseDataId(String baseDataKey){

        if(null == baseDataKey)
            return null;
        // For example, "job" becomes "job.id", the path read from the employment record.
        StringBuilder sb = new StringBuilder(baseDataKey);
        sb.append(".id");
        return sb.toString();
    }

    /**
     * 移除缓存的分录数据
     * @param removeAll 是否移除整个单据的相关缓存
     * @param bizDataBillId 业务数据表ID
     * @param entryIds 分录ID
     */
    public static void removeEntryDataCache(boolean removeAll,  Long bizDataBillId, List<Long> entryIds) {
        // Changed-entry data is kept in an app cache region per bill, named
        // "hpdi_bizdatabill_entry_changed_<billId>".
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", bizDataBillId));
        // Holds the Long ids of changed entries. Each id's own data is cached under the id's
        // string form.
        Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection", HashSet.class);
        // If either the id set or the row-index map is missing, nothing is removed.
        if (changedEntryIds == null) {
            return;
        }
        Map<String, Integer> changedEntryMap = appCache.get("changed_entry_map", HashMap.class);
        if (changedEntryMap == null) {
            return;
        }
        // removeAll drops every entry's key, the id set and the row-index map. It ignores
        // entryIds, which may then be null.
        if (removeAll) {
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(changedEntryIds)) {
                changedEntryIds.forEach(id -> appCache.remove(String.valueOf(id)));
                appCache.remove("changed_entry_id_collection");
            }
            appCache.remove("changed_entry_map");
        } else {
            if (CollectionUtils.isEmpty(entryIds)) {
                return;
            }
            // The row-index map is keyed by the id as text while the set holds Long ids, so each
            // is removed in its own form.
            entryIds.forEach(entryId -> {
                appCache.remove(String.valueOf(entryId));
                changedEntryIds.remove(entryId);
                changedEntryMap.remove(String.valueOf(entryId));
            });
            // The reduced set and map are written back under their keys so that later reads see
            // the removal.
            appCache.put("changed_entry_id_collection", changedEntryIds);
            appCache.put("changed_entry_map", changedEntryMap);
        }
    }

    /**
     * 根据业务数据获取查询条件
     *
     * @param bizDataBill DynamicObject
     * @return Map
     */
    public static Map<String, Object> getQueryMap(DynamicObject bizDataBill) {
        String billNo = bizDataBill.getString("billno");
        String billType = bizDataBill.getString("billtype");
        String handleType = bizDataBill.getString("handletype");
        DynamicObject bizItemGroup = bizDataBill.getDynamicObject("bizitemgroup");
        DynamicObject calPeriod = bizDataBill.getDynamicObject("calperiod");
        Long orgId = bizDataBill.getLong("org.id");
        Map<String, Object> queryMap = new HashMap<>(16);
        queryMap.put("billno", billNo);
        queryMap.put("billtype", billType);
        queryMap.put("handletype", handleType);
        queryMap.put("bizitemgroup", bizItemGroup);
        queryMap.put("org", orgId);
        // Period dates, the period object and its period type are added only when the bill has a
        // calculation period.
        if (!SWCObjectUtils.isEmpty(calPeriod)) {
            queryMap.put("periodStartDate", calPeriod.getDate("startdate"));
            queryMap.put("periodEndDate", calPeriod.getDate("enddate"));
            queryMap.put("calperiod", calPeriod);
            queryMap.put("calperiodtype", calPeriod.getLong("periodtypeid"));
        }

        // Uses the group's own data rule or the default rule, as chosen by
        // getBizDataObjRuleByItemGroup.
        DynamicObject bizDataRuleObj = getBizDataObjRuleByItemGroup(bizItemGroup);
        boolean bizDateMustInput = false;
        if (!SWCObjectUtils.isEmpty(bizDataRuleObj)) {
            DynamicObjectCollection bizDataRuleFields = bizDataRuleObj.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(bizDataRuleFields)) {
                for (DynamicObject field : bizDataRuleFields) {
                    // The first rule row for bizdate decides. Fill mode "0" makes the business
                    // date required, while a missing rule or row leaves it false.
                    if ("bizdate".equals(field.getString("bizobjruleconf.number"))) {
                        // 业务日期字段的填充方式
                        bizDateMustInput = "0".equals(field.getString("fillmode"));
                        break;
                    }
                }
            }
        }
        queryMap.put("bizDateMustInput", bizDateMustInput);
        return queryMap;
    }

    /**
     * 转换成对应变更单分类的Map
     * @param dataEntities 数据对象
     * @param billIds ids
     * @return Map
     */
    public static Map<Long, List<ExtendedDataEntity>> convertExtendedDataEntityToMap(ExtendedDataEntity[] dataEntities,
                                                                                     List<Long> billIds) {

        // Groups entities by their bizdatabillid. As a side effect, each entity's bill id is
        // appended to billIds, which must be mutable and gets one element per entity, so repeats
        // are possible.
        return Arrays.stream(dataEntities).collect(Collectors.groupingBy(data -> {
            long billId = data.getDataEntity().getLong("bizdatabillid");
            billIds.add(billId);
            return billId;
        }));
    }

    /**
     * 根据变更单ID批量获取变更单信息
     *
     * @param billIds 变更单ID
     * @return Map
     */
    public static Map<Long, DynamicObject> getBizDataBillInfoByBillIds(List<Long> billIds) {
        DynamicObject[] bizDataBills = getBizDataBillById(billIds);
        // Maps bill id to bill. If ids repeat, the first loaded bill is kept.
        return Arrays.stream(bizDataBills).collect(
                Collectors.toMap((bizDataBill -> bizDataBill.getLong("id")), bizDataBill -> bizDataBill, (key1, key2) -> key1));
    }

    /**
     * 按变更单id查询对应的变更单对象
     * @param ids 变更单ID
     * @return
     */
    public static DynamicObject[] getBizDataBillById(List<Long> ids){

        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        QFilter qFilter = new QFilter("id", "in", ids);
        // The list query also loads org and the group's per-item maxinputtime, which the single-id
        // query below does not.
        return bizDataBillHelper.query("id,bizitemgroup,billno,billtype,handletype," +
                "calperiod.startdate,calperiod.enddate,calperiod.periodtypeid, org, bizitemgroup.entryentity.bizitem.maxinputtime", new QFilter[]{qFilter});
    }

    /**
     * 按变更单id查询对应的变更单对象
     * @param id 变更单ID
     * @return
     */
    public static DynamicObject getBizDataBillById(Long id){

        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        QFilter qFilter = new QFilter("id", "=", id);
        return bizDataBillHelper.queryOne("id,bizitemgroup,billno,billtype,handletype," +
                "calperiod.startdate,calperiod.enddate,calperiod.periodtypeid", new QFilter[]{qFilter});
    }

    /**
     * 设置变更单分录的各个字段的文字对齐方式
     * @param formView 视图对象
     */
    public static void setFieldsTextAlign(IFormView formView){

        EntryGrid entryGrid = formView.getControl("entryentity");
        // 获取分录对象下方分录列
        List<Control> columns = entryGrid.getItems();
        boolean isHorizontal = isHorizontalTable(formView);
        boolean isNewEntryForm = "hpdi_bizdatabillnewentry".equals(formView.getFormShowParameter().getFormId());
        List<String> numBizItemFields = new ArrayList<>(10);
        List<String> amountBizItemFields = new ArrayList<>(10);
        boolean existsNumOrAmountField = false;
        if(isHorizontal){
            //确保数值类和金额类业务项目字段已写入页面缓存
            getHorizontalBizItemFields(formView);
            String numBizItemFieldStr = formView.getPageCache().get("numBizItemFields");
            String amountBizItemFieldStr = formView.getPageCache().get("amountBizItemFields");
            if(SWCStringUtils.isNotEmpty(numBizItemFieldStr)){

                numBizItemFields = SerializationUtils.fromJsonStringToList(numBizItemFieldStr, String.class);
                existsNumOrAmountField = true;
            }
            if(SWCStringUtils.isNotEmpty(amountBizItemFieldStr)){

                amountBizItemFields = SerializationUtils.fromJsonStringToList(amountBizItemFieldStr, String.class);
                existsNumOrAmountField = true;
            }
        }

        for (Control column : columns) {
            String textAlign = "left";
            // Numeric editor columns are right-aligned. They get a grid sum only in horizontal
            // layout outside the new-entry form, and only when the group has number or amount item
            // columns.
            if( column instanceof AmountEdit || column instanceof IntegerEdit || column instanceof DecimalEdit) {

                textAlign  = "right";
                if(isHorizontal && !isNewEntryForm && existsNumOrAmountField){

                    entryGrid.setColumnProperty(column.getKey(), "sum", 1);
                }
            }
            else if(CollectionUtils.isNotEmpty(numBizItemFields) && numBizItemFields.contains(column.getKey())
                    || (CollectionUtils.isNotEmpty(amountBizItemFields) && amountBizItemFields.contains(column.getKey()))){
                textAlign = "right";
            }
            else{
                // Every other column keeps its existing alignment, and no property is set for it.
                continue;
            }
            entryGrid.setColumnProperty(column.getKey(), "text-align",textAlign);
        }
    }

    /**
     * 删除分录数据
     * @param view 视图
     */
    public static void deleteEntryData(IFormView view) {

        IDataModel model = view.getModel();
        AbstractFormDataModel dataModel = ((AbstractFormDataModel) model);
        // The rows are cleared in the model and the saved entries deleted from the database by
        // bill id, so both views agree.
        dataModel.deleteEntryData("entryentity");
        QFilter filter = new QFilter("bizdatabillid", "=", model.getDataEntity().getPkValue());
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.deleteByFilter(filter.toArray());
        view.updateView("entryentity");
        // The person, item and data counts are cleared because no entries remain.
        model.setValue("personcount",null);
        model.setValue("bizitemcount", null);
        model.setValue("bizdatacount", null);

        // 创建操作参数
        OperateOption operateOption = OperateOption.create();
        // The save runs with the variable is_self_save set to "true", after the bill's
        // changed-entry cache was cleared, and is followed by a refresh.
        operateOption.setVariableValue("is_self_save", "true");
        removeEntryDataCache(true, model.getDataEntity().getLong("id"), null);
        view.invokeOperation("save", operateOption);
        view.invokeOperation("refresh");
    }

    /**
     * 关闭分录中业务项目、币种、计算频度字段的快速新增
     * @param formView 视图对象
     */
    public static void setFieldsNotQuickAddNew(IFormView formView){

        ClientViewProxy clientViewProxy = (ClientViewProxy)formView.getService(IClientViewProxy.class);
        boolean isHorizontal = isHorizontalTable(formView);
        if(!isHorizontal){
            // "qan" false turns off quick add in the column editor. The bizitem column exists only
            // in vertical layout, so it is changed only there.
            clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[] { "bizitem", "qan", false });
        }
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[] { "currency", "qan", false });
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[] { "calfrequency", "qan", false });
    }

    /**
     * 根据业务项目组的展示形式判断是否为横向视图
     * @param view 视图对象
     * @return
     */
    public static boolean isHorizontalTable(IFormView view){

        // The bill must have a business item group, because its modeltype is read directly.
        String modelType = view.getModel().getDataEntity().getDynamicObject("bizitemgroup").getString("modeltype");
        return "2".equals(modelType);
    }

    /**
     * 获取横向视图的所有业务项目标识
     * @param formView 表单视图
     * @return
     */
    public static List<String> getHorizontalBizItemFields(IFormView formView){

        List<String> bizItemFields = new ArrayList<>(10);
        String bizItemFieldsStr = formView.getPageCache().get("bizItemFields");

        // Computed once per page cache. Once bizItemFields is cached, later calls return it
        // without reading mulbizitem or the group again.
        if(StringUtils.isEmpty(bizItemFieldsStr)){

            //处理多选的业务项目
            List<Long> mulBizItemIds = new ArrayList<>(10);
            MulBasedataDynamicObjectCollection mulBizItemColl = (MulBasedataDynamicObjectCollection)formView.getModel().getDataEntity().get("mulbizitem");
            if(CollectionUtils.isNotEmpty(mulBizItemColl)){
                mulBizItemIds = mulBizItemColl.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            }

            SWCDataServiceHelper bigHelper = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER;
            // The group is queried again by id so that its item entries are fully loaded.
            DynamicObject bizItemGroup = bigHelper.queryOne(formView.getModel().getDataEntity().getLong("bizitemgroup.id"));
            DynamicObjectCollection bizItems = bizItemGroup.getDynamicObjectCollection("entryentity");
            // An empty group returns an empty list and writes nothing to the cache, so the next
            // call queries again.
            if(CollectionUtils.isEmpty(bizItems)){
                return bizItemFields;
            }

            boolean containAmountField = false;
            List<String> amountFields = new ArrayList<>(10);
            List<String> numFields = new ArrayList<>(10);
            String field;
            for(DynamicObject bizItem : bizItems){

                // A non-empty multi-selection limits the columns to the selected items.
                if(CollectionUtils.isNotEmpty(mulBizItemIds) && !mulBizItemIds.contains(bizItem.getLong("bizitem.id"))){
                    continue;
                }
                // A horizontal column key is the item number in lower case, for example "BASE01"
                // gives "base01".
                field = bizItem.getString("bizitem.number").toLowerCase();
                bizItemFields.add(field);
                // Amount items ("1020_S") mark the group as containing amounts, and number items
                // ("1010_S") are listed separately.
                if("1020_S".equals(bizItem.getString("bizitem.datatype.number"))){
                    containAmountField = true;
                    amountFields.add(field);
                }else if("1010_S".equals(bizItem.getString("bizitem.datatype.number"))){
                    numFields.add(field);
                }
            }

            bizItemFieldsStr = SerializationUtils.toJsonString(bizItemFields);
            String amountItemFieldsStr = SerializationUtils.toJsonString(amountFields);
            String numItemFieldsStr = SerializationUtils.toJsonString(numFields);
            // The four cache entries are written together. setEntryFieldEnable and
            // setFieldsTextAlign read them back.
            formView.getPageCache().put("bizItemFields", bizItemFieldsStr);
            formView.getPageCache().put("amountBizItemFields", amountItemFieldsStr);
            formView.getPageCache().put("containAmountBizItem", String.valueOf(containAmountField));
            formView.getPageCache().put("numBizItemFields", numItemFieldsStr);
        }else{
            bizItemFields = SerializationUtils.fromJsonStringToList(bizItemFieldsStr, String.class);
        }
        return bizItemFields;
    }

    /**
     * 获取业务项目组下的业务项目，key为业务项目编码（小写）
     * @param bizItemGroup 业务项目组
     * @return
     */
    public static Map<String, DynamicObject> getHorizontalBizItemMap(DynamicObject bizItemGroup){

        //重新查询业务项目组
        SWCDataServiceHelper bigHelper = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER;
        // The passed group only needs its id, because the full group with item entries is queried
        // again.
        bizItemGroup = bigHelper.queryOne(bizItemGroup.getLong("id"));
        Map<String, DynamicObject> map = new HashMap<>(16);
        DynamicObjectCollection bizItems = bizItemGroup.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(bizItems)){
            return map;
        }

        // Keyed by lowercase item number to match the horizontal column keys. If numbers collide,
        // the first item is kept.
        map = bizItems.stream().collect(
                Collectors.toMap(
                        item -> item.getDynamicObject("bizitem").getString("number").toLowerCase(),
                        item-> item.getDynamicObject("bizitem"), (k1, k2) -> k1));
        return map;
    }

    /**
     * 获取实际的行索引
     * @param bizDataBillId 变更单ID
     * @param entryId 分录ID
     * @param rowIndex 行索引
     * @return 实际的行索引
     */
    public static int getRealRowIndex(Long bizDataBillId, Long entryId, int rowIndex) {
        // 处理由于排序导致的行号变化
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", bizDataBillId));
        // Sorting the grid can move entries, so a cached row for this entry id replaces the given
        // index. For example, entry 555 mapped to 7 returns 7, and an id absent from the map
        // returns rowIndex unchanged.
        Map<String, Integer> changedEntryMap = appCache.get("changed_entry_map", HashMap.class);
        if(null != changedEntryMap && changedEntryMap.containsKey(String.valueOf(entryId))){

            rowIndex = changedEntryMap.get(String.valueOf(entryId));
        }
        return rowIndex;
    }

    /**
     * 设置分录的法定币种
     * @param view 变更单视图
     * @param dataTypeId 数据类型标识
     * @param rowIndex 行索引
     */
    public static void setEntryCurrency(IFormView view, Long dataTypeId, int rowIndex){

        //当数据类型为空时，将值置空后退出；不为金额类时直接退出
        if(null == dataTypeId){
            // With no data type the currency is cleared.
            view.getModel().setValue("currency", null, rowIndex);
            return;
        }

        // Non-amount items keep whatever currency the row has.
        if(1020L != dataTypeId){
            return;
        }

        boolean sysFillCurrency = "2".equals(view.getModel().getDataEntity().getString("bizitemgroup.currencyfilltype"));
        //非系统自动填充，不覆盖原先由界面带出的货币
        if(!sysFillCurrency)
            return;

        // Amount items in a system-filled group take the group's system currency.
        view.getModel().setValue("currency",
                view.getModel().getDataEntity().getDynamicObject("bizitemgroup.sysfillcurrency"), rowIndex);
    }

    /**
     * 获取业务数据变更单会话容器
     * @param view 业务数据变更单视图
     * @return
     */
    public static IPageCache getBizDataBillPageCache(IFormView view){

        IPageCache pageCache = view.getPageCache();
        //如果是新增分录界面,使用父页面的缓存
        if("hpdi_bizdatabillnewentry".equals(view.getEntityId())){
            pageCache = view.getParentView().getPageCache();
        }
        return pageCache;
    }

    /**
     * 校验业务项目的可用性
     * @param entryEntity 管理分录
     * @param rowIndex 行索引
     * @param isHorizontal 是否横向视图
     * @param effectiveBizItemKeys 可用业务项目标识
     * @param currentBizItemKeys 当前业务项目标识
     * @return
     */
    public static String checkBizItemInvalid(DynamicObject entryEntity, int rowIndex, boolean isHorizontal, Set<String> effectiveBizItemKeys,
                                           Set<String> currentBizItemKeys){

        String msg = null;
        String errorMsg;
        if(isHorizontal){
            // Horizontal layout reports that the group's items changed. Vertical layout reports an
            // invalid item on the given row.
            errorMsg = HPDIResMgrBusiness.getMsgOfBizItemHasChanged();
        }else{
            errorMsg = HPDIResMgrBusiness.getMsgOfSelectBizItemInvalid(rowIndex);
        }

        //不管是纵向还是横向，都将业务项目编码转换成小写进行对比
        if(isHorizontal){

            // Only the effective keys are lowercased. The current keys are compared as passed, so
            // they must already be lowercase, and the first missing key sets the message.
            Set<String> effectiveKeys = effectiveBizItemKeys.stream().map(key -> key.toLowerCase()).collect(Collectors.toSet());
            for(String key : currentBizItemKeys){
                if(!effectiveKeys.contains(key)){
                    msg = errorMsg;
                    break;
                }
            }
        }else{
            //非横向情况下看看entry中的业务项目是否有问题（为空不检查）
            if(!SWCObjectUtils.isEmpty(entryEntity.getDynamicObject("bizitem"))){
                if(!effectiveBizItemKeys.contains(entryEntity.getString("bizitem.number").toLowerCase())){
                    msg = errorMsg;
                }
            }
        }
        return msg;
    }

    /**
     * 获取业务规则
     * @param bizItemGroup 业务项目组
     * @return
     */
    public static DynamicObject getBizDataObjRuleByItemGroup(DynamicObject bizItemGroup) {
        DynamicObject bizDataRuleObj = bizItemGroup.getDynamicObject("bizdataobjrule");
        SWCDataServiceHelper bdroHelper = HPDIDataServiceHelper.HSBS_BIZDATAOBJRULE_HELPER;
        // A group without its own data rule falls back to the default rule. Otherwise the rule is
        // queried again by id to get its full data.
        if (SWCObjectUtils.isEmpty(bizDataRuleObj)) {
            bizDataRuleObj = BizDataHelper.queryDefaultBizDataObjRule();
        } else {
            bizDataRuleObj = bdroHelper.queryOne(bizDataRuleObj.getPkValue());
        }
        return bizDataRuleObj;
    }

    /**
     * 设置匹配规则字段的显隐性
     * @param formView 单据视图
     */
    private static void setMatchRuleFieldsVisible(IFormView formView) {
        DynamicObject bizDataBill = formView.getModel().getDataEntity();
        DynamicObject bizItemGroup = bizDataBill.getDynamicObject("bizitemgroup");
        if (SWCObjectUtils.isEmpty(bizItemGroup)) {
            return;
        }
        String billType = bizDataBill.getString("billtype");

        DynamicObject bizDataRuleObj = getBizDataObjRuleByItemGroup(bizItemGroup);
        // The matching-dimension column is shown only for add bills whose data rule has matchrule
        // "2". Otherwise it is hidden and recorded in the hidden list.
        if ("1".equals(billType) && "2".equals(bizDataRuleObj.getString("matchrule"))) {
            formView.setVisible(Boolean.TRUE, "bizdatadim");
            removeCustomParamHideenEntryField(formView, "bizdatadim");
        } else {
            formView.setVisible(Boolean.FALSE, "bizdatadim");
            setCustomParamHideenEntryField(formView, "bizdatadim");
        }
    }

    /**
     * 设置匹配维度的必录性
     * @param formView 单据视图
     */
    public static void setMatchRuleFieldsMustInput(IFormView formView) {
        DynamicObject bizDataBill = formView.getModel().getDataEntity();
        DynamicObject bizItemGroup = bizDataBill.getDynamicObject("bizitemgroup");
        if (SWCObjectUtils.isEmpty(bizItemGroup)) {
            return;
        }
        String billType = bizDataBill.getString("billtype");

        DynamicObject bizDataRuleObj = getBizDataObjRuleByItemGroup(bizItemGroup);
        BasedataEdit bizDataDimEdit = formView.getControl("bizdatadim");
        // Uses the same condition as setMatchRuleFieldsVisible. The column is required exactly
        // when it is shown, and the flag is reset otherwise.
        if ("1".equals(billType) && "2".equals(bizDataRuleObj.getString("matchrule"))) {
            bizDataDimEdit.setMustInput(true);
        } else {
            bizDataDimEdit.setMustInput(false);
        }

    }

    /**
     * 按照两个key所确定的唯一一行的传动状态更新到明细中
     * @param statusTable 行key为业务数据编号，列key为单据编号
     */
    @SuppressWarnings("unchecked")
    public static void updateTransSalaryStatus(Table<String, String, String> statusTable) {

        // An empty table returns without any query or update.
        if (statusTable.isEmpty()) {
            return;
        }
        Set<String> bizDataCodes = statusTable.rowKeySet();
        Set<String> billNoSet = statusTable.columnKeySet();
        // Bills are found by the bill numbers used as columns. Each matched bill is marked with
        // ischange "1" and saved after its entries.
        QFilter filter1 = new QFilter("billno", "in", billNoSet);
        DynamicObject[] bizDataBillArr = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
                "id, billno, ischange", new QFilter[]{filter1});

        List<Long> bizDataBillIds = new ArrayList<>(bizDataBillArr.length);
        Map<Long, String> billMap = new HashMap<>(bizDataBillArr.length);
        for (DynamicObject bizDataBill : bizDataBillArr) {
            bizDataBillIds.add(bizDataBill.getLong("id"));
            billMap.put(bizDataBill.getLong("id"), bizDataBill.getString("billno"));
            bizDataBill.set("ischange", "1");
        }

        // Selects the entries of those bills whose data code is a row key of the table.
        QFilter filter2 = new QFilter("bizdatacode", "in", bizDataCodes);
        filter2.and("bizdatabillid", "in", bizDataBillIds);
        DynamicObject[] bizDataBillEntArr = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
                "bizdatabillid, bizdatacode, enttranssalarystatus", new QFilter[]{filter2});

        for (DynamicObject ent : bizDataBillEntArr) {
            // The status is the table cell at (data code, bill number). For example, code "D1" on
            // bill "B1" takes the cell ("D1","B1"). A code that matched but has no cell for its
            // bill gets null.
            ent.set("enttranssalarystatus", statusTable.get(ent.getString("bizdatacode"), billMap.get(ent.getLong("bizdatabillid"))));
        }
        // Entries are updated before bills, and each group goes in one batch.
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.update(bizDataBillEntArr);
        HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(bizDataBillArr);
    }

    /**
     * 检查分录的权限是否按行政组织版本(adminorgvid)控制
     *
     * @return boolean
     */
    public static boolean checkEntryPermByAdminorgvid() {
        // True when entity control is configured for the bill entry on the employment record's
        // admin-org version field.
        return checkEntityCtrl("hpdi_bizdatabillent", "empposorgrel.adminorgvid");
    }

    private static boolean checkEntityCtrl(String entityNumber, String propkey) {
        SWCDataServiceHelper ctrlOrm = new SWCDataServiceHelper("hrcs_entityctrl");
        QFilter dimFilter = new QFilter("entitytype", "=", entityNumber);
        QFilter propkeyFilter = new QFilter("entryentity.propkey", "=", propkey);

        // True only if some hrcs_entityctrl record has this entity type and an entry row whose
        // propkey matches.
        return ctrlOrm.isExists(new QFilter[]{dimFilter, propkeyFilter});
    }
}
