// Stand-in for the host platform's IntegerEdit field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class IntegerEdit extends Control {
}
