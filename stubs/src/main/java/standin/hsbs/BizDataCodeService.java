// Stand-in for the salary base-data app's code service: new business-data codes from a per-prefix counter kept in the store.
package standin.hsbs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataCodeService {

    /** One row per prefix: prefix, lastseq. */
    public static final String SEQUENCE = "hsbs_bizdatacodeseq";

    public synchronized List<String> getBizDataCodes(String codePrefix, int count) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SEQUENCE);
        DynamicObject[] rows = helper.query(new QFilter[] {new QFilter("prefix", "=", codePrefix)});
        DynamicObject sequence = rows.length == 0 ? helper.generateEmptyDynamicObject() : rows[0];
        long last = sequence.getLong("lastseq");
        List<String> codes = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            codes.add(codePrefix + String.format("%08d", last + i));
        }
        sequence.set("prefix", codePrefix);
        sequence.set("lastseq", last + count);
        helper.saveOne(sequence);
        return codes;
    }
}
