// Stand-in for the HR common-service message service: subscription APIs, API descriptions and consume status, in the store.
package standin.hrcs;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.hrpi.Rows;

public class MsgService {

    /** The APIs a subscription calls: msgsubno, number, apitype, service, method, params, inputparam, isvid, bizcloud, bizapp. */
    public static final String SUB_API = "hrcs_msgsubapi";

    /** Registered APIs: id, xmldesc. */
    public static final String API = "hrcs_apiregister";

    /** Consume status reported back: msgcenterid, msgsubno, handlestatus. */
    public static final String CONSUME = "hrcs_msgconsume";

    public List<Map<String, Object>> getAPIInfoByMsgSubNo(String msgSubNo) {
        return Rows.toMaps(new SWCDataServiceHelper(SUB_API).query(new QFilter[] {new QFilter("msgsubno", "=", msgSubNo)}));
    }

    public String getXMLDescById(Long apiId) {
        DynamicObject api = new SWCDataServiceHelper(API).queryOne(apiId);
        return api == null ? null : api.getString("xmldesc");
    }

    public void updateConsumeMsgInfo(Map<String, Object> resultData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CONSUME);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("msgcenterid", resultData.get("msgCenterId"));
        row.set("msgsubno", resultData.get("msgSubNo"));
        row.set("handlestatus", resultData.get("handleStatus"));
        helper.saveOne(row);
    }
}
