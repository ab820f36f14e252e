/*
 * Validates imported business-data bill entries on save by grouping them by bill, loading each
 * bill, and running an ordered filter chain picked by the bill's "billtype": "1" is import-add and
 * "2" is update-expiry-date. Each chain writes results into a responses map keyed by bizdatacode.
 * setFatalErrorMessage then turns any non-empty "key_result_error_msg" into a fatal error on the
 * matching entity. For type "2", entities without errors then get bizdatacode restored from
 * originalbizdatacode, so errors must be recorded before that restore runs.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.bizdata.filter.BizDataCalPeriodFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataDimFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.BizItemConflictFilter;
import kd.swc.hpdi.business.bizdata.filter.BizItemFilter;
import kd.swc.hpdi.business.bizdata.filter.BizItemRepeatFilter;
import kd.swc.hpdi.business.bizdata.filter.EffectiveDateFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDBizDataCodeFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDCommPreDataFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDCyclicItemFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDDataCODImpFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDDataReliabilityFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDExpiryDateFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDItemFilter;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 业务数据-新增、修改有效期导入分录校验器
 *
 */
public class BizDataEntrySaveImportValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(BizDataEntrySaveImportValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 1 根据业务数据分录保存引入 导入的数据id 分组查询属性
        List<Long> billIds = new ArrayList<>();
        // The helper gets the empty billIds list, which the next call uses to load bills; the
        // returned map's keys are the bill ids later looked up in billDataBillMap.
        Map<Long, List<ExtendedDataEntity>> dataEntitiesMap =  BizDataBillEntryHelper.convertExtendedDataEntityToMap(dataEntities, billIds);
        Map<Long, DynamicObject> billDataBillMap = BizDataBillEntryHelper.getBizDataBillInfoByBillIds(billIds);
        Iterator<Map.Entry<Long, List<ExtendedDataEntity>>> dataEntitiesIterator = dataEntitiesMap.entrySet().iterator();
        // 2 分组校验
        while (dataEntitiesIterator.hasNext()) {
            Map.Entry<Long, List<ExtendedDataEntity>> nextDataEntities = dataEntitiesIterator.next();
            Long bizDataBillId = nextDataEntities.getKey();
            List<ExtendedDataEntity> entities = nextDataEntities.getValue();
            // When a bill id is missing from the loaded map, bizDataBill is null, and what
            // getQueryMap returns for it decides whether validateImport does anything.
            DynamicObject bizDataBill = billDataBillMap.get(bizDataBillId);
            // 3 校验单据头字段
            Map<String, Object> queryMap = BizDataBillEntryHelper.getQueryMap(bizDataBill);
            validateImport(queryMap, entities);
        }
    }

    private void validateImport(Map<String, Object> queryMap,List<ExtendedDataEntity> dataEntities) {
        // A group with no query data or no bill type gets no errors, so its entries pass this
        // validator.
        if (MapUtils.isEmpty(queryMap) || queryMap.get("billtype") == null) {
            return;
        }
        // A fresh chain and responses map per bill group keeps one group's filters and results out
        // of the next.
        BizDataFilterChain filterChain = new BizDataFilterChain();
        Map<String, Map<String, Object>> responses = new HashMap<>(16);

        String billType = (String) queryMap.get("billtype");
        // Any bill type other than "1" or "2" matches no case, and those entries are not checked.
        switch (billType) {
            // 1-导入新增
            case "1":
                this.validateEntryImportOfAdd(queryMap,filterChain,responses, dataEntities);
                break;
            // 2-修改导入有效期
            case "2":
                this.validateEntryImportOfUpdateExpiryDate(queryMap,filterChain,responses, dataEntities);
                break;
        }
    }

    /**
     * 业务数据导入分录保存—【新增】
     */
    private void validateEntryImportOfAdd(Map<String, Object> queryMap,
                                     BizDataFilterChain filterChain,
                                     Map<String, Map<String, Object>> responses, List<ExtendedDataEntity> dataEntities) {
        // Unwraps the entities in order so the filters see the plain entry objects.
        List<DynamicObject> bizDataBillEntries = new ArrayList<>(dataEntities.size());
        dataEntities.stream().forEach(data -> {
            bizDataBillEntries.add(data.getDataEntity());
        });
        // 按校验顺序加入校验器
        filterChain.addFilter(new BizItemFilter());
        // The filters are added in a fixed order, and the chain runs them in that order;
        // reordering changes which check sees the data first.
        filterChain.addFilter(new BizDataDimFilter());
        filterChain.addFilter(new EffectiveDateFilter());
        filterChain.addFilter(new BizDataCalPeriodFilter());
        filterChain.addFilter(new BizItemRepeatFilter());
        filterChain.addFilter(new BizItemConflictFilter());
        // 执行校验器
        filterChain.doFilter(queryMap, bizDataBillEntries, filterChain, responses);
        // Maps the chain's bizdatacode-keyed results back onto the entities that carry those
        // codes.
        setFatalErrorMessage(dataEntities, responses);
    }

    /**
     * 业务数据导入分录保存—【修改有效期】
     */
    private void validateEntryImportOfUpdateExpiryDate(Map<String, Object> queryMap,
                                     BizDataFilterChain filterChain,
                                     Map<String, Map<String, Object>> responses,
                                                       List<ExtendedDataEntity> dataEntities) {
        List<DynamicObject> bizDataBillEntries = new ArrayList<>(dataEntities.size());
        dataEntities.stream().forEach(data -> {
            bizDataBillEntries.add(data.getDataEntity());
        });
        // 按校验顺序加入校验器
        filterChain.addFilter(new UEDItemFilter());
        // The update-expiry-date path uses its own filter set, distinct from the add path's.
        filterChain.addFilter(new UEDCyclicItemFilter());
        filterChain.addFilter(new UEDCommPreDataFilter());
        filterChain.addFilter(new UEDBizDataCodeFilter());
        filterChain.addFilter(new UEDExpiryDateFilter());
        filterChain.addFilter(new UEDDataReliabilityFilter());
        filterChain.addFilter(new UEDDataCODImpFilter());
        // 执行校验器
        filterChain.doFilter(queryMap, bizDataBillEntries, filterChain, responses);
        // This must run before afterValidate, because afterValidate decides which entities to
        // restore from the errors recorded here.
        setFatalErrorMessage(dataEntities, responses);
        // 校验后处理，对于校验通过的数据恢复为原业务数据编号
        afterValidate(dataEntities);
    }

    /**
     * 校验后处理，对于校验通过的数据恢复为原业务数据编号
     * @param dataEntities
     */
    private void afterValidate(List<ExtendedDataEntity> dataEntities) {
        // Entities that already carry errors keep their current bizdatacode; only the rest are
        // restored.
        List<ExtendedDataEntity> falseDataEntities = this.getFalseDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (falseDataEntities.contains(extendedDataEntity)) {
                continue;
            }
            DynamicObject dy = extendedDataEntity.getDataEntity();
            // Puts back the original code, e.g. an entry with originalbizdatacode "X" ends up with
            // bizdatacode "X" whatever it held during the filters.
            dy.set("bizdatacode", dy.getString("originalbizdatacode"));
        }
    }

    private void setFatalErrorMessage(List<ExtendedDataEntity> dataEntities,
                                      Map<String, Map<String, Object>> responses) {
        // No responses at all means no filter reported anything, so no entity is marked.
        if (MapUtils.isEmpty(responses)) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String bizDataCode = dataEntity.getString("bizdatacode");
            // Results are looked up by the entity's current bizdatacode, so entities sharing a
            // code get the same message.
            Map<String, Object> responseMap = responses.get(bizDataCode);
            if (MapUtils.isEmpty(responseMap)) {
                continue;
            }
            Object errorMsgObj =  responseMap.get("key_result_error_msg");
            // Null, empty and zero-length messages are skipped; only real text becomes a fatal
            // error.
            if (SWCObjectUtils.isEmpty(errorMsgObj) || ((String)errorMsgObj).length() < 1) {
                continue;
            }
            // 错误信息
            this.addFatalErrorMessage(extendedDataEntity, errorMsgObj.toString());
        }
    }
}
