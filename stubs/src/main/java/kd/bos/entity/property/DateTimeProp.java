// Stand-in for the host platform's date-time field property: display mask and time zone.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.InteTimeZone;

public class DateTimeProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String mask;

    public DateTimeProp(String name) {
        this(name, "yyyy-MM-dd HH:mm:ss");
    }

    protected DateTimeProp(String name, String mask) {
        super(name, Date.class);
        this.mask = mask;
    }

    public String getMask() {
        return mask;
    }

    public InteTimeZone getTimeZone(Object org) {
        return new InteTimeZone();
    }
}
