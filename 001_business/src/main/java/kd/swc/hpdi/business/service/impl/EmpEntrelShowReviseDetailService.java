/*
 * Describes how revisions of hrpi_empentrel are shown: its display name, the listed fields and
 * single mode for list clicks. Before the single detail page is shown, it finds the servicelength
 * row among the entry rows. It then overwrites that row's revisebefore and reviseafter with the
 * strings in the reviseShowValue table of the first revise detail.
 */
package kd.swc.hpdi.business.service.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * <p>
 * 劳动关系信息详情接口
 * </p>
 */
public class EmpEntrelShowReviseDetailService extends BaseShowReviseDetailService {

    @Override
    String entityNumber() {
        return "hrpi_empentrel";
    }

    @Override
    String entityName() {
        return ResManager.loadKDString("职业信息", "EmpEntrelShowReviseDetailService_0", "swc-hpdi-business");
    }

    @Override
    List<String> entityShowField() {
        return ImmutableList.of(
                "number",// 劳动关系编号
                "enterprise",//履职企业
                "startdate",//起始日期
                "enddate",//截止日期
                "lastworkdate",//最后工作日
                "labrelstatusprd",//事件变动原因
                "laborreltype",//劳动关系类型
                "laborrelstatus",//劳动关系状态
                "serviceagescheme",//司龄方案
                "servicelength",//司龄长度（月）
                "adjustlength",//司龄调整长度（月）
                "isprobation",//是否试用期
                "islatestrecord",//主记录
                "description"//变动说明
        );
    }

    @Override
    public String listCLickShowMode() {
        return "SINGLE";
    }

    @Override
    protected void beforeShowSingleDetailPage(List<Map<String, Object>> entryData, List<Map<String, Object>> entryTitle, Map<Long, Map<String, Object>> reviseDetailMap) {
        // The base preparation runs first, so the servicelength values set here replace whatever
        // it put into that row.
        super.beforeShowSingleDetailPage(entryData, entryTitle, reviseDetailMap);
        if (CollectionUtils.isEmpty(entryData)) {
            return;
        }
        String fieldName = "servicelength";
        // Finds the first row whose data.field equals servicelength, ignoring case; rows without a
        // data map are read as empty and never match.
        int index = -1;
        for (int i = 0; i < entryData.size(); i++) {
            Map<String, Object> entryMap = entryData.get(i);
            Map<String,Object> dataMap = MapUtils.getMap(entryMap,"data",Collections.emptyMap());
            String field = MapUtils.getString(dataMap, "field");
            if (fieldName.equalsIgnoreCase(field)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        // The row stays in entryData and its data is replaced in place; an early return below
        // leaves its base values as they are.
        Map<String, Object> entryMap = entryData.get(index);
        if (CollectionUtils.isEmpty(reviseDetailMap)) {
            return;
        }
        // Only the first value in the map's iteration order is used; any other revise details are
        // ignored.
        Optional<Map<String, Object>> first = reviseDetailMap.values().stream().findFirst();
        if (!first.isPresent()) {
            return;
        }
        // reviseShowValue is read as field, then reviseBefore or reviseAfter, to a display string;
        // when it is absent, an empty table causes the early return below.
        Table<String,String,String> reviseShowValue = (Table<String, String, String>) MapUtils.getObject(first.get(), "reviseShowValue", HashBasedTable.create());
        if (!reviseShowValue.containsRow(fieldName)) {
            return;
        }
        // The data map is copied, edited and put back under data, so the row's previous map object
        // is left untouched; a missing before or after value is written as an empty string.
        Map<String, Object> dataMap = new HashMap<>(MapUtils.getMap(entryMap, "data", Collections.emptyMap()));
        Map<String, String> row = reviseShowValue.row(fieldName);
        String beforeValue = MapUtils.getString(row, "reviseBefore", "");
        String afterValue = MapUtils.getString(row, "reviseAfter", "");
        dataMap.put("revisebefore", beforeValue);
        dataMap.put("reviseafter", afterValue);
        entryMap.put("data", dataMap);
    }
}
