// Stand-in for the host platform's tree control.
package kd.bos.form.control;

public class TreeView extends Control {

    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }
}
