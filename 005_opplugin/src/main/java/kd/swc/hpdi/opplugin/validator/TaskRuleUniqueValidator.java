/*
 * Blocks a batch from holding two or more task rule records with the same creating org and
 * subscribed event. It considers only records that are already audited, or every record when the
 * operation is audit. It groups them by a key built from subscriber id and org id and adds a fatal
 * error to every record in any group of two or more. It compares records only within the batch.
 */
package kd.swc.hpdi.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

/**
 * <p>
 * 协作规则唯一性校验。
 * 1、同批次中创建组织、已订阅业务事件相同的数据不允许同时存在 <br>
 * 2、只校验审核操作的单据或状态为C的单据。
 * </p>
 *
 */
public class TaskRuleUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<String, List<ExtendedDataEntity>> uniqueMap = new HashMap<>(16);
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // 当前单据为“已审核”或者为审核单据才判断
            if ("C".equalsIgnoreCase(data.getString("status")) || "audit".equalsIgnoreCase(operateKey)) {
                long msgSubscriberId = data.getLong("msgsubscriber.id");
                long orgId = data.getLong("createorg.id");
                String uniqueKey = this.getUniqueKey(msgSubscriberId, orgId);
                List<ExtendedDataEntity> extendedDataEntities =
                    uniqueMap.computeIfAbsent(uniqueKey, item -> new ArrayList<>(10));
                extendedDataEntities.add(dataEntity);
            }
        }
        // 没有需要校验的数据时直接返回
        if (CollectionUtils.isEmpty(uniqueMap)) {
            return;
        }
        String operationName = this.getOperationName();
        // Every member of a group of two or more gets a fatal error, the first one included, so
        // none of the clashing records pass.
        uniqueMap.forEach((uniqueKey1, dataEntityList) -> {
            // 同批次没有相同数据
            if (dataEntityList.size() <= 1) {
                return;
            }
            String msg =
                    ResManager.loadKDString("不允许批量{0}创建组织和已订阅业务事件相同的已审核数据，请重新选择。",
                            "TaskRuleUniqueValidator_0", "swc-hpdi-opplugin", operationName);
            // The audit operation gets its own wording; any other operation shows its name in the
            // first message.
            if ("audit".equalsIgnoreCase(operateKey)) {
                msg =
                        ResManager.loadKDString("不允许批量审核创建组织和已订阅业务事件相同的数据，请重新选择。",
                                "TaskRuleUniqueValidator_1", "swc-hpdi-opplugin");
            }
            for (ExtendedDataEntity extendedDataEntity : dataEntityList) {
                this.addFatalErrorMessage(extendedDataEntity, msg);
            }
        });
    }

    /**
     * Joins the two ids with '#', so subscriber 2001 and org 100 give "2001#100". If either id is
     * zero the key is empty, so all such records share one group and clash with each other.
     */
    private String getUniqueKey(long msgSubscriberId, long orgId) {
        if (msgSubscriberId == 0 || orgId == 0) {
            return "";
        }
        return this.append(String.valueOf(msgSubscriberId), String.valueOf(orgId));
    }

    private String append(String... data) {
        if (data == null || data.length == 0) {
            return "";
        }
        return Arrays.stream(data).collect(Collectors.joining("#"));
    }

}
