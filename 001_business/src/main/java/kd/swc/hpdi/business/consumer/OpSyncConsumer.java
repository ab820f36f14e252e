/*
 * Applies data-sync messages to the entity named in each message, picking the action from the
 * message's "tag" and reading its payload from "data". Record sync tags (add, update, delete,
 * status and enable change) build or load records from field maps and write them. History tags
 * copy rows from a counterpart entity, whose name has "hpdi" replaced by "hsas", into the named
 * entity by matching ids. Two tags go to helper classes. The copy path runs queryDataByIds,
 * assembleSaveData and then copyDynamicObjectValue. No state is shared between calls except the
 * static logger.
 */
package kd.swc.hpdi.business.consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.msgreceive.DataSyncMsgHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class OpSyncConsumer implements MessageConsumer {
	private static final Log log = LogFactory.getLog(OpSyncConsumer.class);

	private static final String OP_SYNC_CACHE = "opsynccache";

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		try {
			// The cast is unchecked, so a message that is not a Map throws ClassCastException, and
			// that exception is not caught below.
			Map<String, Object> messageData = (Map<String, Object>) message;
			if (null == messageData || messageData.isEmpty()) {
				acker.ack(messageId);
				return;
			}
			String collaTag = (String) messageData.get("tag");
			log.info("OpSyncConsumer.onMessage,collaTag ={}", collaTag);
			if (!SWCStringUtils.isEmpty(collaTag)) {
				// 获取当前单据的实体标识
				String entityId = (String) messageData.get("entity");
				switch (collaTag) {
				case "addnew":
					// 新增
					addNewSync(messageData, entityId);
					break;
				case "update":
					// 更新
					updateSync(messageData, entityId);
					break;
				case "delete":
					// 删除
					deleteSync(messageData, entityId);
					break;
				case "statuschange":
					// 修改状态
					updateStatusOrEnableSync(messageData, "status", entityId);
					// The field update runs first, so the history copy that follows reads the
					// changed status. The keys of the same data map are then used as boid values.
					processAuditMessage(messageData, entityId);
					break;
				case "enablechange":
					// 修改启用
					updateStatusOrEnableSync(messageData, "enable", entityId);
					break;
				case "writebacktaskcenter":
					// 任务中心回写
					HPDICloudCollaHelper.writeBackTaskCenter(messageData, entityId);
					break;
				case "his_confirmchange":
					// 确认变更后，同步
					processConfirmChangeMessage(messageData, entityId);
					break;
				case "his_save":
					// 保存后，历史表同步
					processSaveHisMessage(messageData, entityId);
					break;
				case "his_delete":
					// 删除后，历史表同步
					processDeleteMessage(messageData, entityId);
					break;
				//跨账套薪酬数据同步
				case "SYNC_PAYROLLACTG_DATA":
					DataSyncMsgHelper.getInstance().syncData(messageData);
					break;
				default:
					break;
				}
			}
			acker.ack(messageId);
		} catch (KDBizException e) {
			// 拒绝消息
			acker.deny(messageId);
		}
	}

	/**
	 * 处理确认变更消息
	 */
	private void processConfirmChangeMessage(Map<String, Object> messageData, String entityName) {
		List<Long> ids = (List<Long>) messageData.get("data");
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		log.info("OpSyncConsumer.processConfirmChangeMessage,ids={}", ids);
		saveSyncData(ids, "boid", entityName);
		saveSyncData(ids, "id", entityName);
	}

	/**
	 * 审核时消息处理
	 */
	private void processAuditMessage(Map<String, Object> messageData, String entityId) {
		// Expects the same payload shape as updateStatusOrEnableSync: a map from record id to
		// changed fields. Only the keys are used here.
		Map<Long, Object> updateIdFieldRels = (Map<Long, Object>) messageData.get("data");
		List<Long> ids = updateIdFieldRels.entrySet().stream().map(obj -> obj.getKey()).collect(Collectors.toList());
		String hisEntityByCurr = entityId;
		if (!SWCStringUtils.isEmpty(hisEntityByCurr)) {
			saveSyncData(ids, "boid", hisEntityByCurr);
		}
	}

	/**
	 * 删除消息处理
	 */
	private void processDeleteMessage(Map<String, Object> messageData, String entityName) {
		// Deletes the given ids directly in the named entity. Nothing is read from the hsas
		// counterpart.
		List<Long> ids = (List<Long>) messageData.get("data");

		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		SWCDataServiceHelper sourceDataHelper = new SWCDataServiceHelper(entityName);
		sourceDataHelper.delete(ids.toArray(new Long[0]));
	}

	private String getHsasEntityName(String entityName) {
		// Replaces every occurrence of the text, so "hpdi_x" gives "hsas_x". A name without "hpdi"
		// comes back unchanged, and source and target are then the same entity.
		return entityName.replace("hpdi", "hsas");
	}

	/**
	 * 保存消息处理
	 */
	private void processSaveHisMessage(Map<String, Object> messageData, String entityName) {
		List<Long> ids = (List<Long>) messageData.get("data");
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		log.info("OpSyncConsumer.processSaveHisMessage,ids={}", ids);
		saveSyncData(ids, "boid", entityName);
	}

	/**
	 * Both queries use the same field and ids, so source and target rows are picked alike. Rows
	 * are then paired by id. Inserts are saved before updates, in two separate calls.
	 */
	private void saveSyncData(List<Long> ids, String fieldKey, String entityName) {
		DynamicObject[] sourceData = this.queryDataByIds(getHsasEntityName(entityName), fieldKey, ids);
		DynamicObject[] targetData = this.queryDataByIds(entityName, fieldKey, ids);
		List<DynamicObject> insertList = new ArrayList<>();
		List<DynamicObject> updateList = new ArrayList<>();
		this.assembleSaveData(sourceData, targetData, entityName, insertList, updateList);
		SWCDataServiceHelper targetDataOrm = new SWCDataServiceHelper(entityName);
		if (!CollectionUtils.isEmpty(insertList)) {
			targetDataOrm.save(insertList.toArray(new DynamicObject[0]));
		}

		if (!CollectionUtils.isEmpty(updateList)) {
			targetDataOrm.save(updateList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 根据id获取数据
	 */
	private DynamicObject[] queryDataByIds(String entityName, String fieldKey, List<Long> ids) {
		SWCDataServiceHelper sourceDataHelper = new SWCDataServiceHelper(entityName);
		QFilter idFilter = new QFilter(fieldKey, "in", ids);
		log.info("OpSyncConsumer.queryDataByIds,ids = {}", ids);
		// Only boid lookups get the history version filter. Lookups by id return matching rows
		// regardless of version.
		if ("boid".equals(fieldKey)) {
			BaseDataHisHelper.addHisVerFilter(idFilter);
		}

		QFilter[] filters = new QFilter[] { idFilter };

		// Columns are always taken from the hsas counterpart, even when the target is queried, so
		// both arrays carry the same properties. For "hsas_x" the replacement changes nothing.
		return sourceDataHelper.query(SWCHisBaseDataHelper.getSelectProperties(getHsasEntityName(entityName)), filters);
	}

	private void assembleSaveData(DynamicObject[] sourceData, DynamicObject[] targetData, String targetEntityName,
			List<DynamicObject> insertList, List<DynamicObject> updateList) {
		// A source row with id 5 overwrites the target row with id 5. With no such target row, a
		// new empty object gets all shared properties, including id when the target type has one.
		Map<Long, DynamicObject> targetDataMap = this.convertDataToMap(targetData);
		SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(targetEntityName);
		for (int i = 0; i < sourceData.length; i++) {
			DynamicObject sourceObject = sourceData[i];
			long sourceId = sourceObject.getLong("id");
			DynamicObject targetObject = targetDataMap.get(sourceId);
			if (targetObject != null) {
				// 存在，作为修改数据
				copyDynamicObjectValue(sourceObject, targetObject, null, null);
				updateList.add(targetObject);
			} else {
				DynamicObject newTargetObject = swcDataServiceHelper.generateEmptyDynamicObject();
				copyDynamicObjectValue(sourceObject, newTargetObject, null, null);
				insertList.add(newTargetObject);
			}
		}
	}

	/**
	 * Copies each property found in both types, comparing names case-insensitively. transKeyMap
	 * renames a property on the target side, and ignoreKeys skips one. Both are null in this
	 * class, so every shared property is copied. Returns without change if either object, or
	 * either property collection, is null or empty.
	 */
	private void copyDynamicObjectValue(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys,
			Map<String, String> transKeyMap) {
		if (fromObj == null || toObj == null) {
			return;
		}

		DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
		if (fromPros == null || fromPros.size() == 0) {
			return;
		}

		DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
		if (toPros == null || toPros.size() == 0) {
			return;
		}

		HashSet<String> fromPsSet = new HashSet<>(fromPros.size());
		for (IDataEntityProperty pro : fromPros) {
			fromPsSet.add(String.valueOf(pro.getName()).toLowerCase());
		}

		HashSet<String> toPsSet = new HashSet<>(fromPros.size());
		for (IDataEntityProperty pro : toPros) {
			toPsSet.add(String.valueOf(pro.getName()).toLowerCase());
		}

		for (IDataEntityProperty pro : fromPros) {

			String toProName = pro.getName();
			String fromProName = toProName;

			// A key that has a mapping in transKeyMap is copied even if it is also listed in
			// ignoreKeys.
			if (transKeyMap != null && Objects.nonNull(transKeyMap.get(fromProName))) {
				toProName = transKeyMap.get(fromProName);
			} else if (ignoreKeys != null && ignoreKeys.contains(toProName)) {
				continue;
			}
			// The first test always passes, since fromPsSet was built from these same properties.
			// The second test drops properties that the target type lacks.
			if (!fromPsSet.contains(String.valueOf(fromProName).toLowerCase())
					|| !toPsSet.contains(String.valueOf(toProName).toLowerCase())) {
				continue;
			}
			addEntity(fromObj, toObj, ignoreKeys, transKeyMap, toProName, fromProName);
		}
	}

	/**
	 * An entry collection is cleared on the target and rebuilt entry by entry, recursing with the
	 * same ignore and rename rules. Any other value is set as is. If the target has no collection
	 * under that name, null is set.
	 */
	private Object addEntity(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys,
			Map<String, String> transKeyMap, String toProName, String fromProName) {
		Object value = fromObj.get(fromProName);
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection formEntity = (DynamicObjectCollection) value;
			DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
			if (toEntity != null) {
				toEntity.clear();

				DynamicObjectType entityType = toEntity.getDynamicObjectType();
				for (DynamicObject baseEntry : formEntity) {
					// Each entry is a fresh object of the target's entry type, so source entries
					// are never placed into the target collection.
					DynamicObject newEntry = new DynamicObject(entityType);
					copyDynamicObjectValue(baseEntry, newEntry, ignoreKeys, transKeyMap);
					toEntity.add(newEntry);
				}
			}
			toObj.set(toProName, toEntity);
		} else {
			toObj.set(toProName, value);
		}
		return value;
	}

	private Map<Long, DynamicObject> convertDataToMap(DynamicObject[] sourceData) {
		// If two rows share an id, the later one replaces the earlier in the map.
		Map<Long, DynamicObject> result = new HashMap<>(16);
		for (int i = 0; i < sourceData.length; i++) {
			DynamicObject tmp = sourceData[i];
			result.put(tmp.getLong("id"), tmp);
		}
		return result;
	}

	/**
	 * Builds partial objects holding only an id plus the fields sent for that id. For example, {7:
	 * {"status": v}} yields an object with id 7 and status v. Ids whose value map is null or empty
	 * are skipped.
	 */
	private void updateStatusOrEnableSync(Map<String, Object> messageData, String fieldKey, String entityId) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		Map<Long, Object> updateIdFieldRels = (Map<Long, Object>) messageData.get("data");
		List<DynamicObject> dyobjs = new ArrayList<DynamicObject>(10);
		for (Map.Entry<Long, Object> updateIdFieldRel : updateIdFieldRels.entrySet()) {
			DynamicObject dyobj = new DynamicObject(entityType);
			dyobj.set("id", updateIdFieldRel.getKey());
			Map<String, Object> tempValues = (Map<String, Object>) updateIdFieldRel.getValue();
			if (null != tempValues && !tempValues.isEmpty()) {
				tempValues.forEach((key, value) -> dyobj.set(key, value));
				dyobjs.add(dyobj);
			}
		}
		// Writes only the fields set on these partial objects. An empty list still reaches this
		// call.
		SaveServiceHelper.update(dyobjs.stream().toArray(DynamicObject[]::new));
	}

	private void deleteSync(Map<String, Object> messageData, String entityId) {
		// Deletes the listed ids in the named entity, without first checking that they exist.
		List<Long> deleteIds = (List<Long>) messageData.get("data");
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
		serviceHelper.delete(deleteIds.toArray());
	}

	/**
	 * The data map is keyed by entity key. The page entity key maps to the header field map, and
	 * each entry entity key maps to a list of row maps. If the header id matches no record,
	 * nothing is written.
	 */
	private void updateSync(Map<String, Object> messageData, String pageEntityId) {
		Map<String, Object> syncDatas = (Map<String, Object>) messageData.get("data");
		if (null == syncDatas || syncDatas.isEmpty()) {
			return;
		}
		Map<String, Object> formHeadData = (Map<String, Object>) syncDatas.get(pageEntityId);
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(pageEntityId);
		DynamicObject dyobj = serviceHelper.queryOne(formHeadData.get("id"));
		if (null != dyobj) {
			Map<String, EntityType> entityTypeMap = ((MainEntityType) dyobj.getDataEntityType()).getAllEntities();
			for (Map.Entry<String, EntityType> entityTypeEntry : entityTypeMap.entrySet()) {
				String entityId = entityTypeEntry.getKey();
				// Entities absent from the message are left untouched. Entities present are
				// overwritten, and their entry rows are fully replaced.
				Object syncData = syncDatas.get(entityId);
				if (null == syncData) {
					continue;
				}
				if (SWCStringUtils.equals(entityId, pageEntityId)) {
					setFormHeadFieldValue(dyobj, (Map<String, Object>) syncData, entityTypeEntry.getValue());
				} else {
					setEntryentityFieldValue(serviceHelper, entityId, dyobj, (List<Map<String, Object>>) syncData,
							entityTypeEntry.getValue());
				}
			}
			serviceHelper.updateOne(dyobj);
		}
	}

	/**
	 * Same mapping as updateSync, but it fills a new empty object and saves it through the
	 * framework's "save" operation. A failed result is only logged, so onMessage still
	 * acknowledges the message.
	 */
	private void addNewSync(Map<String, Object> messageData, String pageEntityId) {
		Map<String, Object> syncDatas = (Map<String, Object>) messageData.get("data");
		if (null == syncDatas || syncDatas.isEmpty()) {
			return;
		}
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(pageEntityId);
		DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();

		Map<String, EntityType> entityTypeMap = ((MainEntityType) dyobj.getDataEntityType()).getAllEntities();
		for (Map.Entry<String, EntityType> entityTypeEntry : entityTypeMap.entrySet()) {
			String entityId = entityTypeEntry.getKey();
			Object syncData = syncDatas.get(entityId);
			if (null == syncData) {
				continue;
			}
			if (SWCStringUtils.equals(entityId, pageEntityId)) {
				setFormHeadFieldValue(dyobj, (Map<String, Object>) syncData, entityTypeEntry.getValue());
			} else {
				setEntryentityFieldValue(serviceHelper, entityId, dyobj, (List<Map<String, Object>>) syncData,
						entityTypeEntry.getValue());
			}
		}
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperationResult result = opImpl.localInvokeOperation("save", new DynamicObject[] { dyobj }, null);
		if (!result.isSuccess()) {
			log.error("OpSyncConsumer.localInvokeOperation SAVE error...getMessage: {}", result.getMessage());
			log.error("OpSyncConsumer.localInvokeOperation SAVE error...getAllErrorInfo: {}", result.getAllErrorInfo());
		}
	}

	/**
	 * Removes all existing rows first, then adds one new row per map, in list order.
	 */
	private void setEntryentityFieldValue(SWCDataServiceHelper serviceHelper, String entityId, DynamicObject dyobj,
			List<Map<String, Object>> datas, EntityType entityType) {
		DynamicObjectCollection entryentities = dyobj.getDynamicObjectCollection(entityId);
		entryentities.clear();
		for (Map<String, Object> data : datas) {
			DynamicObject entryentity = serviceHelper.generateEmptyEntryDynamicObject(entityId);
			setEntryFieldValue(entryentity, data, entityType);
			entryentities.add(entryentity);
		}
	}

	private void setEntryFieldValue(DynamicObject dyobj, Map<String, Object> data, EntityType entityType) {
		setFieldValue(dyobj, data, entityType);
		// id and seq are set after the field loop, so these values win. A map without them sets
		// null.
		dyobj.set("id", data.get("id"));
		dyobj.set("seq", data.get("seq"));
	}

	private void setFormHeadFieldValue(DynamicObject dyobj, Map<String, Object> data, EntityType entityType) {
		setFieldValue(dyobj, data, entityType);
		dyobj.set("id", data.get("id"));
	}

	/**
	 * Walks the entity's declared fields rather than the map's keys. Keys not declared are
	 * ignored, and fields whose value is missing or null keep their current value.
	 */
	private void setFieldValue(DynamicObject dyobj, Map<String, Object> data, EntityType entityType) {
		Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
		for (Map.Entry<String, IDataEntityProperty> entry : fieldMap.entrySet()) {
			String fieldKey = entry.getKey();
			Object fieldValue = data.get(fieldKey);
			IDataEntityProperty prop = entry.getValue();
			if (null != fieldValue) {
				// For a base data field, the value is taken as the referenced record's id. Only an
				// empty referenced object holding that id is set, and the referenced record is not
				// loaded.
				if (prop instanceof BasedataProp) {
					SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(
							((BasedataProp) prop).getBaseEntityId());
					DynamicObject newObj = serviceHelper.generateEmptyDynamicObject();
					newObj.set("id", fieldValue);
					dyobj.set(fieldKey, newObj);
				} else {
					dyobj.set(fieldKey, fieldValue);
				}
			}
		}
	}

}
