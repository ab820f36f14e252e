/*
 * Scheduled one-off repair that fills the org field of bills whose org is null or zero. It pulls
 * such bills in batches of 990 and maps each bill's admin org to an HR business unit through
 * HPDIServiceUtils.getHrBuByBusinessType. When no unit is found it falls back to the root org,
 * then writes the batch back. The admin-org cache and the root org id are shared by all batches of
 * one run. Once a query comes back empty, the task disables its own schedule.
 */
package kd.swc.hpdi.business.task;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

public class BizDataBillOrgUpdateTask extends AbstractTask {

    private final static Log LOGGER = LogFactory.getLog(BizDataBillOrgUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("BizDataBillOrgUpdateTask begin...");
        saveBizDataBillOrg();
        LOGGER.info("BizDataBillOrgUpdateTask end...");
    }

    /**
     * 为org为空的薪酬福利发放数据补充org
     */
	private void saveBizDataBillOrg() {
		SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;

		// Null and zero are both treated as an unset org.
		QFilter filter = QFilter.isNull("org");
		filter.or(new QFilter("org", "=", 0));

		// Each batch is updated before the next query, so the same filter keeps returning the next
		// unfixed rows.
		int batchSize = 990;
		Long businessObjectId = 1010L;
		Long businessTypeId = 107010L;

		// 默认值：根Org组织ID
		Long rootOrgId = getRootOrgId();
		Map<Long, Long> orgMap = new HashMap<>(16);
		/**
		 * adminorg有值的情况下，通过adminorg获取org；adminorg没值根org
		 */
		while (true) {
			// The loop ends only when this query returns nothing. It relies on every update giving
			// the rows a non-zero org, which takes them out of the filter.
			DynamicObject[] bizDataBills = helper.query("id, org, adminorg.id", new QFilter[] { filter }, null,
					batchSize);
			if (SWCArrayUtils.isEmpty(bizDataBills)) {
				LOGGER.info("-----------ALL BIZDATABILL UPGRADE SUCCESS-----------");
				ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
				// 清理完历史数据后不需要该定时任务了，禁用掉。
				service.disableSchedule("3822+MSBECH/");
				return;
			}
			// Only admin orgs not yet cached are looked up. Ones the service returned no unit for
			// stay uncached and are asked about again in later batches.
			Set<Long> adminOrgIds = Arrays.stream(bizDataBills).filter(e -> !orgMap.containsKey(e.getLong("adminorg.id"))).map(e -> e.getLong("adminorg.id")).collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(adminOrgIds)) {
				Map<Long, Set<Long>> orgId2BusinessType = Maps.newHashMapWithExpectedSize(adminOrgIds.size());
				Set<Long> businessTypeSet = Sets.newHashSetWithExpectedSize(1);
				businessTypeSet.add(businessTypeId);
				for (Long adminOrgId : adminOrgIds) {
					// Every admin org is asked about the same single business type, and 1010 is
					// passed as the business object id.
					orgId2BusinessType.put(adminOrgId, businessTypeSet);
				}
				// 获取人事业务单元
				List<Map<String, Long>> buResult = HPDIServiceUtils.getHrBuByBusinessType(orgId2BusinessType,
						businessObjectId);
				for (Map<String, Long> bu : buResult) {
					orgMap.put(bu.get("adminOrgId"), bu.get("hrBuId"));
				}
			}
			for (DynamicObject bizDataBill : bizDataBills) {
				// Example: a bill whose admin org came back with a unit gets that unit's id. A
				// bill whose admin org has no entry in orgMap gets rootOrgId.
				bizDataBill.set("org", orgMap.getOrDefault(bizDataBill.getLong("adminorg.id"), rootOrgId));
			}
			helper.update(bizDataBills);
		}
	}

    /**
     * Asks IOrgService for the root org keyed by 29 and returns the entry stored under that same
     * key. It is called once per run, before the batch loop.
     */
    private long getRootOrgId() {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        Map<Long, Long> map = orgService.getRootOrgId(Collections.singletonList(29L));
        return map.get(29L);
    }

}
