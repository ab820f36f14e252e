// Stand-in for the host platform's tree control state: the focused node.
package kd.bos.form.control;

public class TreeState {

    private String focusNodeId;

    public String getFocusNodeId() {
        return focusNodeId;
    }
}
