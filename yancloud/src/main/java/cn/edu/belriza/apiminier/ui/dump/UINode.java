package cn.edu.belriza.apiminier.ui.dump;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a dumped view hierarchy: the content its view gave, and the nodes below it.
 */
public class UINode {
	public String content;
	public List<UINode> children = new ArrayList<UINode>();

	public UINode(String content) {
		this.content = content;
	}

	/**
	 * Adds a child holding content and returns it; with no content nothing is added and this node
	 * is returned, so the view's children hang under this node.
	 */
	public UINode addChild(String content) {
		if (content == null)
			return this;
		UINode child = new UINode(content);
		children.add(child);
		return child;
	}
}
