/*
 * Supplies the revise-detail display settings for the position-relation entity
 * "hrpi_empposorgrel": its entity number, a localized display name, the fields to show, and
 * list-style click display. queryMultiBizData loads two kinds of rows in one query: rows whose ids
 * come from the later revise documents, and the employee's current-version rows that pass the
 * status filters. It then keeps a single row per boid. An empty query result gives null rather
 * than an empty array.
 */
package kd.swc.hpdi.business.service.impl;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 任职经历生效日期核减更正单显示服务
 */
public class EmpPosOrgRelShowReviseDetailService extends BaseShowReviseDetailService {
    @Override
    public String entityNumber() {
        return "hrpi_empposorgrel";
    }

    @Override
    String entityName() {
        return ResManager.loadKDString("任职经历", "EmpPosOrgRelShowReviseDetailService_0", "swc-hpdi-business",
            new Object[0]);
    }

    @Override
    public List<String> entityShowField() {
        return ImmutableList.of("number", "startdate", "enddate", "postype", "posstatus",
            "isprimary", "variationtype", "lastworkdate", "company",
            "adminorg", "apositiontype", "position", "job", "islatestrecord", "description");
    }

    @Override
    public DynamicObject[] queryMultiBizData(Map<String, Object> reviseMap, Map<Long, Map<String, Object>> reviseDetailMap) {
        // 核减之后所有变更日期大于核减单变更日期的单据id
        List<Long> reviseId = getAllReviseAfterId(reviseDetailMap);
        // 获取核减明细中存在的人员
        Long employeeId = MapUtils.getLong(reviseMap, "employeeId");
        // 查询当前主记录
        QFilter employeeFilter = new QFilter("employee.id", "=", employeeId);
        // The four conditions are joined with AND for the employee's own rows, and that group is
        // joined with OR to the id list. A row listed in reviseId is therefore returned even when
        // it is not the current version or fails the status filters.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        QFilter idFilter = new QFilter("id", "in", reviseId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(this.entityNumber());
        DynamicObject[] query =
                helper.query(SWCHisBaseDataHelper.getSelectProperties(this.entityNumber()), new QFilter[]{
                        idFilter.or(employeeFilter.and(currentVersionFilter).and(dataStatusFilter).and(initStatusFilter))});
        if (query == null || query.length == 0) {
            return null;
        }
        // Rows are collapsed to one per boid. Once a row whose id is in reviseId is stored, it is
        // never replaced; otherwise a later row in query order replaces the stored one. Example:
        // rows A(boid 7, id 10) then B(boid 7, id 11) keep A when reviseId is [10], and keep B
        // when reviseId is [11] or empty.
        Map<Long, DynamicObject> tempMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            long boId = dynamicObject.getLong("boid");
            long id = dynamicObject.getLong("id");
            tempMap.compute(boId, (key,oldValue)->{
                if (oldValue == null) {
                    return dynamicObject;
                }
                long oldId = oldValue.getLong("id");
                if (reviseId.contains(oldId)) {
                    return oldValue;
                }
                if (reviseId.contains(id)) {
                    return dynamicObject;
                }
                return dynamicObject;
            });
        }
        // The array follows HashMap iteration order, not the order the query returned the rows in.
        return tempMap.values().toArray(new DynamicObject[0]);
    }

    /**
     * 当前数据的单击显示模式
     */
    @Override
    public String listCLickShowMode() {
        return "LIST";
    }
}
