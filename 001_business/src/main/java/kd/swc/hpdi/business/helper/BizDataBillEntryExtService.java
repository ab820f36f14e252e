package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;

/**
 * 业务单据分录扩展服务
 */
public class BizDataBillEntryExtService implements IBizDataBillEntryExtService {
}
