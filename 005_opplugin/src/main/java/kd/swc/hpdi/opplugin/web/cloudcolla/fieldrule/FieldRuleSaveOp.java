/*
 * Save plugin for field value rules. Before the transaction, each rule whose entrytype is "1" gets
 * fieldname and showfieldname filled with the display name of its fieldkey. That name is looked up
 * in the metadata of the entity named by triggercolla.entityobject.number. Field maps are cached
 * per entity code for the batch, so the metadata of each entity that is found is fetched once.
 * After the transaction, a policy id passed in the operation option oldPolicyId is deleted through
 * the helper.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla.fieldrule;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.swc.hpdi.business.cloudcolla.fieldrule.FieldRuleHelper;

/**
 * 字段取值保存
 */
public class FieldRuleSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(FieldRuleSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the trigger entity number and fieldkey, which the pre-transaction step reads, and
        // both name fields, which it writes.
        e.getFieldKeys().add("policy");
        e.getFieldKeys().add("triggercolla.entityobject.number");
        e.getFieldKeys().add("fieldkey");
        e.getFieldKeys().add("fieldname");
        e.getFieldKeys().add("showfieldname");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] fieldRuleDyns = e.getDataEntities();
        if (null == fieldRuleDyns || fieldRuleDyns.length < 1) {
            return;
        }

        // The distinct entity codes are used only to size the cache map; the map itself is filled
        // lazily inside the loop.
        Set<String> entityCodes = Arrays.stream(fieldRuleDyns)
                .map(obj -> obj.getString("triggercolla.entityobject.number"))
                .collect(Collectors.toSet());
        Map<String, Map<String, IDataEntityProperty>> entityFieldMap = Maps.newHashMapWithExpectedSize(entityCodes.size());

        for (DynamicObject fieldRuleDyn : fieldRuleDyns) {
            String entryType = fieldRuleDyn.getString("entrytype");
            // Rows with any other entrytype keep their name fields unchanged.
            if (StringUtil.equals(entryType, "1")) {
                String entityCode = fieldRuleDyn.getString("triggercolla.entityobject.number");
                String fieldKey = fieldRuleDyn.getString("fieldkey");
                // When the mapping function returns null, computeIfAbsent stores nothing, so an
                // unknown entity code is looked up again for each later rule that names it.
                Map<String, IDataEntityProperty> fieldMap = entityFieldMap.computeIfAbsent(entityCode, k -> {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityCode);
                    if (entityType == null) {
                        return null;
                    }
                    return entityType.getAllFields();
                });
                // An unknown entity, or a fieldkey that matches no field, leaves the names as they
                // were and does not fail the save.
                if (!CollectionUtils.isEmpty(fieldMap)) {
                    IDataEntityProperty property = fieldMap.get(fieldKey);
                    if (property != null) {
                        // Both name fields receive the same display name of the matched property.
                        String displayName = property.getDisplayName().toString();
                        fieldRuleDyn.set("fieldname", displayName);
                        fieldRuleDyn.set("showfieldname", displayName);
                    }
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 删掉 oldPolicyId
        deletePolicy();
    }

    private void deletePolicy() {
        // 删掉oldPolicyId
        Long oldPolicyId = Long.parseLong(getOption().getVariableValue("oldPolicyId", "0"));

        if (oldPolicyId == null || oldPolicyId == 0) {
            return;
        }

        // Any non-empty message returned here is only logged at info level. It never fails the
        // save, because this runs after the transaction.
        String msg = FieldRuleHelper.deletePolicy(oldPolicyId);

        if (!StringUtils.isEmpty(msg)) {
            log.info("FieldRuleSaveOp deletePolicy msg{}", msg);
        }
    }
}
