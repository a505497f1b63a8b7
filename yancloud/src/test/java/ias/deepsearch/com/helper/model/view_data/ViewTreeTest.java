/*
 * Robolectric tests that build small real Android view hierarchies, lay them out at a fixed size,
 * and check how ViewTree turns them into ViewNode trees. They check node ids, resource names,
 * bounds text, list detection and that GONE views are dropped. Further tests check the order in
 * which ViewNode sorts and how FunctionLink.fromFDL turns JSON-string fields of a FunctionDeepLink
 * into typed lists.
 */
package ias.deepsearch.com.helper.model.view_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.iasgson.Gson;

import ias.com.iasdaemon.model.base.FunctionDeepLink;
import ias.com.iasdaemon.model.base.FunctionLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeTest {
	/**
	 * Each TextView fills the parent's width and is 40 pixels high, so stacked children lay out as
	 * 40-pixel bands.
	 */
	static TextView text(Context context, LinearLayout parent, int id, String text) {
		TextView v = new TextView(context);
		v.setId(id);
		v.setText(text);
		parent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40));
		return v;
	}

	static LinearLayout column(Context context) {
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}

	@Test
	public void viewTreeNumbersViewsInLevelOrderFindsTheListAndLeavesOutGoneViews() {
		Application app = RuntimeEnvironment.getApplication();
		LinearLayout root = column(app);
		text(app, root, android.R.id.title, "Title");
		LinearLayout list = column(app);
		list.setId(android.R.id.list);
		root.addView(list);
		for (String item : new String[] { "one", "two", "three" })
			text(app, list, android.R.id.text1, item);
		text(app, root, android.R.id.summary, "gone").setVisibility(View.GONE);
		// Measuring and laying out gives every view real bounds, which ViewTree writes into a
		// node's text: the title lands at [0 ,0][320 ,40].
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);

		ViewTree tree = new ViewTree(app, root, app.getPackageName());
		ViewNode top = tree.getRoot();
		// The GONE summary view is left out, so the root has two children instead of three.
		assertEquals(2, top.children.size());
		ViewNode title = top.children.get(0), items = top.children.get(1);
		// Ids run root first, then its children, then the list's items.
		assertEquals(Arrays.asList("id0", "id1", "id2"), Arrays.asList(top.id, title.id, items.id));
		assertEquals(Arrays.asList("title", "list"), Arrays.asList(title.resource_id, items.resource_id));
		assertEquals("android.widget.TextView [0 ,0][320 ,40]", title.text);
		assertTrue(items.isList && !top.isList);
		List<String> itemIds = new ArrayList<String>();
		for (ViewNode n : items.children)
			itemIds.add(n.id + ":" + n.viewText + ":" + n.resource_id + ":" + n.viewNodeIDRelative);
		assertEquals(Arrays.asList("id3:one:text1:0", "id4:two:text1:0", "id5:three:text1:0"), itemIds);
		// Six views: the root, the title, the list and its three items, with the GONE view not
		// counted.
		assertEquals(6, top.getTotal_view());
		// The list, the root's second child, has relative id 2, while each item reports 0.
		assertEquals(2, items.viewNodeIDRelative);
	}

	/**
	 * The nested class shares its simple name with the library's RecyclerView, and isList is
	 * expected to accept FeedView, which only extends it.
	 */
	public static class RecyclerView extends LinearLayout {
		public RecyclerView(Context context) {
			super(context);
		}
	}

	public static class FeedView extends RecyclerView {
		public FeedView(Context context) {
			super(context);
		}
	}

	@Test
	public void aListIsAListClassARecyclerViewOrRepeatingChildren() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(ViewTree.isList(new ListView(app)) && ViewTree.isList(new FeedView(app)));
		LinearLayout two = column(app);
		text(app, two, android.R.id.text1, "a");
		text(app, two, android.R.id.text2, "b");
		// Two children with different ids do not repeat, so the column is not a list.
		assertTrue(!ViewTree.isList(two));
		ViewTree tree = new ViewTree(app, two, app.getPackageName());
		assertTrue(!tree.getRoot().isList);
		// two of four children repeat an earlier one: 2 >= 4*2/3
		text(app, two, android.R.id.text2, "c");
		text(app, two, android.R.id.text2, "d");
		tree = new ViewTree(app, two, app.getPackageName());
		assertTrue(tree.getRoot().isList);
	}

	@Test
	public void viewNodesOrderTopToBottomThenLeftToRight() {
		List<ViewNode> nodes = new ArrayList<ViewNode>();
		// Each pair is {y, x}; sorting puts y=0 first, then orders the two y=10 nodes by x, 1
		// before 5.
		for (int[] yx : new int[][] { { 10, 5 }, { 10, 1 }, { 0, 9 } }) {
			ViewNode n = new ViewNode();
			n.setY(yx[0]);
			n.setX(yx[1]);
			nodes.add(n);
		}
		Collections.sort(nodes);
		assertEquals(Arrays.asList(0, 9, 10, 1, 10, 5), Arrays.asList(nodes.get(0).y, nodes.get(0).x, nodes.get(1).y, nodes.get(1).x,
				nodes.get(2).y, nodes.get(2).x));
	}

	@Test
	public void functionLinkFillsItsListsFromTheJsonStrings() {
		// The deep_link, action and pageActions values are JSON arrays stored as strings inside
		// the JSON, hence the double escaping; fromFDL parses them into lists.
		FunctionDeepLink fdl = new Gson().fromJson("{\"did\":3,\"type\":\"view\",\"target_activity\":\"a.B\","
				+ "\"deep_link\":\"[{\\\"action\\\":\\\"android.intent.action.VIEW\\\",\\\"uri\\\":\\\"app://x?id=${id}\\\"}]\","
				+ "\"action\":\"[{\\\"type\\\":\\\"click\\\",\\\"xpath\\\":\\\"/a[0]\\\"}]\","
				+ "\"pageActions\":\"[{\\\"activity\\\":\\\"a.B\\\",\\\"actions\\\":[{\\\"type\\\":\\\"input\\\",\\\"text\\\":\\\"hi\\\"}]}]\"}",
				FunctionDeepLink.class);
		FunctionLink link = new FunctionLink();
		link.fromFDL(fdl);
		// The launch activity is null because the JSON gives none.
		assertEquals(Arrays.asList(3, "view", "a.B", null), Arrays.asList(link.getDid(), link.getType(), link.getTargetActivity(),
				link.getLaunchActivity()));
		assertEquals("app://x?id=${id}", link.getDeepLink().get(0).uri);
		assertEquals("/a[0]", link.getAction().get(0).xpath);
		assertEquals("hi", link.getPageActions().get(0).actions.get(0).text);
	}
}
