// Stand-in for the host platform's form control: a key on a view, with visible/enabled/must-input state.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    protected String key;

    protected IFormView view;

    private boolean mustInput;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
