/*
 * Loads hsbs_triggercolla records by id, fetching only the entity object, field keys, parent field
 * key and name, and rule and mapping flags.
 */
package kd.swc.hpdi.business.cloudcolla.fieldrule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TriggerFieldHelper {

    public static DynamicObject[] getTriggerListByIds(List<Long> triggerIds){
        SWCDataServiceHelper triggercollaOrm = new SWCDataServiceHelper("hsbs_triggercolla");
        // Only the listed properties are loaded on the returned objects.
        return  triggercollaOrm.query("entityobject,fieldkey,pfieldkey,pfieldname,pissetrule,ismustfieldmapping", new QFilter[] {
                new QFilter("id",QCP.in,triggerIds)});
    }
}
