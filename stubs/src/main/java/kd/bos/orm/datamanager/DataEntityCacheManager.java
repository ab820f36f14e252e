// Stand-in for the host platform's record cache of an entity; the stand-in keeps none.
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(MainEntityType type) {
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
