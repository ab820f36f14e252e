/*
 * Rejects bill entries whose new expiry date does not fall after the end date of their salary
 * period, then passes control to the next filter. doFilterCore first builds one request map per
 * business item from the entries and asks BizDataHelper for the matching periods. It then compares
 * each entry's expiry date with the period found for its original biz data code. A KDBizException
 * from the period query is logged and turned into error responses by BizDataCommonFilter instead
 * of propagating.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

public class UEDSalaryPeriodFilter implements IBizDataFilter {

    private static final Log logger = LogFactory.getLog(UEDSalaryPeriodFilter.class);

    /*
     * 更新过期日期 晚于 业务期间结束日期 验证规则
     * IF 业务期间未配置
     * THEN 跳过该条
     * IF 更新过期日期 <= 业务期间 结束日期
     * THEN 返回ERROR
     * 之后交给下一个过滤器
     */
    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries,
                         IBizDataFilter filter, Map<String, Map<String, Object>> responses) {

        this.doFilterCore(bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {

        try {
            List<Map<String, Object>> bizDataCodeList;
            bizDataCodeList = this.getSalaryPeriodParam(bizDataBillEntries);

            // The result is expected to hold the per-code periods under the key periodResult,
            // which validatePeriod unpacks.
            Map<String, Object> salaryPeriodMap  = BizDataHelper.getSalaryPeriod(bizDataCodeList);
            this.validatePeriod(salaryPeriodMap, bizDataBillEntries, responses);
        } catch (KDBizException exception) {
            logger.error("UEDSalaryPeriodFilter-doFilter:getSalaryPeriod exception. Exception:", exception);
            // Only KDBizException is caught here; the entries and responses are handed to
            // BizDataCommonFilter, which records the query failure for them.
            BizDataCommonFilter.setErrorMsgWhenQuerySalaryPeriodException(bizDataBillEntries, responses);
        }
    }

    /**
     * Builds the period query parameters, each map carrying bizdatacode and bizitemid. The
     * original biz data code is preferred, with bizdatacode as the fallback, which matches the key
     * validatePeriod later uses to find the period.
     */
    private List<Map<String, Object>> getSalaryPeriodParam(List<DynamicObject> bizDataBillEntries){
        List<Map<String, Object>> bizDataCodeList = new ArrayList<>(1);
        for (DynamicObject bizDataBillEntry : bizDataBillEntries) {
            String oBizDataCode = bizDataBillEntry.getString("originalbizdatacode");
            if(SWCStringUtils.isEmpty(oBizDataCode)){
                oBizDataCode = bizDataBillEntry.getString("bizdatacode");
            }
            String dataEntityName = bizDataBillEntry.getDataEntityType().getName();
            // Entries of type hpdi_bizdatabillent carry their items in entryentity rows, so an
            // entry with three rows yields three maps sharing one code. Any other entry type holds
            // a single bizitem itself and yields one map.
            if (SWCStringUtils.equals(dataEntityName, "hpdi_bizdatabillent")) {
                DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");
                for (DynamicObject detail : details) {
                    long bizItemId = detail.getLong("bizitem.id");
                    Map<String, Object> bizDataCodeMap = new HashMap<>(4);
                    bizDataCodeMap.put("bizdatacode", oBizDataCode);
                    bizDataCodeMap.put("bizitemid", bizItemId);
                    bizDataCodeList.add(bizDataCodeMap);
                }
            } else {
                long bizItemId = bizDataBillEntry.getLong("bizitem.id");
                Map<String, Object> bizDataCodeMap = new HashMap<>(4);
                bizDataCodeMap.put("bizdatacode", oBizDataCode);
                bizDataCodeMap.put("bizitemid", bizItemId);
                bizDataCodeList.add(bizDataCodeMap);
            }
        }
        return bizDataCodeList;
    }

    /**
     * Field holding the new expiry date of an entry.
     */
    protected String getExpiryDateKey() {
        // validatePeriod reads the date through this method, so a subclass that overrides it
        // changes which field is compared against the period end.
        return "updateexpirydate";
    }

    private void validatePeriod(Map<String, Object> salaryPeriodMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        if(MapUtils.isEmpty(salaryPeriodMap)){
            return;
        }
        Object periodResult = salaryPeriodMap.get("periodResult");

        // Anything other than a Map under periodResult, including a missing key, ends validation
        // with no errors recorded.
        if(!(periodResult instanceof Map)){
            return;
        }
        // Unchecked cast: the map is taken to pair each original biz data code with its period
        // object.
        Map<String, DynamicObject> bizDataCodePeriod = (Map<String, DynamicObject>)periodResult;
        if(MapUtils.isEmpty(bizDataCodePeriod)){
            return;
        }
        logger.info(MessageFormat.format("UEDSalaryPeriodFilter-validatePeriod:bizDataCodePeriod is {0}",
                bizDataCodePeriod.keySet()));
        for (int i = 0; i < bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            String obizDataCode = bizDataBillEntry.getString("originalbizdatacode");
            if(SWCStringUtils.isEmpty(obizDataCode)){
                obizDataCode = bizDataCode;
            }

            // The period is looked up by the original code, falling back to bizdatacode the same
            // way getSalaryPeriodParam built the request; entries without a period are skipped.
            DynamicObject period = bizDataCodePeriod.get(obizDataCode);
            if (SWCObjectUtils.isEmpty(period)) {
                continue;
            }
            Date endDate = period.getDate("enddate");
            Date updateExpiryDate = bizDataBillEntry.getDate(getExpiryDateKey());
            // after() is strict, so an expiry date equal to the period end is rejected along with
            // earlier ones, and a period without an end date never produces an error.
            if (endDate != null && !updateExpiryDate.after(endDate)) {
                String response = HPDIResMgrBusiness.getMsgOfUpdateExpiryDateLaterThanPeriod(
                        period.getString("name"), SWCDateTimeUtils.formatDate(endDate));
                Map<String, Object> responseMap = new HashMap<>(3);
                responseMap.put("key_result_error_msg", response);
                // The error is stored under the entry's own bizdatacode, not the original code
                // used for the lookup, and it replaces any earlier response for that code.
                responses.put(bizDataCode, responseMap);
            }
        }
    }
}
