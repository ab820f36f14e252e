/*
 * Shows the task-center list with a computed next execute time column and handles follow-up
 * actions after operations. On each page load, a custom data provider collects the schedule ids of
 * the page's rows and fetches their times into executeTimeMap. packageData then formats each
 * nextexecutetime cell from that map, so it relies on getData having run for the same page. After
 * operations, executetask refreshes the list, a successful validatenew opens a new record, and
 * enable or disable let the list refresh.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.sql.Date;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.job.JobDispatcherService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaskCenterList extends AbstractListPlugin {

    /**
     * Maps each schedule id to its next execute time. It is replaced on every getData call and
     * read by setNextExecutrTime.
     */
    private Map<String, ZonedDateTime> executeTimeMap;

    private static final String EXECUTE_TASK = "executetask";

    private static final String VALIDATE_NEW = "validatenew";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		switch (afterDoOperationEventArgs.getOperateKey()) {
		case TaskCenterList.EXECUTE_TASK:
			getView().invokeOperation("refresh");
			break;
		case TaskCenterList.VALIDATE_NEW:
			// validatenew only validates, and the real "new" runs only when that check succeeds.
			if(afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				getView().invokeOperation("new");
			}
			break;
		case "donothing_disable":
		case "donothing_enable":
			// Turns refresh back on after enable and disable, so the list shows their new state.
			FormOperate op = (FormOperate)afterDoOperationEventArgs.getSource();
			((IEntityOperate)op).setCancelRefresh(false);
			break;
		}
	}


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Rows come back unchanged, and the only extra work is refreshing executeTimeMap.
                DynamicObjectCollection rows = super.getData(start, limit);
                List<String> idList = new ArrayList<>();
                if (!CollectionUtils.isEmpty(rows)) {
                    // Checks only the first row's type for a taskrule property and treats every
                    // row on the page the same way.
                    boolean containsKey = rows.get(0).getDataEntityType().getProperties()
                            .containsKey("taskrule");
                    // 行数据含任务规则时直接取调度id，否则按任务中心id查询
                    if (containsKey) {
                        for (DynamicObject row : rows) {
                            idList.add(row.getString("taskrule.schedule.id"));
                        }
                    } else {
                        // Without taskrule in the rows, queries hpdi_taskcenter by the page's ids.
                        // The order of the result does not matter because the ids are only used as
                        // lookup keys.
                        Set<Long> taskCenterids = rows.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                        SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper("hpdi_taskcenter");
                        DynamicObject[] query = taskCenterOrm.query("taskrule.schedule.id", new QFilter[]{new QFilter("id", "in", taskCenterids)});
                        if (query != null && query.length > 0) {
                            idList.addAll(Arrays.stream(query).map(item -> item.getString("taskrule.schedule.id")).collect(Collectors.toList()));
                        }
                    }
                }
                // Runs even for an empty page, passing an empty id array.
                executeTimeMap = JobDispatcherService.getInstance()
                        .getExecuteTime(idList.toArray(new String[idList.size()]));
                return rows;
            }
        });
    }

	@Override
	public void packageData(PackageDataEvent evt) {
		super.packageData(evt);
		ColumnDesc columnDesc = (ColumnDesc) evt.getSource();
		String fieldKey = columnDesc.getFieldKey();
		switch (fieldKey) {
		case "nextexecutetime":
			this.setNextExecutrTime(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a time only for taskexecutestatus "B" with enable "1", the same rule the edit form
	 * uses.
	 */
	private void setNextExecutrTime(PackageDataEvent evt) {

		// 仅执行状态为B且已启用的任务展示下次执行时间
		if ((!"B".equals(evt.getRowData().getString("taskexecutestatus")))
				|| (!"1".equals(evt.getRowData().getString("enable")))) {
			return;
		}

		// Rows with no schedule id, or with no time returned by the dispatcher, keep the cell's
		// default value.
		ZonedDateTime time = this.executeTimeMap.getOrDefault(evt.getRowData().getString("taskrule.schedule.id"), null);
		if (time != null) {
			// Converts the zoned time to a Date at the same instant, using its offset rather than
			// the wall clock.
			evt.setFormatValue(Date.from(time.toInstant()));
		}
	}

}
