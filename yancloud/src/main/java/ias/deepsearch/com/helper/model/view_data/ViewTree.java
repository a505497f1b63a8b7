/*
 * Builds a serializable snapshot of an Android view hierarchy as a tree of ViewNode objects. The
 * constructor reads the screen width, then calls construct recursively from the root view.
 * construct drops gone views and views lying horizontally off screen, and gives each node two
 * hashes, one with position and one without. It also marks nodes as lists, either by class or by
 * repeated child hashes. Two breadth-first passes follow: one assigns ids and bounds text to every
 * node, the other numbers nodes without descending into lists.
 */
package ias.deepsearch.com.helper.model.view_data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;

import ias.com.iasdaemon.util.ViewUtil;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ViewTree implements Serializable {

    @SerializedName("package_name")
    @Expose
    String package_name;

    @SerializedName("root")
    @Expose
    public ViewNode root;

    public ViewNode getRoot() {
        return root;
    }

    public void setRoot(ViewNode root) {
        this.root = root;
    }

    /**
     * After the constructor, holds the number of nodes the second pass reached, which includes
     * list nodes but not their descendants.
     */
    @SerializedName("relativeCount")
    @Expose
    int relativeCount;

    /**
     * 被视为列表的控件类型
     */
    public static Class<? extends View>[] filtsBys = new Class[]{
            AbsListView.class,
            GridView.class
    };

    /**
     * Transient, so neither Java serialization nor Gson's defaults keep it; after deserialization
     * it is null.
     */
    transient Context context;

    /**
     * Right edge used by construct to drop views that start beyond the screen.
     */
    int screen_width;

    public ViewTree() {

    }

    /**
     * 生成一个视图树，从View根节点开始
     *
     * @param context   上下文，用于获取屏幕宽度和资源名称
     * @param root_view 根View
     * @param pk_name   包名
     */
    public ViewTree(Context context, View root_view, String pk_name) {
        // Must run before construct, which compares view positions against screen_width.
        WindowManager wm =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screen_width = wm.getDefaultDisplay().getWidth();

        relativeCount = 0;
        package_name = pk_name;
        // Set before construct because construct passes context and package_name to
        // ViewUtil.getFieldName for resource names.
        this.context = context;
        // root stays null if root_view is null or construct drops it, and both passes below then
        // do nothing.
        if (root_view != null)
            this.root = construct(root_view, 0);

        // First pass assigns ids in level order: the root gets id0, its children id1, id2 and so
        // on, then the grandchildren.
        int beginID = 0;
        ArrayDeque<ViewNode> queue = new ArrayDeque<>();
        ArrayDeque<ViewNode> queue1 = new ArrayDeque<>();
        if (root != null)
            queue.add(root);
        ViewNode node;
        while (!queue.isEmpty()) {
            node = queue.remove();
            node.setId("id" + beginID);
            node.setXpath(node.getXpath());
            // For example, a Button at x=10, y=20 with width 100 and height 50 gets the text
            // "android.widget.Button [10 ,20][110 ,70]".
            node.setText(node.getViewTag() + " [" + node.getX() + " ," +
                    node.getY() + "][" + (node.getX() + node.getWidth()) + " ," + (node.getY() + node.getHeight()) + "]");
            beginID++;
            queue.addAll(node.getChildren());
        }
        if (this.root != null)
            queue1.add(this.root);
        while (!queue1.isEmpty()) {
            node = queue1.remove();
            // A list node still gets a number, but the check below stops the pass from visiting
            // its children.
            node.setViewNodeIDRelative(relativeCount++);

            if (!node.isList)
                queue1.addAll(node.getChildren());
        }
    }

    /**
     * 从视图view建立一个视图树节点
     *
     * @param root_view 根View
     * @param depth     深度
     * @return 根本View构造的视图树节点
     */
    ViewNode construct(View root_view, int depth) {
        if (root_view == null)
            return null;
        // A gone view is dropped together with its whole subtree, while invisible views are kept.
        if (root_view.getVisibility() == View.GONE) // Drop invisible view
            return null;
        int[] location = new int[2];
        root_view.getLocationOnScreen(location);
        // Only horizontal position is checked. With screen_width 1080, a view at x=-300 with width
        // 200 ends at -100 and is dropped, while a view at x=1080 is kept because the test is
        // strictly greater.
        if (location[0] + root_view.getWidth() < 0 || location[0] > screen_width) // Drop unshow view
            return null;

        ViewNode now = new ViewNode();
        now.setView(root_view);
        now.setDepth(depth);
        now.setX(location[0]);
        now.setY(location[1]);
        now.setWidth(root_view.getWidth());
        now.setHeight(root_view.getHeight());
        now.setChildren(new LinkedList<ViewNode>());
        now.setViewTag(root_view.getClass().getName());
        now.isList = false;

        if (root_view.getId() != View.NO_ID) {
            now.setResource_id(ViewUtil.getFieldName(context, package_name, root_view.getId()));
        }
        if (root_view instanceof TextView)
            now.setViewText(((TextView) root_view).getText().toString());
        else
            now.setViewText("");
        // Starts at 1 for this node, and each kept child adds its own total, giving the size of
        // the subtree.
        now.setTotal_view(1);
        if (root_view instanceof WebView)
            now.setViewText("It is a WebView");

        if (root_view instanceof ViewGroup) {
            int child_Num = ((ViewGroup) root_view).getChildCount();
            List<ViewNode> child_list = new ArrayList<>();
            // Both strings are taken before any children are attached, and the child hashes are
            // appended to them below.
            String hash_string = now.calString();
            String relate_hash_string = now.calStringWithoutPosition();
            for (int i = 0; i < child_Num; i++) {
                View child = ((ViewGroup) root_view).getChildAt(i);
                ViewNode child_node = construct(child, depth + 1);
                if (child_node != null) {
                    child_node.setParent(now);
                    child_list.add(child_node);
                    now.setTotal_view(now.getTotal_view() + child_node.getTotal_view());
                }
            }
            // Sorting uses ViewNode's ordering, so the combined hashes follow that order rather
            // than the layout's child order.
            Collections.sort(child_list);
            child_Num = child_list.size();
            boolean isList = isList(root_view);
            if (!isList) { // Check if root element is a list
                if (child_Num > 1) { // Other way to check if root element is a list
                    ArrayList<Integer> cnt = new ArrayList<>();
                    cnt.add(child_list.get(0).getNodeRelateHash());
                    // Counts children whose relate hash repeats an earlier one. With four children
                    // A, A, A, B the count is 2 and 4*2/3 is 2, so the node is a list; with two
                    // children A, B the count is 0 against 1, so it is not.
                    int ccnt = 0;
                    for (int i = 1; i < child_Num; i++) {
                        int id = child_list.get(i).getNodeRelateHash();
                        if (cnt.contains(id)) {
                            ccnt += 1;
                        } else {
                            cnt.add(id);
                        }
                    }
                    if (ccnt >= child_list.size() * 2 / 3)
                        isList = true;
                }
            }
            now.isList = isList;
            for (int i = 0; i < child_Num; i++) {
                ViewNode child_node = child_list.get(i);
                hash_string += child_node.getNodeHash(); // Calculate hash with child elements
                // A list's relate hash leaves out its children, so it does not change when the
                // items change.
                if (!isList) {
                    relate_hash_string += child_node.getNodeRelateHash();
                }
            }

            now.setChildren(child_list);
            now.setNodeHash(hash_string.hashCode());
            now.setNodeRelateHash(relate_hash_string.hashCode());
            return now;
        } else {
            // A leaf's hashes come from its own fields only.
            now.setNodeHash(now.calString().hashCode());
            now.setNodeRelateHash(now.calStringWithoutPosition().hashCode());
            return now;
        }
    }


    /**
     * Returns true when the view's class is assignable to any class in filtsBys; otherwise
     * ViewUtil.fromRecyclerView decides.
     */
    public static boolean isList(View root) {
        boolean beFiltered = false;
        Class<? extends View> viewClass = root.getClass();
        for (int i = 0; i < filtsBys.length; i++) {
            beFiltered |= filtsBys[i].isAssignableFrom(viewClass);
            if (beFiltered)
                return true;
        }
        return (ViewUtil.fromRecyclerView(viewClass));
    }
}
