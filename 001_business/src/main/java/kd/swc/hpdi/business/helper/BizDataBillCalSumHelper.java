/*
 * Computes the totals shown in the floating bottom row of a horizontal business data bill's entry
 * grid. doCalculate reads the numeric and amount business item numbers from the page cache and
 * loads the bill's entry ids. It then queries the entries in batches of 1000, adding per-item sums
 * into a map shared across batches together with a currency set and a set of filled items. Amount
 * sums are dropped unless exactly one currency was seen. Only items that appeared in the data are
 * written to the grid.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description 业务单据合计计算
 */
public class BizDataBillCalSumHelper implements BizDataBillConstants {
    private static Log log = LogFactory.getLog(BizDataBillCalSumHelper.class);
    // sql中需要查询的字段
    private static final String SELECT_PROPERTIES = "id, currency.id, entryentity.id, entryentity.bizitem.id, entryentity.bizitem.number, entryentity.value";

    /**
     * The JVM initializes this holder class on the first getInstance call, which gives thread-safe
     * lazy creation without locking.
     */
    private static class Load {
        private static BizDataBillCalSumHelper calSumAsyncHelper = new BizDataBillCalSumHelper();
    }

    public static final BizDataBillCalSumHelper getInstance() {
        return Load.calSumAsyncHelper;
    }

    public void doCalculate(IFormView view) {
        long start = System.currentTimeMillis();
        // 是否横向表
        boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);
        if (!isHorizontal) {
            return;
        }

        // 业务项目集合
        Set<String> numBizItemFields = new HashSet<>(16);
        Set<String> amountBizItemFields = new HashSet<>(16);
        // Both sets are filled in place; the result is true when either cached list was non-empty.
        boolean existsNumOrAmountField = getNumAndAmountFields(view, numBizItemFields, amountBizItemFields);
        if (!existsNumOrAmountField) {
            return;
        }
        log.info("BizDataBillCalSumHelper.doCalculate numBizItemFields: {}", numBizItemFields);
        log.info("BizDataBillCalSumHelper.doCalculate amountBizItemFields: {}", amountBizItemFields);

        // A failed query returns an empty or partial list, so an error usually ends the method at
        // the size check below.
        List<Long> billEntIds = getEntryIds(view);
        // 少于两行数据时，不刷新合计行
        if (billEntIds.size() < 2) {
            return;
        }

        // 初始化数值业务项目、金额业务项目金额为0
        Map<String, BigDecimal> bizItemSumMap = new HashMap<>(numBizItemFields.size() + amountBizItemFields.size());
        // Every tracked item starts at zero so that queryAndProcessData has a value to add to; an
        // item present in both sets keeps a single key.
        for (String numField : numBizItemFields) {
            bizItemSumMap.put(numField, BigDecimal.ZERO);
        }
        for (String amountField : amountBizItemFields) {
            bizItemSumMap.put(amountField, BigDecimal.ZERO);
        }

        // 币别
        Set<Long> currencyIdSet = new HashSet<>(16);
        // 填充的业务项目列表
        Set<String> fillInItemSet = new HashSet<>(16);

        int batchSize = 1000;
        // Lists.partition returns consecutive views of at most 1000 ids, which keeps each IN
        // filter bounded; for example, 2500 ids become queries of 1000, 1000 and 500.
        List<List<Long>> splitList = Lists.partition(billEntIds, batchSize);
        for (List<Long> subList : splitList) {
            // 查询、处理数据
            queryAndProcessData(subList, bizItemSumMap, numBizItemFields, amountBizItemFields, currencyIdSet, fillInItemSet);
        }
        log.info("BizDataBillCalSumHelper.doCalculate bizItemSumMap: {}", bizItemSumMap);

        // 如果金额业务项目为多币别，则金额不合计
        if (currencyIdSet.size() != 1) {
            // A size of zero, meaning no amount row was read, also nulls the amount sums; rows in
            // currencies 1 and 2 give size 2, so every amount total is skipped below.
            for (String amountField : amountBizItemFields) {
                bizItemSumMap.put(amountField, null);
            }
        }

        Map<String, String> sumMap = new HashMap<>(bizItemSumMap.size());
        for (Map.Entry<String, BigDecimal> entry : bizItemSumMap.entrySet()) {
            // 只填充已填充的业务项目
            if (!fillInItemSet.contains(entry.getKey()) || null == entry.getValue()) {
                // Skips items never seen in the data and amount items nulled by the currency rule;
                // a seen item whose sum is zero is still shown.
                continue;
            }
            sumMap.put(entry.getKey(), String.valueOf(entry.getValue()));
        }

