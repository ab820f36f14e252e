// Stand-in for the maker's message-template service interface: consumes a saved message record.
package kd.hr.hbp.business.service.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public interface IHRMsgTplService {

    HRMServiceResult consumerSaveMsg(DynamicObject msg);
}
