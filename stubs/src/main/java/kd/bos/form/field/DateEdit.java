// Stand-in for the host platform's DateEdit field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateEdit extends Control {
}
