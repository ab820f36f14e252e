package kd.swc.hpdi.business.service;

import java.util.Map;

import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * One follow-up task run for an employee information revision.
 */
public interface IEmpInfoReviseTask {

    ResponseDTO<String> execute(String reviseNumber, Map<String, Object> param);
}
