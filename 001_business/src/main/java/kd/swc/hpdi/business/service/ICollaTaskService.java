package kd.swc.hpdi.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds a collaboration task from the field values gathered for a message.
 */
public interface ICollaTaskService {

    DynamicObject createCollaTaskFromMap(Map<String, Object> fieldDataMap);
}
