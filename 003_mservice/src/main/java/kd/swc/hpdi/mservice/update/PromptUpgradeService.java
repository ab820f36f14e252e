/*
 * Updates the prompt records with six fixed numeric ids through UpdatePromptHelper.updatePrompt.
 */
package kd.swc.hpdi.mservice.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.UpdatePromptHelper;

/**
 * 升级指定的提示信息
 */
public class PromptUpgradeService implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(PromptUpgradeService.class);


	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		List<Long> ids=new ArrayList<>();
		ids.add(1408747672482902016l);
		ids.add(1416802472227252224l);
		ids.add(1416828454455753728l);
		ids.add(1408745094311343104l);
		ids.add(1416805134142285824l);
		ids.add(1408746798868100096l);
		logger.info("PromptUpgradeService-afterExecuteSqlWithResult updatePrompt start!");
		// The helper's UpgradeResult is returned unchanged, so its outcome becomes this hook's
		// result.
		return UpdatePromptHelper.updatePrompt(ids);
	}

}
