// Stand-in for the host platform's tree control.
package kd.bos.form.control;

public class TreeView extends Control {

    private final TreeState treeState = new TreeState();

    public TreeView() {
    }

    public TreeView(String key) {
        super(key);
    }

    public TreeState getTreeState() {
        return treeState;
    }
}
