package kd.swc.hpdi.business.service;

import java.util.Map;
import java.util.Optional;

import kd.bos.form.FormShowParameter;

/**
 * Shows the details of an employee information revision.
 */
public interface IShowReviseDetailService {

    Optional<FormShowParameter> showSingle(Map<String, Object> reviseMap);

    Optional<FormShowParameter> showMulti(Map<String, Object> reviseParam);

    /**
     * "SINGLE" or "LIST": what clicking a revision in the list opens.
     */
    String listCLickShowMode();
}
