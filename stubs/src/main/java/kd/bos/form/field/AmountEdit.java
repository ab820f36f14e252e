// Stand-in for the host platform's AmountEdit field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class AmountEdit extends Control {
}