        log.info("BizDataBillCalSumHelper.doCalculate sumMap: {}", sumMap);
        // When no sum survives, setFloatButtomData is not called at all.
        if (sumMap.size() > 0) {
            EntryGrid entryGrid = view.getControl("entryentity");
            entryGrid.setFloatButtomData(sumMap);
        }
        long end = System.currentTimeMillis();
        log.info("BizDataBillCalSumHelper.doCalculate spend time: {}", end - start);
    }

    // 查询横向表业务项目（只查询需要合计的业务项目）
    private boolean getNumAndAmountFields(IFormView view , Set<String> numBizItemFields, Set<String> amountBizItemFields) {
        boolean existsNumOrAmountField = false;
        // 获取数值和金额类型的业务项目
        BizDataBillEntryHelper.getHorizontalBizItemFields(view);

        // Both cache entries are JSON arrays of item numbers, read after
        // BizDataBillEntryHelper.getHorizontalBizItemFields has run for the same view; a missing
        // or empty entry leaves its set unchanged.
        String numBizItemFieldStr = (String) view.getPageCache().get("numBizItemFields");
        String amountBizItemFieldStr = (String) view.getPageCache().get("amountBizItemFields");

        if (SWCStringUtils.isNotEmpty(numBizItemFieldStr)) {
            List<String> numFields = SerializationUtils.fromJsonStringToList(numBizItemFieldStr, String.class);
            numBizItemFields.addAll(numFields);
            existsNumOrAmountField = true;
        }
        if (SWCStringUtils.isNotEmpty(amountBizItemFieldStr)) {
            List<String> amountFields = SerializationUtils.fromJsonStringToList(amountBizItemFieldStr, String.class);
            amountBizItemFields.addAll(amountFields);
            existsNumOrAmountField = true;
        }

        return existsNumOrAmountField;
    }

    // 查询业务数据单据分录的id
    private List<Long> getEntryIds(IFormView view) {
        // The cast requires the bill's primary key to be a Long; entries link back to the bill
        // through their bizdatabillid field.
        Long bizDataBillId = (Long) view.getModel().getDataEntity().getPkValue();
        QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBillId);

        List<Long> billEntIds = new ArrayList<>(10);
        DataSet dataSet = null;
        try {
            log.info("BizDataBillCalSumHelper.getEntryIds queryDataSet begin...");
            dataSet = ORM.create().queryDataSet("BizDataBillEntryGridHelper.fillHorizontalData1", "hpdi_bizdatabillent", "id", qFilter.toArray());
            log.info("BizDataBillCalSumHelper.getEntryIds queryDataSet end...");
            for (Row row : dataSet) {
                billEntIds.add(row.getLong("id"));
            }
        } catch (Exception exc) {
            // The error is logged only, and any ids read before the failure are still returned.
            log.error("BizDataBillCalSumHelper.getEntryIds error: ", exc);
        } finally {
            if (dataSet != null) {
                // Closing in finally releases the DataSet whether iteration completed or threw.
                dataSet.close();
            }
        }

        return billEntIds;
    }

    /**
     * Adds one batch's entry values into the shared sum map and records currencies and every item
     * number seen. For example, two amount rows of 100 and 50 in currency 1 raise that item's sum
     * by 150 and put 1 into currencyIdSet.
     */
    private void queryAndProcessData(List<Long> entryIdList, Map<String, BigDecimal> bizItemSumMap, Set<String> numBizItemFields,
        Set<String> amountBizItemFields, Set<Long> currencyIdSet, Set<String> fillInItemSet) {
        DataSet dataSet = null;
        try {
            QFilter filter = new QFilter("id", "in", entryIdList);
            log.info("BizDataBillCalSumHelper.queryAndProcessData queryDataSet begin...");
            dataSet = ORM.create().queryDataSet("BizDataBillCalSumHelper.queryAndProcessData", "hpdi_bizdatabillent", SELECT_PROPERTIES, filter.toArray());
            log.info("BizDataBillCalSumHelper.queryAndProcessData queryDataSet end...");
            // 遍历合计，计算合计值
            for (Row row : dataSet) {
                // Lowercased to match the field sets, using the default locale. A null number
                // throws here, which the catch turns into dropping all sums.
                String bizItemNum = row.getString("entryentity.bizitem.number").toLowerCase();
                BigDecimal value = row.getBigDecimal("entryentity.value");
                // A null value counts as zero, so the item is still marked as filled.
                if (value == null) {
                    value = BigDecimal.ZERO;
                }
                // 如果是金额类型的业务项目，则记录其币别
                if (amountBizItemFields.contains(bizItemNum)) {
                    // Only amount rows contribute currencies, so numeric items never affect the
                    // single-currency check.
                    currencyIdSet.add(row.getLong("currency.id"));
                    bizItemSumMap.put(bizItemNum, bizItemSumMap.get(bizItemNum).add(value));
                } else if (numBizItemFields.contains(bizItemNum)) {
                    bizItemSumMap.put(bizItemNum, bizItemSumMap.get(bizItemNum).add(value));
                }
                // Every row is recorded here, including untracked items, but only keys in
                // bizItemSumMap are ever written to the grid.
                fillInItemSet.add(bizItemNum);
            }
        } catch (Exception exc) {
            // Errors are logged, not rethrown, and all sums are dropped so no partial totals are
            // shown.
            log.error("BizDataBillCalSumHelper.queryAndProcessData error: ", exc);
            bizItemSumMap.clear();
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
