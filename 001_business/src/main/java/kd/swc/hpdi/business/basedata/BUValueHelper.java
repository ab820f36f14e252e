/*
 * Resolves the HR business unit for a core HR message. matchHrBu chooses a path from the
 * collaboration control switch. One path goes straight to the core HR lookup with business field
 * 1050. The other first matches the employee's salary file through the hsas service and uses the
 * org of the file's first valid version, falling back to the core HR lookup with business field
 * 1020. getBU reads the employee's position-org relation versions, takes the current one, and asks
 * the HR strategy service for the BU using that version's admin org and the person.
 */
package kd.swc.hpdi.business.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 核心人力云赋值HR组织助手
 */
public class BUValueHelper {
	private static final Log log = LogFactory.getLog(BUValueHelper.class);


	/**
	 * 取员工任职关系当前版本的行政组织，再按管理员工策略获取HR业务单元
	 */
	public static Map<String,Object> getBU(String msgSubNo, CoreHRMessageContentEntity msgEntity,Long businessField){

		log.info("[colla],msgSubNo = {} ,msgEntity = {}",msgSubNo,msgEntity);
		// The service returns one map per relation version of the depemp id, and the loop below
		// scans them.
		List<Map<String,Object>> empPosInfos = (List<Map<String,Object>>) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listInfo",
				new Object[] { "hrpi_empposorgrel", 0L, 0L, msgEntity.getDepempId()});

		// With no relations the lookup ends with null, which matchPayRollBu and matchCdmBu pass on
		// unchanged.
		if (CollectionUtils.isEmpty(empPosInfos)) {
			return null;
		}
		Map<String,Object> empPosInfo =new HashMap<>();

		for (Map<String,Object> empPos:empPosInfos){
			// Each row must carry a non-null Boolean here because the cast unboxes it. If no row
			// is flagged as current, empPosInfo stays the empty map, so orgId below is null.
			if((Boolean)empPos.get("iscurrentversion")){
				empPosInfo = empPos;
				break;
			}
		}
		log.info("[colla],IHRPIDepempService.getEmpOrgrel = {}",empPosInfo);

		Long orgId = (Long)empPosInfo.get("adminorg_id");
		// The person group argument is always sent as 0.
		Long perGroupId = 0L;

		log.info("[colla],IHRCSStrategyService.getHrbuFromManageEmpStrategy pram= {},{},{},{}",orgId,msgEntity.getPersonId(),businessField,perGroupId);
		Map<String,Object> buMap = (Map<String,Object>) SWCMServiceUtils.invokeHRMPService("hrcs","IHRCSStrategyService","getHrbuFromManageEmpStrategy",
				new Object[] { orgId,msgEntity.getPersonId(),businessField,perGroupId});
		log.info("[colla],IHRCSStrategyService.getHrbuFromManageEmpStrategy = {}",buMap);
		// The strategy service's map is returned as is, so its keys and a possible null come
		// straight from that service.
		return buMap;
	}


	/**
	 * 按协作控制开关选择匹配HR业务单元的方式
	 */
	public static Map<String,Object> matchHrBu(String msgSubNo, CoreHRMessageContentEntity msgEntity){
		log.info("[colla],msgSubNo = {} ,msgEntity = {}",msgSubNo,msgEntity);
		// A true switch routes to matchCdmBu; false tries the salary file first.
		return HPDICloudCollaHelper.getInstance().getCollaCtrFunctional()? matchCdmBu(msgSubNo, msgEntity) : matchPayRollBu(msgSubNo, msgEntity);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String,Object> matchPayRollBu(String msgSubNo, CoreHRMessageContentEntity msgEntity) {
		log.info("[colla],matchPayRollBu msgSubNo = {} ,msgEntity = {}", msgSubNo, msgEntity);
		// A single request is built for this one employee, with the message's effect time as
		// endDate.
		Map<String, Object> paramMap = new HashMap(16);
		paramMap.put("employeeId", msgEntity.getEmployeeId());
		paramMap.put("depEmpId", msgEntity.getDepempId());
		paramMap.put("endDate", msgEntity.getEffectTime());
		List<Map<String, Object>> param = new ArrayList<>(1);
		param.add(paramMap);
		List<Map<String, Object>> result = (List<Map<String, Object>>) SWCMServiceUtils.invokeSWCService("hsas",
				"ISalaryFileService", "matchSalaryFile", new Object[] { param });
		// The service result is searched for the entry whose ids match this request; null means no
		// usable version, which triggers the fallback.
		DynamicObject queryResult = getQuerySalaryFileData(result, paramMap);
		if (queryResult != null) {
			// 取薪资档案的组织作为HR业务单元
			HashMap<String, Object> resultMap = new HashMap<>(2);
			// The result map holds only the "hrbu" key.
			resultMap.put("hrbu", queryResult.get("org"));
			return resultMap;
		}else {
			// 从核心人力云获取bu
			return getBU(msgSubNo, msgEntity, 1020L);
		}
	}
	public static Map<String,Object> matchCdmBu(String msgSubNo, CoreHRMessageContentEntity msgEntity){
		log.info("[colla],matchPayRollBu msgSubNo = {} ,msgEntity = {}",msgSubNo,msgEntity);
		// 从核心人力云获取bu
		return getBU(msgSubNo, msgEntity, 1050L);
	}


	/**
	 * Walks the service result step by step and returns null as soon as a step finds nothing: no
	 * result, a missing id, no entry with both ids, or no versions.
	 */
	private static DynamicObject getQuerySalaryFileData(List<Map<String, Object>> result, Map<String, Object> paraMap) {

		if (CollectionUtils.isEmpty(result)) {
			return null;
		}
		// Long.equals is used below, so the result's ids must also be Long; an Integer 5 would not
		// match a Long 5.
		final Long employeeId = (Long) paraMap.get("employeeId");
		final Long depEmpId = (Long) paraMap.get("depEmpId");
		if (employeeId == null || depEmpId == null) {
			return null;
		}
		Optional<Map<String, Object>> first = result.stream()
				.filter(item -> employeeId.equals(item.get("employeeId")) && depEmpId.equals(item.get("depEmpId")))
				.findFirst();
		if (!first.isPresent()) {
			return null;
		}
		Map<String, Object> matchedFile = first.get();
		// 获取当前生效版本的DY
		@SuppressWarnings("unchecked")
		List<DynamicObject> datas = (List<DynamicObject>) matchedFile.get("matchSalaryFileVers");
		if (CollectionUtils.isEmpty(datas)) {
			return null;
		}
		Optional<DynamicObject> firstData = datas.stream()
				.filter(item -> SWCHisBaseConstants.getValidStatus().contains(item.getString("datastatus")))
				.findFirst();
		if (firstData.isPresent()) {
			return firstData.get();
		}
		return null;
	}
}
