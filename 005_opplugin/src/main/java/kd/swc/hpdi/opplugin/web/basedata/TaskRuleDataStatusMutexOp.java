/*
 * Runs after an operation on task rules and disables other task rules that share both the creating
 * organization and the message subscriber of an audited rule in the batch. It only targets rules
 * that are enabled, audited and current-version. The handler collects the batch's IDs, and
 * getDataBaseDatas loads the candidate rules and groups them by an organization#subscriber key.
 * getNeedDisableDynamicObjects keeps only the groups whose key matches a batch rule, and the
 * result goes to the disable operation in one call. Stored rules whose boid appears in the batch
 * are never candidates.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description: 禁用与当前数据创建组织、消息接收人相同的其他已启用任务规则
 */
public class TaskRuleDataStatusMutexOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {

		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("createorg");
		fieldKeys.add("msgsubscriber");
		fieldKeys.add("enable");
		fieldKeys.add("boid");
		fieldKeys.add("status");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		super.afterExecuteOperationTransaction(args);

		DynamicObject[] dataEntities = args.getDataEntities();

		// 需要查询的适用对象id集合
		Set<Long> boIds = new HashSet<>(dataEntities.length);
		// 需要查询的创建组织id集合
		Set<Long> createIds = new HashSet<>(dataEntities.length);
		// 需要查询的消息接收人id集合
		Set<Long> msgSubscriberIds = new HashSet<>(dataEntities.length);

		for (DynamicObject dataEntity : dataEntities) {
			// 仅收集已审核状态的数据
			if (!"C".equalsIgnoreCase(dataEntity.getString("status"))) {
				continue;
			}

			// An unset organization or subscriber is added here as 0; such entities are dropped
			// later when keys are matched, so a 0 in these sets only widens the query.
			boIds.add(dataEntity.getLong("boid"));
			createIds.add(dataEntity.getLong("createorg.id"));
			msgSubscriberIds.add(dataEntity.getLong("msgsubscriber.id"));
		}

		// This returns null when the query finds nothing, and the check below treats that the same
		// as an empty map.
		Map<String, Set<DynamicObject>> dataMap = getDataBaseDatas(dataEntities, boIds, createIds, msgSubscriberIds);

		if (dataMap == null || dataMap.isEmpty()) {
			return;
		}

		Set<DynamicObject> targetObjects = getNeedDisableDynamicObjects(dataEntities, dataMap);

		if (targetObjects == null || targetObjects.isEmpty()) {
			return;
		}

		// The matched rules go to the "disable" operation in a single call, after this operation's
		// transaction has finished.
		OperationServiceImpl operationService = new OperationServiceImpl();

		operationService.invokeOperation("disable", targetObjects.toArray(new DynamicObject[] {}), null);
	}

	/**
	 * @Description : 获取需要禁用的数据
	 * @Param [dataEntities, dataMap]
	 * @Return java.util.Set<kd.bos.dataentity.entity.DynamicObject>
	 */
	private Set<DynamicObject> getNeedDisableDynamicObjects(DynamicObject[] dataEntities,
			Map<String, Set<DynamicObject>> dataMap) {

		// 需要处理的数据
		Set<DynamicObject> targetKeys = new HashSet<>(16);

		// The two ID filters in the query are independent, so they can return pairs that no batch
		// rule has. With batch rules (org 1, subscriber 7) and (org 2, subscriber 8), a stored
		// rule (1, 8) passes both filters. Its key "1#8" is never looked up here, so it is not
		// disabled.
		for (DynamicObject dataEntity : dataEntities) {
			// 仅处理已审核状态的数据
			if (!"C".equalsIgnoreCase(dataEntity.getString("status"))) {
				continue;
			}
			long dataCreateId = dataEntity.getLong("createorg.id");
			long dataMsgSubscriberId = dataEntity.getLong("msgsubscriber.id");

			// Entities lacking either ID cannot form a key and are skipped.
			if (dataCreateId == 0L || dataMsgSubscriberId == 0L) {
				continue;
			}

			String dataKey = appendData(String.valueOf(dataCreateId), String.valueOf(dataMsgSubscriberId));

			Set<DynamicObject> modifyObjects = dataMap.get(dataKey);
			if (CollectionUtils.isEmpty(modifyObjects)) {
				continue;
			}

			// Results go into a set, so a stored rule matched by several batch entities is
			// disabled only once.
			targetKeys.addAll(modifyObjects);
		}

		return targetKeys;
	}

	/**
	 * @Description : 获取数据库中符合条件的数据
	 * @Param [dataEntities, boIds, createIds, msgSubscriberIds]
	 * @Return java.util.Map<java.lang.String, java.util.Set <kd.bos.dataentity.entity.DynamicObject>>
	 */
	private Map<String, Set<DynamicObject>> getDataBaseDatas(DynamicObject[] dataEntities,
			Set<Long> boIds, Set<Long> createIds, Set<Long> msgSubscriberIds) {
		
		// The queried form follows the operation's entity type, and an empty extension name falls
		// back to hpdi_taskrule.
		String formId = this.billEntityType.getExtendName();
		if (StringUtils.isEmpty(formId)) {
			formId = "hpdi_taskrule";
		}
		SWCDataServiceHelper taskRuleOrm = new SWCDataServiceHelper(formId);

		QFilter createOrgQFilter = new QFilter("createorg", "in", createIds);
		QFilter statusQFilter = new QFilter("status", "=", "C");

		QFilter msgSubscriberQFilter = new QFilter("msgsubscriber.id", "in", msgSubscriberIds);
		QFilter currentVersionQFilter = new QFilter("iscurrentversion", "=", "1");
		// Excluding the batch's own boids keeps the rules being operated on out of the disable
		// list.
		QFilter boIdQFilter = new QFilter("boid", "not in", boIds);
		QFilter enableQFilter = new QFilter("enable", "=", "1");

		DynamicObject[] dataBaseTaskRules = taskRuleOrm.query(
				// 查询字段
				"id,boid,createorg,msgsubscriber,enable,status,immediately,disabler,disabledate",
				// QFilter
				new QFilter[]{createOrgQFilter, msgSubscriberQFilter, currentVersionQFilter, boIdQFilter, enableQFilter, statusQFilter});

		Map<String, Set<DynamicObject>> dataMap = new HashMap<>(dataEntities.length);

		if (dataBaseTaskRules == null || dataBaseTaskRules.length == 0) {
			return null;
		}

		for (DynamicObject dataBaseTaskRule : dataBaseTaskRules) {

			long createOrgId = dataBaseTaskRule.getLong("createorg.id");
			long msgSubscriberId = dataBaseTaskRule.getLong("msgsubscriber.id");

			if (createOrgId == 0L || msgSubscriberId == 0L) {
				continue;
			}

			String key = appendData(String.valueOf(createOrgId), String.valueOf(msgSubscriberId));

			// Several stored rules can share a key, so each key holds a set.
			Set<DynamicObject> dataValues = dataMap.computeIfAbsent(key, k -> new HashSet<>(16));
			dataValues.add(dataBaseTaskRule);
		}

		return dataMap;
	}

	/**
	 * This joins the parts with "#", so 101 and 202 give "101#202". Grouping and lookup both build
	 * keys this way, so the two must stay identical.
	 */
	private String appendData(String... datas) {
		if (datas == null || datas.length == 0) {
			return "";
		}
		return String.join("#", datas);
	}

}
