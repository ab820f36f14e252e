/*
 * Copies payroll-archive check-rule data from the swc database into the hpdi field-rule tables:
 * the rule header, its business-unit rows and its ledger-permission rows in one sync batch, then
 * multilingual rows in a second batch. The header rows are reshaped in two hooks. The first sets
 * the enable flag, the entry type and a display field name, using lookup maps built from
 * trigger-mapping tables and entity metadata. The second appends a generated suffix to every
 * number and name. The second batch reads t_hpdi_fieldrule, so it must run after the first has
 * written it.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 字段规则数据扭转
 *
 */
public class FieldRuleUpdateHelper {

    private static final Log LOGGER = LogFactory.getLog(FieldRuleUpdateHelper.class);
    /**
     * Source rules are read over the swc route; every target table, and the source of the
     * multilingual rows, uses the hpdi route.
     */
    private static final DBRoute ROUTE_SWC = DBRoute.of("swc");
    private static final DBRoute ROUTE_HPDI = DBRoute.of("hpdi");

    /*------------------ 字段规则相关变量 ------------------*/

    // 字段规则字段
    private static final String FIELD_RULE = "fid,fnumber,fsceneid,forgid, fname,fpayrollactid,ftriggercollaid,fpolicyid,fentrytype,ffieldkey,ffieldname,fstatus,fenable,fctrlstrategy,fcreateorgid,"
            + "fuseorgid,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fdisablerid,fdisabledate,fmasterid";
    // 字段规则查询语句
    private static final String FIELD_RULE_QUERY_SQL = "select distinct t.fnumber,t.fsceneid,t.forgid, t.fname,rd.fpolicyid  as fid,rd.fpolicyid, tr.fentityobjectid, t.fcreatetime,t.fmodifytime,t.fdisabledate,rd.fpolicyid as fmasterid,rd.fpayrollactid,rd.ftriggercollaid,tr.fentityobjectid,rd.fpolicyid, rd.ffieldkey,'C' as fstatus,'1' as fenable,t.fctrlstrategy,t.fcreateorgid,t.fuseorgid, '1' as fentrytype"
            + " from t_hsas_payrollactg t \n"
            + "left join t_hsas_payrollactgent ent on t.fid = ent.fid \n"
            + "left join t_hsas_actgfruledetail rd on rd.fentryid = ent.fentryid \n"
            + "left join t_hsas_triggercolla tr on rd.ftriggercollaid = tr.fid\n"
            + "left join t_hsas_actgfmapdetail md on md.fentryid = ent.fentryid\n"
            + "where rd.fdetailid is not null and rd.fpolicyid is not null";

    // 业务单元字段
    private static final String FIELD_RULE_U = "fdataid,fcreateorgid,fuseorgid";
    // 业务单元查询语句
    private static final String FIELD_RULE_U_QUERY_SQL = "select distinct rd.fpolicyid as fdataid, u.fcreateorgid,u.fuseorgid from t_hsas_payrollactg t \n"
            + "left join t_hsas_payrollactgent ent on t.fid = ent.fid \n"
            + "left join t_hsas_payrollactg_u u on t.fboid = u.fdataid\n"
            + "left join t_hsas_actgfruledetail rd on rd.fentryid = ent.fentryid\n"
            + "where rd.fdetailid is not null and rd.fpolicyid is not null and u.fuseorgid is not null";

    /**
     * Multilingual rows are taken from t_hpdi_fieldrule itself, so every row gets locale zh_CN,
     * and fpkid is not in the SQL but is filled in by afterQueryFieldRuleL.
     */
    private static final String FIELD_RULE_L = "fpkid,fid,flocaleid,fname,fsimplename,fdescription,ffieldname";
    private static final String FIELD_RULE_L_QUERY_SQL = "select fid,'zh_CN' as flocaleid,fname ,fsimplename ,fdescription,ffieldname from t_hpdi_fieldrule";

