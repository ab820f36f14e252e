/*
 * Builds the JSON result definitions used by rule-engine controls for field rules, and attaches to
 * each result the query filters that limit which records it may pick. buildDefaultResultValue gets
 * a result param from the rule's trigger entity and field key, through generateResult or
 * generateExeParamResult. getResultJson wraps that param in a one-entry RuleResultInfo.
 * addFilterToResult then parses the JSON back and, for each entry, serializes the filters chosen
 * by getQFilterByResultInfo. The entity's ctrlstrategy picks the filter set: "7" scopes by the
 * create org through getPrivateFilter, and any other value scopes by the user's permitted orgs
 * through getNonPrivateFilter. getRule applies the same step to a stored rule row's result.
 */
package kd.swc.hpdi.business.cloudcolla.fieldrule;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public class PolicyHelper implements PayRollActGrpConstants {


    private static final Log LOGGER = LogFactory.getLog(PolicyHelper.class);

    /**
     * The ctrlstrategy value that routes to getPrivateFilter; any other value, null included, goes
     * to getNonPrivateFilter.
     */
    public static final String CTRL_STRATEGY_PRIVATE = "7";

    /**
     * Formats the date once and gives the same string to every control. A null or empty controls
     * array, or a null date, returns before the view's page cache is read.
     */
    public static void updateRuleDate(final IFormView view, final Date date, final RuleControl... controls) {
        if (controls == null || controls.length < 1 || null == date) {
            return;
        }
        String dateFormat = view.getPageCache().get("ruleDateFormat");
        String value;
        // The page cache key "ruleDateFormat" may hold a pattern; when it is empty, the default
        // format of SWCDateTimeUtils applies.
        if (SWCStringUtils.isEmpty(dateFormat)) {
            value = SWCDateTimeUtils.formatDate(date);
        } else {
            value = SWCDateTimeUtils.format(date,dateFormat);
        }
        for (RuleControl ruleControl : controls) {
            ruleControl.setDate(value);
        }
    }




    /**
     * Returns customParam unchanged when it is empty, has no result entries, or fails to parse
     * with an IOException. Otherwise only entries with a non-empty filter list get their filters
     * replaced, and the whole object is serialized again. Entries with no matching param keep
     * their existing filters.
     */
    public static String addFilterToResult(String customParam,DynamicObject dataEntity){
        if(SWCStringUtils.isEmpty(customParam)){
            return customParam;
        }
        try {
            RuleResultInfo ruleResultInfo = (RuleResultInfo)SWCJSONUtils.cast(customParam, RuleResultInfo.class, true);
            List<ResultInfo> resultList = ruleResultInfo.getResultList();
            if(CollectionUtils.isEmpty(resultList)){
                return customParam;
            }

            for (ResultInfo resultInfo : resultList) {
                List<QFilter> qFilterByResultInfo = getQFilterByResultInfo(resultInfo, dataEntity);
                if(!CollectionUtils.isEmpty(qFilterByResultInfo)){
                    resultInfo.setFilters(SWCJSONUtils.toString(qFilterByResultInfo));
                }
            }
            return  SWCJSONUtils.toString(ruleResultInfo);
        } catch (IOException e) {
            LOGGER.info("[payrollacttpl] parse json error.",e);
            return customParam;
        }
    }

    /**
     * An empty param gives an empty list without reading the entity. Otherwise the create org id
     * and ctrlstrategy are read from dataEntity, and one of the two switch methods maps the param
     * to filters.
     */
    public static List<QFilter> getQFilterByResultInfo(ResultInfo resultInfo,DynamicObject dataEntity) {
        String param = resultInfo.getParam();
        if(SWCStringUtils.isEmpty(param)){
           return Collections.emptyList();
        }
        Long orgId = getOrgId(dataEntity);
        String ctrlStrategy = getCtrlStrategy(dataEntity);
        List<QFilter> result = null;
        if(CTRL_STRATEGY_PRIVATE.equals(ctrlStrategy)){
            result = getPrivateFilter(param,orgId);
        }else{
            result = getNonPrivateFilter(param,orgId);
        }
        return result;

    }

    public static String getCtrlStrategy(DynamicObject dataEntity) {
        return dataEntity.getString("ctrlstrategy");
    }

    public static Long getOrgId(DynamicObject dataEntity) {
        return dataEntity.getLong("createOrg.id");

    }


    /**
     * Entry type "2" produces an underscore-joined param, so object "hsas_salaryfile" with field
     * "empgroup" gives "hsas_salaryfile_empgroup". That param matches no case in the filter
     * switches. Every other entry type resolves entity metadata in generateResult.
     */
    public static String getResultParamValue(DynamicObject fieldRuleDyn){
        fieldRuleDyn.getDynamicObject("scene");
        String objectName = fieldRuleDyn.getString("triggercolla.entityobject.number");
        String propertyName = fieldRuleDyn.getString("fieldkey");
        String entryType = fieldRuleDyn.getString("entrytype");
        if(StringUtils.equals(entryType,"2")){
            return generateExeParamResult(objectName,propertyName);
        }
        //生成结果字段
        return  generateResult(objectName, propertyName);
    }

    /**
     * The display text and the param are the same objectName_propertyName string. A serialization
     * IOException is logged and yields null, which buildDefaultResultValue passes through
     * unchanged.
     */
    public static String generateExeParamResult(String objectName,String propertyName){
        String param = objectName + "_" + propertyName;
        try {
            return getResultJson(objectName+"_"+propertyName, param);
        } catch (IOException e) {
            LOGGER.info("[payrollactg] parse json erro",e);
            return null;
        }
    }

    /**
     * Builds a single result entry at index 0 with operator "==" and value type "2", using the
     * display text and param as given. addFilterToResult later reads the param back to choose
     * filters.
     */
    public static String getResultJson(String displayParam,String param) throws IOException {
        RuleResultInfo ruleResultInfo = new RuleResultInfo();
        ResultInfo resultInfo = new ResultInfo();
        resultInfo.setDisplayParam(displayParam);
        resultInfo.setParam(param);
        resultInfo.setOperators("==");
        resultInfo.setValueType("2");
        resultInfo.setIndex(0);
        List<ResultInfo> resultDataList = new ArrayList<ResultInfo>();
        resultDataList.add(resultInfo);
        ruleResultInfo.setResultList(resultDataList);
        return SWCJSONUtils.toString(ruleResultInfo);
    }

    /**
     * The display text is the entity's display name, a dot, then the field's display name, both in
     * the current locale. Any exception is logged and null is returned, for example an unknown
     * entity or property, or a reference whose entity has no primary key.
     */
    public static String generateResult(String objectName,String propertyName){
        String result = null;
        try {
            LOGGER.info("PolicyHelper generateResult objectName={},propertyName={}", objectName, propertyName);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(objectName);
            DynamicProperty property = dataEntityType.getProperty(propertyName);
            String displayParam = dataEntityType.getDisplayName().getLocaleValue() + "."
                    + property.getDisplayName().getLocaleValue();
            // 命名规范 父实体.父标识.字段标识      命名表达式 父实体.父标识.字段标识.主子表标识.主键标识
            String param = objectName + "." + objectName + "." + propertyName;
            // Reference fields get the primary key name appended. For example, "empgroup" on
            // "hsas_salaryfile" with a key named "id" becomes
            // "hsas_salaryfile.hsas_salaryfile.empgroup.id", which is the form the filter switch
            // cases match.
            if (property.getPropertyType().equals(DynamicObject.class)) {
                ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
                if (primaryKey == null) {
                    throw new KDBizException(
                            MessageFormat.format("PolicyHelper generateResult objectName({0}) ,propertyName({1}) primaryKey is null.", objectName, propertyName));
                }
                param = param + "." + primaryKey.getName();
            }
            return getResultJson(displayParam, param);
        } catch (Exception e) {
            LOGGER.error("设置默认结果字段出错.", e);
        }
        return result;
    }

    /**
     * A null row yields an empty entity. Otherwise the rule number, name and condition are copied,
     * and the result gets filters based on mainDyn's org and control strategy.
     */
    public static HrRuleDesignEntity getRule(DynamicObject mainDyn,DynamicObject entryRowEntity){
        HrRuleDesignEntity ruleDesignEntity = new HrRuleDesignEntity();
        if(null != entryRowEntity){
            ruleDesignEntity.setRuleNumber(entryRowEntity.getString("rulenumber"));
            ruleDesignEntity.setRuleName(entryRowEntity.getString("rulename"));
            ruleDesignEntity.setFilterCondition(entryRowEntity.getString("filtercondition"));
            ruleDesignEntity.setFilterResult(addFilterToResult(entryRowEntity.getString("filterresult"), mainDyn));
        }
        return ruleDesignEntity;

    }

    /**
     * Handles the private control strategy. Payroll groups are limited to orgId, and salary calc
     * styles to base data visible to orgId. The permission lookup runs on every call, even when
     * the param falls to the default case. The param is matched after lower-casing with
     * Locale.ROOT, and an unknown param gives an empty list, which leaves that entry's filters as
     * they were.
     */
    public static List<QFilter> getPrivateFilter(String param,Long orgId){
        LOGGER.info("[payrollactg] policy page get createOrg = {} ", orgId);
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("hpdi", "hpdi_fieldrule");
        boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
        // An always-true condition, used in place of an org restriction when the user has
        // permission on all orgs.
        QFilter all = new QFilter("1", QCP.equals, 1);
        switch (param.toLowerCase(Locale.ROOT)){
            case "hsas_salaryfile.hsas_salaryfile.payrollgroup.id":
                return Arrays.asList(
                        new QFilter("org", QCP.equals, orgId),getEnableQFilter(),getStatusQFilter());
            case "hsas_salaryfile.hsas_salaryfile.empgroup.id":
                return Collections.singletonList(getEmpGroupQfilter("hsas"));
            //薪资计算方式
            case "hsas_salaryfile.hsas_salaryfile.salarycalcstyle.id":
                SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
                // Calc styles are resolved to ids up front: the query keeps enabled, status-"C"
                // base data that orgId may use, and the ids become an IN filter. A null result
                // gives 1 = 2, which matches nothing.
                DynamicObject[] dynamicObjects = orm.queryOriginalArray("id", new QFilter[]{
                        SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle", orgId),getEnableQFilter(),getStatusQFilter()
                });
                if(dynamicObjects == null){
                    return Collections.singletonList(new QFilter("1",QCP.equals,2));
                }
                return Collections.singletonList(new QFilter("id",QCP.in,Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList())));
                //个税的人员组
            case "itc_taxfile.itc_taxfile.empgroup.id":
                return Collections.singletonList(getEmpGroupQfilter("itc"));
                //个税申报单位
            case "itc_taxfile.itc_taxfile.taxunit.id":
                return Arrays.asList(getEnableQFilter(),getStatusQFilter());
                //个税的业务单元
            case "itc_taxfile.itc_taxfile.org.id":
                // Tax org choices are limited to orgs with fishrtax "1". Without all-org
                // permission, they are also limited to the permitted org ids.
                return Arrays.asList(new QFilter("fishrtax",QCP.equals,"1"),
                        isAllOrgPermission ?  all:  new QFilter("id", QCP.in, permOrgs.getHasPermOrgs()));
            //社保的人员组
            case "hcsi_sinsurfile.hcsi_sinsurfile.empgroup.id":
                return Collections.singletonList(getEmpGroupQfilter("hcsi"));
                //社保的福利发放方
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayer.id":
                return Arrays.asList(getEnableQFilter(),getStatusQFilter(),
                        isAllOrgPermission ? all : new QFilter("org",QCP.in,permOrgs.getHasPermOrgs()));
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayertheory.id":
                return Arrays.asList(getEnableQFilter(),getStatusQFilter(),
                        isAllOrgPermission ? all : new QFilter("org",QCP.in,permOrgs.getHasPermOrgs()));

            //异动设置的异动原因
            case "hsas_personchange.hsas_personchange.changereason.id":
                // Keeps enabled, status-"C" change reasons and excludes those whose bussinessfield
                // id is 107010.
                return Arrays.asList(getEnableQFilter(),getStatusQFilter(),new QFilter("bussinessfield.id",QCP.not_equals,107010L));
            case "hcdm_adjfileinfo.hcdm_adjfileinfo.empgroup.id":
                return Collections.singletonList(getEmpGroupQfilter("hcdm"));
            default:
                return Collections.emptyList();

        }
    }



    /**
     * Handles any non-private strategy. It uses the same param keys, but scopes by the user's
     * permitted orgs for hpdi_fieldrule, so orgId is only logged. Salary, tax and social insurance
     * employee groups are filtered by a fixed bussinessfield value plus enabled and status "C".
     * Only the hcdm employee groups use getEmpGroupQfilter.
     */
    public static List<QFilter> getNonPrivateFilter(String param,Long orgId){
        LOGGER.info("[payrollactg] policy page get createOrg = {} ", orgId);
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("hpdi", "hpdi_fieldrule");
        boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
        QFilter all = new QFilter("1", QCP.equals, 1);
        switch (param.toLowerCase(Locale.ROOT)){
            case "hsas_salaryfile.hsas_salaryfile.payrollgroup.id":
                isAllOrgPermission = permOrgs.hasAllOrgPerm();
                return Arrays.asList(
                        isAllOrgPermission ?  all:  new QFilter("org", QCP.in, permOrgs.getHasPermOrgs()),
                        getEnableQFilter(),getStatusQFilter());
            case "hsas_salaryfile.hsas_salaryfile.empgroup.id":
                return Arrays.asList(new QFilter("bussinessfield",QCP.equals,107010L),
                        getEnableQFilter(),getStatusQFilter());
            //薪资计算方式
            case "hsas_salaryfile.hsas_salaryfile.salarycalcstyle.id":
                SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
                // With all-org permission, the always-true filter replaces the base-data filter.
                // Otherwise the base-data filter is built from the permitted org list.
                DynamicObject[] dynamicObjects = orm.queryOriginalArray("id", new QFilter[]{
                        isAllOrgPermission ?  all: SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle", permOrgs.getHasPermOrgs(),true),getEnableQFilter(),
                        getStatusQFilter()
                });
                // A null query result gives 1 = 2, so no calc style can be picked.
                if(dynamicObjects == null){
                    return Collections.singletonList(new QFilter("1",QCP.equals,2));
                }
                return Collections.singletonList(new QFilter("id", QCP.in,Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList())));
            case "itc_taxfile.itc_taxfile.empgroup.id":
                return Arrays.asList(new QFilter("bussinessfield",QCP.equals,107030L),getEnableQFilter(),getStatusQFilter());
            //个税申报单位
            case "itc_taxfile.itc_taxfile.taxunit.id":
                return Arrays.asList(getEnableQFilter(),getStatusQFilter());

                //个税的业务单元
            case "itc_taxfile.itc_taxfile.org.id":
                return Arrays.asList(new QFilter("fishrtax",QCP.equals,"1"),
                        isAllOrgPermission ? all : new QFilter("id", QCP.in, permOrgs.getHasPermOrgs()));
                //社保的人员组
            case "hcsi_sinsurfile.hcsi_sinsurfile.empgroup.id":
                return Arrays.asList(new QFilter("bussinessfield",QCP.equals,107050L),getEnableQFilter(),getStatusQFilter());
            //社保福利发放方
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayer.id":
                return Arrays.asList(getEnableQFilter(),getStatusQFilter(),
                        isAllOrgPermission ? all : new QFilter("org",QCP.in,permOrgs.getHasPermOrgs()));
            case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayertheory.id":
                return Arrays.asList(getEnableQFilter(),getStatusQFilter(),
                        isAllOrgPermission ? all : new QFilter("org",QCP.in,permOrgs.getHasPermOrgs()));
            //异动设置的异动原因
            case "hsas_personchange.hsas_personchange.changereason.id":
                return Arrays.asList(getEnableQFilter(),getStatusQFilter(),new QFilter("bussinessfield.id",QCP.not_equals,107010L));
            case "hcdm_adjfileinfo.hcdm_adjfileinfo.empgroup.id":
                return Collections.singletonList(getEmpGroupQfilter("hcdm"));
            default:
                return Collections.emptyList();

        }
    }

    /**
     * Used with getStatusQFilter in most cases, so choices are limited to enabled records whose
     * status is "C".
     */
    public static QFilter getEnableQFilter(){
        return new QFilter("enable", QCP.equals, "1");
    }

    public static QFilter getStatusQFilter(){
        return new QFilter("status", QCP.equals, "C");
    }




    /**
     * Limits ids to the employee groups that the permission service returns for the app number.
     */
    public static QFilter getEmpGroupQfilter(String appNumber){
        List<Long> empGroupByAppNumber = SWCPermissionServiceHelper.getEmpgroupByAppNumber(appNumber);

        // An empty result still produces an id IN filter, over an empty list, so the restriction
        // is not dropped.
        if(CollectionUtils.isEmpty(empGroupByAppNumber)){
            return new QFilter("id", QCP.in, Collections.emptyList());
        }
        return new QFilter("id",QCP.in,empGroupByAppNumber);
    }
    /**
     * 初始化默认结果字段
     */
    public static String buildDefaultResultValue(DynamicObject fieldRuleDyn) {

        // 默认结果字段生成规则：默认取后台触发字段
        String controlValue = getResultParamValue(fieldRuleDyn);
        // The field rule itself is the data entity here, so its ctrlstrategy and createOrg decide
        // the filters. A null or empty result from getResultParamValue is returned as is.
        if (!SWCStringUtils.isEmpty(controlValue)) {
            controlValue = addFilterToResult(controlValue,fieldRuleDyn);
        }
        return controlValue;
    }



}
