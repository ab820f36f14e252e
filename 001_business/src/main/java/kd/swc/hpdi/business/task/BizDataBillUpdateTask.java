/*
 * One-off migration over every bill that sets a blank handletype to "A" and rebuilds billname as a
 * locale value from billno where it has none. Changed bills are gathered and saved in one call,
 * and unchanged ones are skipped. The task then disables its own schedule whether or not anything
 * changed.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataBillUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        savaBizDataBillLan();
    }

    /**
     * 更新薪酬福利发放数据的账单名称信息，并为空的handletype设置默认值。
     * 重复运行是幂等操作，不会有问题
     */
	private void savaBizDataBillLan() {
		SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
		// An empty filter array loads every bill in a single query, with no batching.
		DynamicObject[] billobjs = helper.query("id, billno, billname, handletype", new QFilter[0]);
		DynamicObjectCollection insertList = new DynamicObjectCollection();
		for (int i = 0; i < billobjs.length; i++) {
			boolean changed = false;
			String billno = billobjs[i].getString("billno");
			ILocaleString name = billobjs[i].getLocaleString("billname");
			String billname = billobjs[i].getString("billname");
			String handletype = billobjs[i].getString("handletype");
			// 如果handletype为空则设置默认值
			if (StringUtils.isEmpty(handletype) || " ".equals(handletype)) {
				billobjs[i].set("handletype", "A");
				changed = true;
			}

			// 兼容旧数据：billname没有多语言值时用billno填充
			if (name.size() == 0 || name.size() == 1 && name.getLocaleValue_zh_CN() == null
					&& !StringUtils.isEmpty(billno) && billno.equals(billname)) {
				LocaleString billName = new LocaleString(billno);
				billobjs[i].set("billname", billName);
				changed = true;
			}
			// Only touched bills go into the save list, and the save is skipped when the list is
			// empty.
			if (changed) {
				insertList.add(billobjs[i]);
			}
		}
		if (!CollectionUtils.isEmpty(insertList))
			helper.save(insertList);

		// 该任务完成后就不需要该定时任务了，禁用掉。
		ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
		service.disableSchedule("2RQP20O8AI/W");
    }
}
