/*
 * Adds a disable-time validator and, inside the operation's transaction, clears the job and
 * schedule references on task rules being disabled. It also clears them on every hpdi_taskrule row
 * whose boid points to one of those rules.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.opplugin.validator.basedate.TaskRuleDisableValidate;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaskRuleDisableOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("job");
		fieldKeys.add("schedule");
		fieldKeys.add("immediately");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		args.addValidator(new TaskRuleDisableValidate());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		// 同时清空当前表与历史表
		clearNowHisTable(dataEntities);
	}

	private void clearNowHisTable(DynamicObject[] dataEntities) {
		// The operated rules' primary keys serve as id values for the first query and as boid
		// values for the second.
		List<Long> idList = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			idList.add(dataEntity.getLong("id"));
		}

		// 清空当前表
		SWCDataServiceHelper taskCenterHelper = new SWCDataServiceHelper("hpdi_taskrule");
		QFilter idFilter = new QFilter("id", "in", idList);
		// Only job and schedule are loaded, and both are set to null before the rows are written
		// back.
		DynamicObject[] taskCenterObjs = taskCenterHelper.query("job,schedule", new QFilter[]{idFilter});
		for (DynamicObject taskCenterObj : taskCenterObjs) {
			taskCenterObj.set("job", null);
			taskCenterObj.set("schedule", null);
		}
		taskCenterHelper.update(taskCenterObjs);

		// 清空历史表
		SWCDataServiceHelper taskCenterHisHelper = new SWCDataServiceHelper("hpdi_taskrule");
		// Matching boid against the operated ids reaches every row that refers back to one of
		// those rules.
		QFilter boFilter = new QFilter("boid", "in", idList);
		DynamicObject[] taskCenterHisObjs = taskCenterHisHelper.query("job,schedule", new QFilter[]{boFilter});
		for (DynamicObject taskCenterHisObj : taskCenterHisObjs) {
			taskCenterHisObj.set("job", null);
			taskCenterHisObj.set("schedule", null);
		}
		taskCenterHisHelper.update(taskCenterHisObjs);

	}

}
