// Stand-in for the host platform's date field property.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    private static final long serialVersionUID = 1L;

    public DateProp(String name) {
        super(name, "yyyy-MM-dd");
    }
}
