// Stand-in for the host's rule-engine condition control: the rule date and its validation.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.control.Control;

public class RuleControl extends Control {

    private String date;

    public void setDate(String date) {
        this.date = date;
    }

    public RuleValidateInfo validate() {
        return new RuleValidateInfo();
    }
}
