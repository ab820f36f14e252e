/*
 * Supplies the revise-detail display settings for the trial-period entity "hrpi_trialperiod": its
 * entity number, a localized name and the fields to show. A click opens a single record, unlike
 * the list mode used for position relations.
 */
package kd.swc.hpdi.business.service.impl;

import com.google.common.collect.ImmutableList;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 试用期 显示服务
 */
public class EmpTrialPeriodShowReviseDetailService extends BaseShowReviseDetailService {
    
    @Override
    String entityNumber() {
        return "hrpi_trialperiod";
    }

    @Override
    String entityName() {
        return ResManager.loadKDString("试用期", "EmpTrialPeriodShowReviseDetailService_0", "swc-hpdi-business",
            new Object[0]);
    }

    @Override
    List<String> entityShowField() {
        return ImmutableList.of("entrydate",
            "probation", "probationunit", "preregulardate", "realregulardate",
            "startdate", "enddate", "examscore", "number", "regstatus", "askstatus",
            "examstatus", "trialperiodrst", "description");
    }

    @Override
    public String listCLickShowMode() {
        return "SINGLE";
    }
}
