/*
 * Wraps the queries behind the horizontal biz data record list. These return the item entries of a
 * biz item group, the enabled data types, and the hpdi_bizdata detail rows belonging to a set of
 * biz data records. The detail rows can be loaded either through the multithreaded query service
 * or with a single query.
 */
package kd.swc.hpdi.business.bizdata.herizonlist;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCMultithreadedQueryService;

public class BizDataHorizonRecordHelper {

    public DynamicObject getBizItemInfoByBizItemGroupId(long bizItemGroupId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        String sql = "entryentity.bizitem";
        QFilter filter = new QFilter("id","=", bizItemGroupId);
        String orderBy = "entryentity.seq asc";
        // Returns one object whose entryentity rows list the group's items in ascending seq order.
        return helper.queryOne(sql,new QFilter[]{filter},orderBy);
    }

    public DynamicObject[] getDataType(){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
        String sql = "id,storagetype";
        // Only data types with enable 1 and status C are returned, each with just its id and
        // storagetype.
        QFilter filter = new QFilter("enable","=", "1");
        filter.and("status","=", "C");
        return helper.query(sql,new QFilter[]{filter});
    }

    public DynamicObject[] batchQueryNonBizDataRecordDatas(Set<Long> bizDataRecordIsSet,int totalDataBitchSize) {
        QFilter filter = new QFilter("bizdatarecord","in", bizDataRecordIsSet);
        String field = "id,bizitem,value,bizdatarecord,currency";
        DynamicObject[] coll = null;
        try {
            // totalDataBitchSize is passed through unchanged as the query service's batch size.
            coll = SWCMultithreadedQueryService.getInstance().getData("hpdi_bizdata",field,
                    new QFilter[]{filter},"id",totalDataBitchSize);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and null is returned, so callers must handle a null
            // array.
            Thread.currentThread().interrupt();
        }
        return coll;
    }

    public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIsSet){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_bizdata");
        QFilter filter = new QFilter("bizdatarecord","in", bizDataRecordIsSet);
        String field = "id,bizitem,value,bizdatarecord,currency";
        DynamicObject[] coll = helper.query(field,new QFilter[]{filter});
        return coll;
    }
}
