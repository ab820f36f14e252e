/*
 * Edit form for a verification summary bill. After binding, it shows either the single org field
 * or the multi-org field, chosen from the bill's task arrange class or, when that is empty, from
 * the current class. Before save, submit or submit-effect, it collects the field values of each
 * loaded sub card view listed in the page cache. It groups them by bill id and trigger
 * collaboration id and passes them, Base64-serialized, in the operation option "billFieldValues".
 * After a successful state-changing operation, it clears the cached rule engine result and
 * refreshes.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

/**
 * 校验汇总
 * 
 */
public class SummaryVerifyBillViewEdit extends SWCCoreBaseBillEdit {

    /**
     * One name serves two uses: the custom show parameter read in beforeDoOperation and the
     * operation option variable its value is copied into.
     */
    public static final String NOT_SAVE_BILL_FROM_IDS = "notSaveBillFromIds";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        setOrgVisible(); // 根据任务编排类型或云协作开关控制组织、多组织字段的显示
    }

    private void setOrgVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String taskArrangeClass = dataEntity.getString("taskarrangeclass");

        // For example, class "hpdi_taskrule" shows "org" and hides "morg", while any other
        // non-empty class does the opposite.
        boolean collaCtrFunctional = "hpdi_taskrule".equalsIgnoreCase(taskArrangeClass); // true显示组织，隐藏多组织；false显示多组织，隐藏组织

        // Only an empty class falls back to the current task arrange number, using the same
        // comparison.
        if (SWCStringUtils.isEmpty(taskArrangeClass)) {
            collaCtrFunctional = "hpdi_taskrule".equalsIgnoreCase(HPDICloudCollaHelper.getInstance().getCurrentTaskArrangeNumber());
        }

        this.getView().setVisible(collaCtrFunctional, new String[] {"org"});
        this.getView().setVisible(!collaCtrFunctional, new String[] {"morg"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate)args.getSource();
        // Lowercasing with Locale.ROOT makes the match below independent of the key's case and of
        // the default locale.
        String operateKey = source.getOperateKey().toLowerCase(Locale.ROOT);
        // This copy runs for every operation, not only the three handled below.
        source.getOption().setVariableValue(NOT_SAVE_BILL_FROM_IDS,
            (String)this.getView().getFormShowParameter().getCustomParam(NOT_SAVE_BILL_FROM_IDS));

        switch (operateKey) {
            case "save":
            case "submit":
            case "submiteffect":
                generateRelatedBillDataList(source);
                break;
        }
    }

    private void generateRelatedBillDataList(FormOperate source) {
        Map<String, List<Map<String, String>>> subCardPageId =
            (Map)new SWCPageCache(this.getView()).get("CACHE_SUB_CARD_PAGE_ID", Map.class);
        // When no sub cards are cached, the option "billFieldValues" is not set at all.
        if (CollectionUtils.isEmpty(subCardPageId)) {
            return;
        }
        // <billId, <triggerCollaId, subBillInfo>>
        Map<Long, Map<Long, Map<String, Object>>> billFieldValues = new HashMap<>(16);

        // All entries go under this one bill id, so the outer map has at most one key.
        long billId = this.getModel().getDataEntity().getLong("id");

        // <appNumber, [{bizObjectId, cardType, triggerCollaId, pageId}]>
        subCardPageId.forEach((appNumber, cacheMapList) -> {
            if (CollectionUtils.isEmpty(cacheMapList)) {
                return;
            }
            // Each cached entry describes one sub card page. Entries without a bizObjectId, with
            // an unloaded model or with no data entity are skipped.
            for (Map<String, String> cacheMap : cacheMapList) {
                String bizObjectId = cacheMap.get("bizObjectId");
                if (SWCStringUtils.isEmpty(bizObjectId)) {
                    continue;
                }
                String cardType = cacheMap.get("cardType");
                String triggerCollaIdStr = cacheMap.get("triggerCollaId");
                String pageId = cacheMap.get("pageId");
                IFormView view = this.getView().getView(pageId);
                IDataModel model = view.getModel();
                if (!model.isDataLoaded()) { // 视图数据未加载不处理
                    continue;
                }

                DynamicObject dataEntity = model.getDataEntity();
                if (dataEntity == null) {
                    continue;
                }
                Map<Long, Map<String, Object>> triggerMap =
                    billFieldValues.computeIfAbsent(billId, key -> new HashMap<>(16));
                // A triggerCollaId that is not a number makes Long.valueOf throw
                // NumberFormatException. Two entries with the same id share one inner map, and the
                // later entry overwrites its values and lists.
                Long triggerCollaId = Long.valueOf(triggerCollaIdStr);
                Map<String, Object> triggerMapData =
                    triggerMap.computeIfAbsent(triggerCollaId, key -> new HashMap<>(16));
                triggerMapData.put("cardType", cardType);
                triggerMapData.put("objectNumber", bizObjectId);
                triggerMapData.put("appNumber", appNumber);

                List<Map<String, Object>> exeParams = new ArrayList<>(10);
                triggerMapData.put("exeParams", exeParams);
                List<Map<String, Object>> objectValueList = new ArrayList<>(10);
                triggerMapData.put("objectValues", objectValueList);

                // 根据业务对象实体是否包含该字段判断属于对象值还是执行参数
                IDataEntityType dataEntityType = dataEntity.getDataEntityType();
                MainEntityType objectType = EntityMetadataCache.getDataEntityType(bizObjectId);
                DataEntityPropertyCollection properties = objectType.getProperties();
                Map<String, IDataEntityProperty> allFields = ((MainEntityType)dataEntityType).getAllFields();
                // A field goes to objectValues when the business object entity has a property of
                // that name, and to exeParams otherwise. Each entry holds fieldNumber and the
                // value read from the sub card entity.
                allFields.forEach((propName, property) -> {
                    Map<String, Object> objectValue = new HashMap<>(16);
                    objectValue.put("fieldNumber", property.getName());
                    objectValue.put("fieldValue", property.getValue(dataEntity));

                    if (properties.containsKey(property.getName())) {
                        objectValueList.add(objectValue);
                    } else {
                        exeParams.add(objectValue);
                    }

                });
            }
        });

        // Serializing into one Base64 string lets the nested map travel as a single option
        // variable.
        source.getOption().setVariableValue("billFieldValues", SerializationUtils.serializeToBase64(billFieldValues));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Here the operation key is compared as given, without the lowercasing used in
        // beforeDoOperation.
        switch (operateKey) {
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
            case "save":
            case "submiteffect":
                OperationResult operationResult = args.getOperationResult();
                // The cached rule engine result is dropped only on success, so a failed operation
                // keeps it.
                if (operationResult.isSuccess()) {
                    this.getView().getPageCache().remove("CACHE_RULE_ENGINE_RESULT");
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
}
