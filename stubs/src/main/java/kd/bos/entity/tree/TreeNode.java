// Stand-in for the host platform's tree node (built from JSON): id, text, data and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;

    private String parentid;

    private String text;

    private Object data;

    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /**
     * The nodes from this one down to the node with the given id, both included; empty when the
     * id is not under this node.
     */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (nodeId != null && nodeId.equals(id)) {
            path.add(this);
            return path;
        }
        if (children != null) {
            for (TreeNode child : children) {
                List<TreeNode> childPath = child.getChildPathNodes(nodeId);
                if (!childPath.isEmpty()) {
                    path.add(this);
                    path.addAll(childPath);
                    return path;
                }
            }
        }
        return path;
    }
}
