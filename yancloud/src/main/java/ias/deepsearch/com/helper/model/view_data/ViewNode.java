/*
 * Holds one captured view as a tree node: identity, text and children carry JSON keys, while
 * geometry, depth and hash values are plain fields set through setters. The parent link and the
 * live View are transient, so neither Java serialization nor Gson's default settings follow them,
 * and the tree is serialized downward through children only. getXpath builds a path from the
 * parent chain unless one was stored, and compareTo orders nodes by screen position.
 */
package ias.deepsearch.com.helper.model.view_data;

import android.view.View;

import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One view of a ViewTree. Nodes order by their place on the screen: top to bottom, then left to
 * right.
 */
public class ViewNode implements Comparable<ViewNode>, Serializable {
    @SerializedName("id")
    @Expose
    String id;

    @SerializedName("xpath")
    @Expose
    String xpath;

    @SerializedName("text")
    @Expose
    String text;

    @SerializedName("view_tag")
    @Expose
    String viewTag;

    @SerializedName("view_text")
    @Expose
    String viewText;

    @SerializedName("resource_id")
    @Expose
    String resource_id;

    int x;
    int y;
    int width;
    int height;
    int depth;
    int total_view;
    int nodeHash;
    int nodeRelateHash;
    int viewNodeIDRelative;
    public boolean isList;

    /**
     * Starts as an empty list so a leaf's getChildren is not null, unless setChildren is given
     * null.
     */
    @SerializedName("children")
    @Expose
    List<ViewNode> children = new ArrayList<>();

    transient ViewNode parent;
    transient View view;

    /**
     * The path from the root: each step is the view's class and its index among its parent's
     * children, e.g. "/android.widget.FrameLayout[0]/android.widget.TextView[1]".
     */
    public String getXpath() {
        // A stored xpath, from JSON or setXpath, wins and stops the walk up. Otherwise the path is
        // rebuilt on every call, and a child under a parent with a stored xpath uses that stored
        // path as its prefix.
        if (xpath != null)
            return xpath;
        // indexOf uses equals, which ViewNode does not override, so the node is found by identity.
        // A node missing from its parent's list gets index -1.
        int index = parent == null ? 0 : parent.getChildren().indexOf(this);
        return (parent == null ? "" : parent.getXpath()) + "/" + viewTag + "[" + index + "]";
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    /** The node's own description with its place and size, for nodeHash. */
    public String calString() {
        // Example: viewTag "TextView", resource_id "title", x 10, y 20, size 100x40 and viewText
        // "Hi" give "TextView|title|10,20|100x40|Hi". A null field appears as "null".
        return calStringWithoutPosition() + "|" + x + "," + y + "|" + width + "x" + height + "|" + viewText;
    }

    /** The node's own description without place, size or text, for nodeRelateHash. */
    public String calStringWithoutPosition() {
        return viewTag + "|" + resource_id;
    }

    @Override
    public int compareTo(ViewNode other) {
        // y decides first and x only breaks ties, so (x=500, y=10) sorts before (x=0, y=20).
        // Integer.compare cannot overflow the way subtraction can. Two nodes at the same point
        // compare as 0.
        if (y != other.y)
            return Integer.compare(y, other.y);
        return Integer.compare(x, other.x);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getViewTag() {
        return viewTag;
    }

    public void setViewTag(String viewTag) {
        this.viewTag = viewTag;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<ViewNode> getChildren() {
        // Returns the live list, not a copy: adding to it changes the tree and the indexes
        // getXpath reads.
        return children;
    }

    public void setChildren(List<ViewNode> children) {
        this.children = children;
    }

    public void setViewNodeIDRelative(int viewNodeIDRelative) {
        this.viewNodeIDRelative = viewNodeIDRelative;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setResource_id(String resource_id) {
        this.resource_id = resource_id;
    }

    public void setViewText(String viewText) {
        this.viewText = viewText;
    }

    public int getTotal_view() {
        return total_view;
    }

    public void setTotal_view(int total_view) {
        this.total_view = total_view;
    }

    /**
     * getXpath only includes ancestors once this is set. Nothing keeps the parent link and the
     * parent's children list in step; callers set both.
     */
    public void setParent(ViewNode parent) {
        this.parent = parent;
    }

    public int getNodeHash() {
        return nodeHash;
    }

    public void setNodeHash(int nodeHash) {
        this.nodeHash = nodeHash;
    }

    public int getNodeRelateHash() {
        return nodeRelateHash;
    }

    public void setNodeRelateHash(int nodeRelateHash) {
        this.nodeRelateHash = nodeRelateHash;
    }
}
