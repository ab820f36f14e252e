/*
 * Wraps remote salary and HR service calls in static methods that hand back typed results. Each
 * method puts its arguments in an Object array and forwards them through SWCMServiceUtils to a
 * named app, service interface and method, then casts the reply. The data-changing calls (the two
 * syncs, the lock and seal update, delete and rollback) each run in a new transaction. They log
 * the request and the reply under one timestamp and commit on success; on any exception they mark
 * a rollback and return an empty map. Query calls have no try, so service errors and cast errors
 * reach the caller.
 */
package kd.swc.hpdi.business.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * HPDI开放服务封装工具类
 */
public class HPDIServiceUtils {
    private static final Log logger = LogFactory.getLog(HPDIServiceUtils.class);

    /**
     * 同步业务数据
     */
    public static Map<String, Object> synBizData(Map<String, Object> params) {
        // requiresNew opens a transaction of its own, so this sync commits or rolls back
        // separately from any transaction the caller holds.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The timestamp only tags the begin and end log lines so the two lines of one call can
            // be matched.
            long currTime = System.currentTimeMillis();
            // The map must hold a List under "data"; a missing or non-list value throws here,
            // inside the try, so the call returns the empty map without reaching the service.
            int dataSize = ((List<?>) params.get("data")).size();
            logger.info("HPDIServiceUtils.synBizData...{}..begin...params.size={}...params={}", currTime,
                dataSize, String.valueOf(JSON.toJSON(params)));
            // The reply is cast unchecked, and the remote method has the same name as this
            // wrapper.
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas",
                "IBizDataService", "synBizData", new Object[]{params});
            logger.info("HPDIServiceUtils.synBizData...{}..end.....params.size={}...result={}", currTime,
                dataSize, String.valueOf(JSON.toJSON(result)));
            // Commit comes only after the reply has been logged, so an exception while converting
            // the reply to JSON also ends in rollback.
            txHandle.commit();
            return result;
        } catch (Exception exception) {
            // The exception is logged and not rethrown, so callers see a failure only as the empty
            // map returned below.
            txHandle.markRollback();
            logger.error("HPDIServiceUtils-synBizData-error...", exception);
        } finally {
            // close runs on both paths and releases the handle whether it was committed or marked
            // for rollback.
            txHandle.close();
        }
        // Reached only after an exception: a new, empty map with initial capacity 16.
        return new HashMap<>(16);
    }

    /**
     * 同步数据通过薪资档案匹配信息
     */
    public static Map<String, Object> synBizDataBySalaryFile(Map<String, Object> params) {
        // Same transaction, logging and failure handling as synBizData; only the remote method
        // differs.
        TXHandle txHandle = TX.requiresNew();
        try {
            long currTime = System.currentTimeMillis();
            // As in synBizData, a missing or non-list "data" entry ends the call with the empty
            // map.
            int dataSize = ((List<?>) params.get("data")).size();
            logger.info("HPDIServiceUtils.synBizDataBySalaryFile...{}..begin...params.size={}...params={}", currTime,
                dataSize, String.valueOf(JSON.toJSON(params)));
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas",
                "IBizDataService", "synBizDataBySalaryFile", new Object[]{params});
            logger.info("HPDIServiceUtils.synBizDataBySalaryFile...{}..end.....params.size={}...result={}", currTime,
                dataSize, String.valueOf(JSON.toJSON(result)));
            txHandle.commit();
            return result;
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("HPDIServiceUtils-synBizDataBySalaryFile-error...", exception);
        } finally {
            txHandle.close();
        }
        return new HashMap<>(16);
    }

    /**
     * 根据业务数据规则数据查询使用期
     */
    public static Map<String, Object> queryUsagePeriod(Map<String, Object> paramMap) {
        // No transaction and no try, so exceptions from the service call or the cast go straight
        // to the caller.
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IBizDataService",
            "queryUsagePeriod", new Object[]{paramMap});
    }

    /**
     * 查询薪酬业务节点方案当期时间
     */
    public static Map<String, Object> queryPayNodeTime(Map<String, Object> paramMap) {
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IHSASService",
            "queryPayNodeTime", new Object[]{paramMap});
    }

    /**
     * 查询薪酬业务节点方案当期时间（批量）
     */
    public static Map<String, Object> queryPayNodeTimes(List<Map<String, Object>> params) {
        // The whole list goes out as one argument, and the batch reply is still a single map.
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IHSASService",
            "queryPayNodeTimes", new Object[]{params});
    }

    /**
     * 业务数据同步（修改相应数据的锁定状态和封存状态）
     */
    public static Map<String, Object> updateBlsed(Map<String, Object> paramMap) {
        // Unlike the two syncs, no "data" list is read here, so the parameter map is logged and
        // forwarded as it is.
        TXHandle txHandle = TX.requiresNew();
        try {
            long currTime = System.currentTimeMillis();
            logger.info("HPDIServiceUtils.updateBlsed...{}..begin......params={}", currTime,
                String.valueOf(JSON.toJSON(paramMap)));
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas",
                "IBizDataService", "updateBlsed", new Object[]{paramMap});
            logger.info("HPDIServiceUtils.updateBlsed...{}..end........result={}", currTime,
                String.valueOf(JSON.toJSON(result)));
            txHandle.commit();
            return result;
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("HPDIServiceUtils-updateBlsed-error...", exception);
        } finally {
            txHandle.close();
        }
        return new HashMap<>(16);
    }

    /**
     * 根据业务数据规则及日期范围查询使用次数
     */
    public static Map<String, Object> queryUsageCount(Map<String, Object> paramMap) {
        // Plain query, with no transaction; errors propagate to the caller.
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IBizDataService",
            "queryUsageCount", new Object[]{paramMap});
    }

    /**
     * 删除业务数据
     */
    public static Map<String, Object> deleteBizData(Map<String, Object> paramMap) {
        TXHandle txHandle = TX.requiresNew();
        try {
            long currTime = System.currentTimeMillis();
            logger.info("HPDIServiceUtils.deleteBizData...{}..begin......params={}", currTime,
                String.valueOf(JSON.toJSON(paramMap)));
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas",
                "IBizDataService", "delBizData", new Object[]{paramMap});
            logger.info("HPDIServiceUtils.deleteBizData...{}..end........result={}", currTime,
                String.valueOf(JSON.toJSON(result)));
            txHandle.commit();
            return result;
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("HPDIServiceUtils-deleteBizData-error...", exception);
        } finally {
            txHandle.close();
        }
        return new HashMap<>(16);
    }

    /**
     * 回滚循环数据
     */
    public static Map<String, Object> deleteBizDataForCircle(Map<String, Object> paramMap) {
        TXHandle txHandle = TX.requiresNew();
        try {
            long currTime = System.currentTimeMillis();
            logger.info("HPDIServiceUtils.deleteBizDataForCircle...{}..begin......params={}", currTime,
                String.valueOf(JSON.toJSON(paramMap)));
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas",
                "IBizDataService", "rollBackBizData", new Object[]{paramMap});
            logger.info("HPDIServiceUtils.deleteBizDataForCircle...{}..end........result={}", currTime,
                String.valueOf(JSON.toJSON(result)));
            txHandle.commit();
            return result;
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("HPDIServiceUtils-deleteBizDataForCircle-error...", exception);
        } finally {
            txHandle.close();
        }
        return new HashMap<>(16);
    }

    /**
     * 获取数据权限交集行政组织
     *
     * @return AuthorizedOrgResult 数据权限返回对象
     * @throws KDBizException 数据权限接口异常信息
     */
    public static AuthorizedOrgResult getAuthorizedAdminOrgs() throws KDBizException {
        // All four arguments are fixed strings, so every caller gets the result for the same
        // hpdi_bizdatabillent key and the empposorgrel.adminorg field path.
        return SWCPermissionServiceHelper.getAuthorizedAdminOrgs("0NXW1VOPH+QV", "hpdi_bizdatabillent",
            "47150e89000000ac", "empposorgrel.adminorg");
    }

    /**
     * 根据过滤条件获取数据规则数据对象
     */
    public static Map<String, Object> getBizDataRuleObj(QFilter filters) {
        // The filter is passed to the hsbs service unchanged; no filter is built or checked here.
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService",
            "getBizDataRuleObj", new Object[]{filters});
    }

    /**
     * 根据编码前缀获取指定数量的业务数据编码
     */
    public static List<String> getBizDataCodes(String codePrefix, int count) {
        // count is boxed into the argument array, and the cast takes the reply to be a List of
        // String.
        return (List<String>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService",
            "getBizDataCodes", new Object[]{codePrefix, count});
    }


    /**
     * 薪酬档案能力-获取人员信息
     */
    public static DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter qFilter, String entityName) {
        // Every hrpi and hrcs call in this class goes through invokeHRMPService rather than
        // invokeSWCService.
        return (DynamicObject[]) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonSyncService",
            "listFieldsFilterInfo", new Object[]{selectFields, qFilter, entityName});
    }

    /**
     * 获取人员的任职信息
     */
    public static List<Map<String, Object>> listEmpOrgrels(List<Long> personList) {
        return (List<Map<String, Object>>) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIDepempService",
            "listEmpOrgrels", new Object[]{personList});
    }

    /**
     * 获取人员的薪资核算任职信息
     */
    public static List<Map<String, Object>> listDataEmpOrgrels(List<Long> personList) {
        // Same service and argument as listEmpOrgrels; only the remote method differs.
        return (List<Map<String, Object>>) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIDepempService",
            "listDataEmpOrgrels", new Object[]{personList});
    }

    /**
     * 薪酬能力-查询单个 或 多个业务项目组
     */
    public static Map<String, Object> getBizItemGroupData(List<Long> ids) {
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService",
            "getBizItemGroupData", new Object[]{ids});
    }

    /**
     * 通过id获取业务数据分组  能力
     */
    public static DynamicObject[] getBizItemGroupById(List<Long> ids) {
        // Takes the same id list as getBizItemGroupData but returns an array of DynamicObject
        // instead of a map.
        return (DynamicObject[]) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService",
            "getBizItemGroupById", new Object[]{ids});
    }

    /**
     * 查询期间详情数据
     *
     * @param usagePeriodIds 期间方案id
     */
    public static DynamicObject[] queryPeriodData(List<Long> usagePeriodIds) {
        return (DynamicObject[]) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService",
            "queryPeriodData", new Object[]{usagePeriodIds});
    }

    /**
     * 人力云打包查询bu和核算组织的关系
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType,
            Long businessObjectId) {
        // Both arguments travel in one array, and the reply is cast to a list of maps with Long
        // values.
        return (List<Map<String, Long>>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSStrategyService",
            "getHrBuByBusinessType", new Object[]{orgId2BusinessType, businessObjectId});
    }

    /**
     * 获取人员的主任职信息
     */
    public static Map<String, Object> getPrimaryEmpposorgrel(Long personId) {
        return (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonService",
            "getPrimaryEmpposorgrel", new Object[]{personId});
    }

    /**
     * 匹配人员的薪资档案信息
     */
    public static List<Map<String, Object>> matchSalaryFileByPerson(List<Map<String, Object>> params) {
        // The parameter list is sent as one argument, and the reply is cast to a list of maps.
        return (List<Map<String, Object>>) SWCMServiceUtils.invokeSWCService("hsas",
            "ISalaryFileService", "matchSalaryFileByPerson", new Object[]{params});
    }
}
