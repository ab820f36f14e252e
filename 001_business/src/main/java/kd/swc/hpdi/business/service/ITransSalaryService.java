package kd.swc.hpdi.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Pushes business data to payroll calculation.
 */
public interface ITransSalaryService {

    /**
     * @param bizDataList   business data (hpdi_bizdata) to push
     * @param operateType   an OperateStep code: automatic or manual push
     */
    void transSalary(List<DynamicObject> bizDataList, String operateType);
}
