/*
 * Saves hpdi_bizdatabill bills by writing their entry rows through separate entry save and delete
 * operations. Before validation, it replaces each bill's entry collection with the changed rows
 * cached in the app cache under a key built from the bill's primary key, leaving out ids listed
 * for deletion. At transaction end, each entry is merged with its stored copy through
 * BizDataBillEntryHelper and saved. The rows named in the comma-separated option variable
 * deleteentryids are deleted. Relation data is then refreshed for the ids of both the saved and
 * the deleted entries.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillSaveValidator;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * hpdi_bizdatabill 保存
 */
public class FrontBizDataSaveOp extends AbstractOperationServicePlugIn implements BizDataBillConstants {

    private static Log logger = LogFactory.getLog(FrontBizDataSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        // 本期与历次,需要在校验的时候对分录数据进行修改
        configChangedEntryData(eventArgs);
        // Added after the entries have been replaced, so it validates the cached changed rows.
        eventArgs.addValidator(new BizDataBillSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        // 获取 value与 文本属性
        List<String> fieldKeys = eventArgs.getFieldKeys();
        BizDataHelper.addFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // The timestamp only tags the log lines, so begin and end entries from one call can be
        // matched.
        long currTime = System.currentTimeMillis();
        DynamicObject[] dataEntities = args.getDataEntities();
        // Each bill of the array is handled here.
        for (DynamicObject bizDataBill : dataEntities) {
            logger.info("BizDataBillSaveValidator...begin...{}...dealBizDataBillEntryEntity", currTime);
            // 分录数据处理
            List<DynamicObject> waitSaveEntrys = dealBizDataBillEntryEntity(bizDataBill);
            logger.info("BizDataBillSaveValidator...end.....{}...dealBizDataBillEntryEntity", currTime);

            logger.info("BizDataBillSaveValidator...begin.....{}...refreshRelationData", currTime);
            // The list also holds the deleted entries, so their relation data is refreshed too.
            List<Long> entryIds = waitSaveEntrys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            BizDataHelper.refreshRelationDataPart(bizDataBill, entryIds);

            logger.info("BizDataBillSaveValidator...end.......{}...refreshRelationData", currTime);
        }
    }

    /**
     * 保存与删除分录数据
     * @param bizDataBill
     * @return
     */
    private List<DynamicObject> dealBizDataBillEntryEntity(DynamicObject bizDataBill) {
        // A bill type without an entryentity property yields an empty list, so no relation data is
        // refreshed for it.
        if (!bizDataBill.getDataEntityType().getProperties().containsKey("entryentity")) {
            return new ArrayList<>(10);
        }
        DynamicObjectCollection entryentitys = bizDataBill.getDynamicObjectCollection("entryentity");
        if (null == entryentitys) {
            return new ArrayList<>(10);
        }

        // Current entry ids and to-delete ids are combined so all stored rows load in one call.
        List<Long> entryIds = entryentitys.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
        List<Long> waitDeleteEntryIds = getWaitDeleteEntryIds();
        entryIds.addAll(waitDeleteEntryIds);
        DynamicObject[] dbEntrys =
                HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.loadDynamicObjectArray(entryIds.toArray(new Long[0]));
        Map<Long, DynamicObject> dbEntryMap =
                Arrays.asList(dbEntrys).stream().collect(Collectors.toMap(entry -> entry.getLong("id"), entry -> entry, (k1, k2) -> k2));

        List<DynamicObject> waitSaveEntrys = new ArrayList<>(10);
        List<DynamicObject> waitDeleteEntrys = new ArrayList<>(10);
        for (DynamicObject entry : entryentitys) {
            Long entryId = entry.getLong("id");
            // This is null when no stored row has this id; dealEntry receives it as is and returns
            // the row to save.
            DynamicObject dbEntry = dbEntryMap.get(entryId);
            // 处理分录
            dbEntry = BizDataBillEntryHelper.dealEntry(bizDataBill.getLong("id"), entry, dbEntry);
            // 处理明细
            BizDataBillEntryHelper.dealDetail(entry, dbEntry, bizDataBill.getDynamicObject("bizitemgroup"));
            waitSaveEntrys.add(dbEntry);
        }
        // 删除记录
        for (Long entryId : waitDeleteEntryIds) {
            DynamicObject dbEntry = dbEntryMap.get(entryId);
            if( dbEntry != null){
                waitDeleteEntrys.add(dbEntry);
            }
        }
        OperateOption opOption = OperateOption.create();
        // Passes the delete list on to the entry save operation.
        opOption.setVariableValue("deleteentryids", this.getOption().getVariableValue("deleteentryids", null));
        // 保存数据 entry
        BizDataBillEntryHelper.invokeOperation("save", opOption, waitSaveEntrys.toArray(new DynamicObject[0]));
        // 删除数据 entry
        BizDataBillEntryHelper.invokeOperation("delete", waitDeleteEntrys.toArray(new DynamicObject[0]));

        // Merged so the caller refreshes relation data for the deleted entries as well.
        waitSaveEntrys.addAll(waitDeleteEntrys);

        return waitSaveEntrys;
    }

    private List<Long> getWaitDeleteEntryIds() {
        List<Long> waitDeleteEntryIds = new ArrayList<>(10);
        String deleteentryidsCache = this.getOption().getVariableValue("deleteentryids",
            null);
        if (deleteentryidsCache != null) {
            // Example: "101,102" gives [101, 102]; a non-numeric part such as " 102" makes
            // Long.parseLong throw NumberFormatException.
            String[] deleteentryidsCacheArr = deleteentryidsCache.split(",");
            for (String id : deleteentryidsCacheArr) {
                waitDeleteEntryIds.add(Long.parseLong(id));
            }
        }
        return waitDeleteEntryIds;
    }

    private void configChangedEntryData(AddValidatorsEventArgs eventArgs) {
        if (null == eventArgs.getDataEntities()) {
            return;
        }
        List<Long> waitDeleteEntryIds = getWaitDeleteEntryIds();
        for (DynamicObject dy : eventArgs.getDataEntities()) {
            // The cache region is per bill, e.g. a bill with primary key 123 uses
            // "hpdi_bizdatabill_entry_changed_123".
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", dy.getPkValue()));
            Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection", HashSet.class);
            // Bills with no cached changes keep their entries unchanged.
            if (CollectionUtils.isEmpty(changedEntryIds)) {
                continue;
            }
            DynamicObjectCollection dyCollection = new DynamicObjectCollection();
            for (Long entryId : changedEntryIds) {
                if (waitDeleteEntryIds.contains(entryId)) {
                    continue;
                }
                // Each changed row is stored as a Base64 serialized object under its entry id as a
                // string.
                DynamicObject row = (DynamicObject) SerializationUtils
                        .deSerializeFromBase64(appCache.get(String.valueOf(entryId), String.class));
                dyCollection.add(row);
            }

            // 用缓存中的变更分录替换单据分录
            dy.set("entryentity", dyCollection);
        }
    }

}
