/*
 * Splits entries into the "A" and "B" groups returned by BizDataCommonFilter.classifyBizData and
 * checks them against pay node time windows. Group A goes through overdue marking only when the
 * "controltypegroup" salary parameter is "0"; otherwise it goes through the common COD validation.
 * Group B goes through overdue marking whatever the parameter. The marking compares the current
 * time with the start and end times returned for each bizdatacode and writes an overdue code onto
 * the entry rather than an error response. The next filter is called after both groups are
 * handled.
 */
package kd.swc.hpdi.business.bizdata.filter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.common.constants.BizDataConstants;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * <p>
 * <b>思路：</b>BizDataFilter扩展点，实现薪酬过程信息COD过滤
 * </p>
 */
public class BizDataTransSalaryCODFilter implements IBizDataFilter {

    private static Log logger = LogFactory.getLog(BizDataTransSalaryCODFilter.class);


    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataEntries,
                         IBizDataFilter filter, Map<String, Map<String, Object>> responses) {

        // 查询薪酬参数
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(BizDataConstants.CFG_ID);
        // Defaults to an empty string, so a missing parameter sends group A to the common COD
        // validation.
        String paramVal = "";
        if (MapUtils.isNotEmpty(paramMap) && paramMap.get("controltypegroup") != null) {
            paramVal = (String) paramMap.get("controltypegroup");
        }

        Map<String, List<DynamicObject>> classifiedBizData = BizDataCommonFilter.classifyBizData(bizDataEntries);

        // 正常业务数据A处理
        List<DynamicObject> normalBizDataList = classifiedBizData.get("A");
        if (!SWCListUtils.isEmpty(normalBizDataList)) {
            //  校验薪酬过程信息COD
            if ("0".equals(paramVal)) {
                doOverDue(queryMap, normalBizDataList, responses, "A");
            } else {
                BizDataCommonFilter.transSalaryCODValidate(queryMap, normalBizDataList, responses);
            }
        }

        // 非正常业务数据B处理
        List<DynamicObject> notNormalBizDataList = classifiedBizData.get("B");
        if (!SWCListUtils.isEmpty(notNormalBizDataList)) {
            doOverDue(queryMap, notNormalBizDataList, responses, "B");
        }

        // 调用下一个过滤器
        filter.doFilter(queryMap, bizDataEntries, filter, responses);
    }

    private void doOverDue(Map<String, Object> queryMap, List<DynamicObject> classifiedBizData,
                                         Map<String, Map<String, Object>> responses, String type) {

        List<Map<String, Object>> payNodeTimesParams = new ArrayList<>(10);
        Map<String, Object> payNodeTimes = BizDataCommonFilter
                .getPayNodeTimes(queryMap, classifiedBizData, responses, payNodeTimesParams);
        // An empty result from getPayNodeTimes leaves the group's entries unmarked.
        if (MapUtils.isEmpty(payNodeTimes)) {
            return;
        }
        //如果获取薪项资配置失败就直接报错
        boolean isSuccess = (Boolean) payNodeTimes.get("success");
        if (!isSuccess) {
            logger.error(MessageFormat.format("BizDataTransSalaryCODFilter getPayNodeTimes() exception:{0}",
                    payNodeTimes.get("message")));
            // A failed lookup marks every entry of this group with the query-exception message
            // instead of setting overdue codes.
            BizDataCommonFilter.setErrorMsgOfQueryPayNodeTimeException(classifiedBizData, responses);
            return;
        }

        Object dataObj = payNodeTimes.get("data");
        if (dataObj == null) {
            return;
        }
        JSONArray result = (JSONArray) payNodeTimes.get("data");
        if (result == null || result.isEmpty()) {
            return;
        }
        // 标记逾期状态
        Date nowDate = new Date();
        for (DynamicObject bizData: classifiedBizData) {
            String bizDataCode = bizData.getString("bizdatacode");
            // Each entry is compared with every returned object by its "id". Entries with no
            // match, or with times that are not Date values, keep their overdue value.
            for (int j = 0; j < result.size(); j++) {
                JSONObject jsonObject = result.getJSONObject(j);
                String returnedBizDataCode = (String) jsonObject.get("id");
                if (SWCStringUtils.equals(bizDataCode, returnedBizDataCode)) {
                    Object startTimeObj = jsonObject.get("starttime");
                    Object endTimeObj = jsonObject.get("endtime");
                    switch (type) {
                        case "A":
                            // Group A is marked "C" only once the current time is past the end
                            // time.
                            if (endTimeObj instanceof Date && nowDate.after((Date) endTimeObj)) {
                                bizData.set("overdue", "C");
                            }
                            break;
                        case "B":
                            // For group B the assignments run in order, and later ones win. An
                            // entry before its start time gets "B". If the entry was created after
                            // the end time, it gets "A" instead, even when "B" was just set.
                            // Otherwise it gets "C" once the end time has passed.
                            if (startTimeObj instanceof Date && nowDate.before((Date) startTimeObj)) {
                                bizData.set("overdue", "B");
                            }
                            if (endTimeObj instanceof Date) {
                                if (bizData.getDate("createtime").after((Date) endTimeObj)) {
                                    bizData.set("overdue", "A");
                                } else if (nowDate.after((Date) endTimeObj)) {
                                    bizData.set("overdue", "C");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
