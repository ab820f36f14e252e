package kd.swc.hpdi.business.service;

import java.util.Map;

import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * Runs the collaboration rules of one kind (salary, social insurance, tax, compensation).
 */
public interface ICloudCollaExecuteService {

    /**
     * @return results keyed by collaboration rule id
     */
    ResponseDTO<Map<Long, Map<String, Object>>> execute(Map<String, Object> param);
}
