// Stand-in for the host platform's event before a list filter's lookup opens.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}
