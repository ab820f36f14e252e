/*
 * Fills the "entryentity" grid with business data for each data item group and calculation period,
 * in one of two modes chosen by "checkboxfield". Each load runs the same chain: query all data
 * item groups, build per-period query parameters from them, get a COD result for those parameters,
 * then fetch the data with that result and a flag passed as the last argument. The recent mode
 * passes true and then narrows the rows with filterTotalList, while the full mode passes false and
 * shows every fetched row. filledData is the only writer of the grid and replaces its rows on each
 * call.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 业务数据初始化全部列表
 * 
 */
public class BizDataShowAllTimePlugin extends AbstractBillPlugIn {
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // The security flag is checked on the open arguments before the base class opens the form.
        SWCSecurityServiceHelper.checkSwcSecurityFlag(args);
        super.preOpenForm(args);
    }

    /**
     * The first load uses the recent mode: flag true, then filtered. If no rows come back, the
     * method returns before filledData and leaves the grid untouched.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // 查询所有数据项分组
        DynamicObject[] bizItemGroups = BizDataHomePagePlugin.queryAllBizItemGroup();
        // 拼装查询条件
        List<Map<String, Object>> params = BizDataHomePagePlugin.queryAllCalPeriod(bizItemGroups);
        // 获取COD结果
        Map<String, Object> codResult = BizDataHelper.getCod(params);
        // 查询取数结果
        List<Map<String, Object>> totalDataList = BizDataHomePagePlugin.queryAllDataByCod(codResult, params, true);
        if (CollectionUtils.isEmpty(totalDataList)) {
            return;
        }
        // 过滤出最近日期的业务数据
        List<Map<String, Object>> filterList = BizDataHomePagePlugin.filterTotalList(totalDataList);
        // 构建数据
        filledData(filterList);
    }

    private void filledData(List<Map<String, Object>> filterList) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are written between beginInit and endInit, so the bulk load counts as
        // initialization rather than as user edits.
        model.beginInit();
        // Old rows are deleted first, so switching modes replaces the grid instead of appending to
        // it, and an empty list leaves an empty grid.
        model.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter(new String[] {});
        // The row index in the setter is the index in filterList, so the grid keeps the list's
        // order.
        for (int i = 0; i < filterList.size(); i++) {
            vs.set("bizitemgroup", filterList.get(i).get("bizitemgroupid"), i);
            vs.set("calperiodtype", filterList.get(i).get("calperiod"), i);
            // With a start date, the text is the start and end dates formatted as year-month-day
            // and joined by a tilde. With no start date, it is an empty string.
            vs.set("periodtext",
                filterList.get(i).get("calperiodstartdate") == null ? ""
                    : SWCDateTimeUtils.format((Date)filterList.get(i).get("calperiodstartdate"), "yyyy-MM-dd") + "~"
                        + SWCDateTimeUtils.format((Date)filterList.get(i).get("calperiodenddate"), "yyyy-MM-dd"),
                i);
            vs.set("starttime", filterList.get(i).get("starttime"), i);
            vs.set("endtime", filterList.get(i).get("endtime"), i);
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        // The view shows the new rows only after this refresh of the entry control.
        this.getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        args.getChangeSet();
        // Only a change of the checkbox reloads the grid; changes to other fields are ignored
        // here.
        if ("checkboxfield".equals(fieldKey)) {
            Boolean isShowRecently = (Boolean)this.getView().getModel().getValue("checkboxfield");
            // Checked shows the filtered recent rows. Unchecked shows every row, fetched with flag
            // false and not filtered.
            if (isShowRecently) {
                List<Map<String, Object>> data = getRecentLyData();
                filledData(data);
            } else {
                List<Map<String, Object>> data = getAllData(false);
                filledData(data);
            }
        }
    }

    private List<Map<String, Object>> getAllData(boolean isCompareToCurrDate) {
        List<Map<String, Object>> totalDataList;
        List<Map<String, Object>> result = new ArrayList<>(10);
        // 查询所有数据项分组
        DynamicObject[] bizItemGroups = BizDataHomePagePlugin.queryAllBizItemGroup();
        // 拼装查询条件
        List<Map<String, Object>> params = BizDataHomePagePlugin.queryAllCalPeriod(bizItemGroups);
        // 获取COD结果
        Map<String, Object> codResult = BizDataHelper.getCod(params);
        // 查询取数结果
        totalDataList = BizDataHomePagePlugin.queryAllDataByCod(codResult, params, isCompareToCurrDate);
        // The fetched list is returned as is, and the empty list created above is discarded.
        result = totalDataList;
        return result;
    }

    private List<Map<String, Object>> getRecentLyData() {
        List<Map<String, Object>> result = new ArrayList<>(10);
        List<Map<String, Object>> allData = getAllData(true);
        // An empty or null fetch skips the filter and yields an empty list, which filledData turns
        // into an empty grid.
        if (!CollectionUtils.isEmpty(allData)) {
            List<Map<String, Object>> totalDataList = allData;
            // 过滤出最近日期的业务数据
            result = BizDataHomePagePlugin.filterTotalList(totalDataList);
        }
        return result;
    }
}
