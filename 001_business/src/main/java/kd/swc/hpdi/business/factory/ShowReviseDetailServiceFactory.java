/*
 * Returns a new revise-detail display service for one of three entity numbers, matched
 * case-sensitively, and rejects anything else with a business exception.
 */
package kd.swc.hpdi.business.factory;

import kd.bos.exception.KDBizException;
import kd.swc.hpdi.business.service.IShowReviseDetailService;
import kd.swc.hpdi.business.service.impl.EmpEntrelShowReviseDetailService;
import kd.swc.hpdi.business.service.impl.EmpPosOrgRelShowReviseDetailService;
import kd.swc.hpdi.business.service.impl.EmpTrialPeriodShowReviseDetailService;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ShowReviseDetailServiceFactory {

    public static IShowReviseDetailService getService(String entityNumber) {
        // Testing for empty first keeps a null away from the string switch, which would otherwise
        // throw NullPointerException instead of this business error.
        if(SWCStringUtils.isEmpty(entityNumber)){
            throw new KDBizException("not suported yet. entityNumber = " + entityNumber);
        }
        // This switch does not lowercase its input, so "HRPI_EMPENTREL" is rejected.
        switch (entityNumber) {
            case "hrpi_empentrel":
                return new EmpEntrelShowReviseDetailService();
            case "hrpi_trialperiod":
                return new EmpTrialPeriodShowReviseDetailService();
            case "hrpi_empposorgrel":
                return new EmpPosOrgRelShowReviseDetailService();
            default:
                throw new KDBizException("not suported yet.");
        }
    }

}
