/*
 * Audits verify bills through the inherited RelatedVerifyBillAuditOp steps. At the end of the
 * operation transaction it then saves the same bills again through the hpdi_summaryvbill data
 * service.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * description: 审核操作
 *
 */
public class RelatedVerifyBillApprovedOp extends RelatedVerifyBillAuditOp {
    private static final Log LOGGER = LogFactory.getLog(RelatedVerifyBillApprovedOp.class);


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hpdi_summaryvbill");
        orm.save(args.getDataEntities());
    }



}
