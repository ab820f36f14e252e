// Stand-in for the host platform's DecimalEdit field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DecimalEdit extends Control {
}