    // 台账权限字段
    private static final String FIELD_RULE_REG_FIELDS = "fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign, fassignorgid, fmasterid";
    // 台账权限查询语句
    private static final String FIELD_RULE_REG_QUERY_SQL = "select distinct u.fuseorgid,rd.fpolicyid as fdataid,u.fcreateorgid,u.fadminorgid ,u.fctrlstrategy ,u.fisassign ,u.fassignorgid ,u.fmasterid  from t_hsas_payrollactg t \n"
            + "left join t_hsas_payrollactgent ent on t.fid = ent.fid \n"
            + "left join t_hsas_payrollactgusereg u on t.fboid = u.fdataid\n"
            + "left join t_hsas_actgfruledetail rd on rd.fentryid = ent.fentryid\n"
            + "where rd.fdetailid is not null and rd.fpolicyid is not null and u.fuseorgid is not null";


    /**
     * Public entry point; all work happens in initFieldRule.
     */
    public void update() {
        initFieldRule();
    }

    /**
     * 薪酬档案字段规则 <br> 相关表: 字段规则(t_hpdi_fieldrule), 字段规则-业务单元数据(t_hpdi_fieldrule_u), 字段规则-台账权限数据(t_hpdi_fieldruleusereg), 字段规则-多语(t_hpdi_fieldrule_l) <br>
     * 字段规则：t_hpdi_fieldrule <br> from: <br> t_hsas_payrollactg(薪酬档案校验规则单据) <br> left join  t_hsas_payrollactgent(薪酬档案校验规则单据-分录)  on (t_hsas_payrollactg.fid = t_hsas_payrollactgent.fid) <br> left join  t_hsas_actgfruledetail(薪酬档案校验规则单据-字段校验规则配置) on (t_hsas_actgfruledetail.fentryid = t_hsas_payrollactgent.fentryid) <br>
     * left join   t_hsas_triggercolla(触发映射字段注册来源) on (t_hsas_triggercolla.fid = t_hsas_actgfruledetail.ftriggercollaid) <br> left join   t_hsas_actgfmapdetail(字段映射配置来源) on (t_hsas_actgfmapdetail.fentryid =  t_hsas_payrollactgent.fentryid) <br> where  <br> t_hsas_actgfruledetail.fdetailid is not null  <br>
     * t_hsas_actgfruledetail.fpolicyid is not null
     */
    private void initFieldRule() {
        // Batch one: rule headers (reshaped by afterFieldRuleQuery, renumbered by
        // beforeInsertFieldRule), then business-unit rows and ledger-permission rows, which are
        // both keyed on the policy id reused as fdataid.
        DataSyncHelper.build()
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC)
                        .querySQL(FIELD_RULE_QUERY_SQL)
                        .afterQuery(afterFieldRuleQuery()),
                        new DataSyncHelper.TargetSetting(ROUTE_HPDI)
                                .insertFields(FIELD_RULE)
                                .fromTable("t_hpdi_fieldrule")
                                .beforeInsert(beforeInsertFieldRule())
                                .diffMode("fid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(FIELD_RULE_U).fromTable("t_hsas_payrollactg_u").querySQL(FIELD_RULE_U_QUERY_SQL),
                        new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(FIELD_RULE_U).fromTable("t_hpdi_fieldrule_u").diffMode("fdataid,fuseorgid"))
                .add(new DataSyncHelper.SourceSetting(ROUTE_SWC).selectFields(FIELD_RULE_REG_FIELDS).fromTable("t_hsas_payrollactgusereg").querySQL(FIELD_RULE_REG_QUERY_SQL),
                        new DataSyncHelper.TargetSetting(ROUTE_HPDI).insertFields(FIELD_RULE_REG_FIELDS).fromTable("t_hpdi_fieldruleusereg").diffMode("fdataid,fuseorgid"))
                .execute();
        // Batch two runs only after batch one's execute returns, because it reads the field rules
        // that batch one inserted into t_hpdi_fieldrule.
        DataSyncHelper.build()
                .add(new DataSyncHelper.SourceSetting(ROUTE_HPDI).querySQL(FIELD_RULE_L_QUERY_SQL)
                                .afterQuery(afterQueryFieldRuleL()),
                        new DataSyncHelper.TargetSetting(ROUTE_HPDI)
                                .insertFields(FIELD_RULE_L)
                                .fromTable("t_hpdi_fieldrule_l")
                                .diffMode("fid,flocaleid"))
                .execute();
    }

    private Function<List<Map<String, Object>>, List<Map<String, Object>>> afterFieldRuleQuery() {

        // Builds a new list of copied maps rather than editing the query rows, and drops any row
        // that has no number or name.
        return maps -> {
            List<Map<String, Object>> tempList = new ArrayList<>(10);
            // 字段规则的启用状态 - 获取启用版本的方案
            Set<Long> enabledPolicyId = getAllEnabledPolicyIdSet();
            // 触发映射的自定义参数名称
            Map<String, String> triggerExeParamNameMap = getTriggerExeParamNameMap();
            // 触发映射的对象字段名称
            Map<String, String> triggerObjectNameMap = getTriggerObjectNameMap();

            for (Map<String, Object> map : maps) {
                Map<String, Object> tempMap = new HashMap<>(16);
                tempMap.putAll(map);
                // 设置启用状态
                Long policyId = MapUtils.getLong(map, "fpolicyid");
                // Replaces the SQL constant '1' with a Boolean, which is true only when the policy
                // has an enabled, current, audited version; a null policy id gives false.
                tempMap.put("fenable", enabledPolicyId.contains(policyId));
                String name = MapUtils.getString(map, "fname");
                String number = MapUtils.getString(map, "fnumber");
                // 如果编码或者名称为空, 随便赋值一个数据都不合理, 这边只能排除此条
                if (number == null || name == null) {
                    // Rows are skipped only after fenable is set on the copy, but the copy is
                    // never added, so a skipped row leaves no trace.
                    continue;
                }
                String fieldKey = MapUtils.getString(map, "ffieldkey");
                // 触发映射: 自定义参数
                String entityObjectId = MapUtils.getString(map, "fentityobjectid");
                // The key is "entityObjectId.fieldKey", the same form that both lookup maps use;
                // with a null entity id String.join gives "null.<key>", which matches no entry.
                String nameKey = String.join(".", entityObjectId, fieldKey);
                String objectFieldName = triggerObjectNameMap.get(nameKey);
                String exeParamName = triggerExeParamNameMap.get(nameKey);
                String fieldName = null;
                // 条目类型：1-重要字段(普通字段、数据模型、整单映射),2-自定义参数
                tempMap.put("fentrytype", "1");
                // Example: if only the custom-parameter map has a name, fentrytype becomes "2" and
                // that name is used; if both maps have a name, fentrytype stays "2" but the object
                // field name wins below.
                if (SWCStringUtils.isNotEmpty(exeParamName)) {
                    fieldName = exeParamName;
                    tempMap.put("fentrytype", "2");
                }
                // 对象相关参数的优先级高
                if (SWCStringUtils.isNotEmpty(objectFieldName)) {
                    // Applied after the custom-parameter branch so that it overrides fieldName,
                    // but it does not reset fentrytype.
                    fieldName = objectFieldName;
                }
                // 没有名称时取字段标识
                tempMap.put("ffieldname", SWCStringUtils.isEmpty(fieldName) ? fieldKey : fieldName);
                // 编码名称
                tempMap.put("fnumber", number);
                tempMap.put("fname", name);
                // 固定值
                tempMap.put("fcreatorid", 1L);
                tempMap.put("fmodifierid", 1L);
                tempMap.put("fdisablerid", 1L);

                tempList.add(tempMap);
            }
            return tempList;
        };
    }

    private BiFunction<List<String>, List<Object[]>, List<Object[]>> beforeInsertFieldRule() {
        return (fields, items) -> {
            // Both indexes rely on fields containing fname and fnumber, as FIELD_RULE does; a
            // missing name would give -1 and fail on the array access.
            int nameInd = fields.indexOf("fname");
            int numberInd = fields.indexOf("fnumber");

            // Asks for one suffix per row, and index[i] is paired with items.get(i) by position.
            String[] index = PayRollActGrpHelper.newFieldRuleNumbers("hpdi_collarulesal", "$INIT$", items.size());
            for (int i = 0; i < items.size(); i++) {
                Object[] item = items.get(i);
                String newNumber = item[numberInd] + "_I" + index[i];
                String newName = item[nameInd] + "_I" + index[i];

                // Example: number "R01" with suffix "001" becomes "R01_I001". If the result is
                // longer than 59 characters (or the name longer than 99), a random UUID object is
                // stored instead.
                item[numberInd] = newNumber.length() > 59 ? UUID.randomUUID() : newNumber;
                item[nameInd] = newName.length() > 99 ? UUID.randomUUID() : newName;

            }
            return items;
        };
    }

    private Function<List<Map<String, Object>>, List<Map<String, Object>>> afterQueryFieldRuleL(){
        return maps -> {
            // 重新生成id
            String[] ids = DB.genStringIds("t_hpdi_fieldrule_l", maps.size());
            for (int i = 0; i < maps.size(); i++) {
                maps.get(i).put("fpkid", ids[i]);
            }
            return maps;
        };
    }

    // Map<实体.主键字段, 自定义参数(名称)>
    private Map<String, String> getTriggerExeParamNameMap() {
        String exeParamSQL = "select distinct t.fentityobjectid,ent.fpfieldkey,ent.fpfieldname from t_hsas_triggercolla t \n"
                + "left join t_hsas_colexeparament ent on t.fid = ent.fid\n"
                + "where ent.fpfieldkey is not null and t.fentityobjectid is not null and t.fismustfieldmapping != '1'";
        // Rows are filtered to exclude null keys and entities, and to exclude mappings whose
        // fismustfieldmapping is '1'. If a key repeats, the last row read overwrites the earlier
        // name.
        return SWCDbUtil.query(ROUTE_SWC, exeParamSQL, null, resultSet -> {
            Map<String, String> result = new HashMap<>(16);
            while (resultSet.next()) {
                String objectNumber = resultSet.getString("fentityobjectid");
                String fieldKey = resultSet.getString("fpfieldkey");
                String fieldName = resultSet.getString("fpfieldname");
                result.put(String.join(".", objectNumber, fieldKey), fieldName);
            }
            return result;
        });

    }

    // Map<实体.主键字段, 对象字段(名称)>
    private Map<String, String> getTriggerObjectNameMap() {
        // 自定义参数不获取
        String paramSQL = "select distinct t.fentityobjectid,ent.ffieldkey from t_hsas_triggercolla t \n"
                + "left join t_hsbs_collaparament ent on t.fid = ent.fid\n"
                + "where ent.ffieldkey is not null and t.fentityobjectid is not null "
                + "and t.fismustfieldmapping != '1' order by t.fentityobjectid DESC";

        // 最大的问题是字段的密集查询, 这里做个缓存
        Map<String, MainEntityType> typeMap = new HashMap<>(16);
        // typeMap caches entity metadata by object number across rows; computeIfAbsent stores
        // nothing when the lookup returns null, so an unknown entity is looked up again on each of
        // its rows.
        return SWCDbUtil.query(ROUTE_SWC, paramSQL, null, resultSet -> {
            Map<String, String> result = new HashMap<>(16);
            while (resultSet.next()) {
                String objectNumber = resultSet.getString("fentityobjectid");
                String fieldKey = resultSet.getString("ffieldkey");
                MainEntityType mainEntityType =
                        typeMap.computeIfAbsent(objectNumber,(item -> EntityMetadataCache.getDataEntityType(objectNumber)));
                // Skips rows whose entity or field is not found in the metadata, so those keys
                // fall back to the custom-parameter name or to the field key.
                if (mainEntityType == null) {
                    continue;
                }
                DynamicProperty property = mainEntityType.getProperty(fieldKey);
                if (property == null) {
                    continue;
                }
                // 取对象字段的显示名称
                String fieldName = property.getDisplayName().getLocaleValue();
                result.put(String.join(".", objectNumber, fieldKey), fieldName);
            }
            return result;
        });

    }

    // 获取薪酬档案有启用版本的薪酬方案
    private Set<Long> getAllEnabledPolicyIdSet() {
        // Counts a policy as enabled only if it appears on a current-version, enabled rule
        // document with status 'C'.
        String querySQL = "select distinct rd.fpolicyid \n"
                + "from t_hsas_payrollactg t \n"
                + "left join t_hsas_payrollactgent ent on t.fid = ent.fid \n"
                + "left join t_hsas_actgfruledetail rd on rd.fentryid = ent.fentryid \n"
                + "where rd.fpolicyid is not null and rd.fdetailid is not null and t.fiscurrentversion  = '1' and t.fenable  = '1' and t.fstatus = 'C'";
        return SWCDbUtil.query(ROUTE_SWC, querySQL, null, resultSet -> {
            Set<Long> result = new HashSet<>(16);
            while (resultSet.next()) {
                result.add(resultSet.getLong("fpolicyid"));
            }
            return result;
        });
    }
}
