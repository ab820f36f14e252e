// Stand-in for the host's rule-engine default-result control: holds the result value text.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class DefaultResult extends Control {

    private String value;

    public String getValue() {
        return value;
    }
}
