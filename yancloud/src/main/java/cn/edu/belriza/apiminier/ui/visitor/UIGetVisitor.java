/*
 * Builds a UINode tree from a view walk: each view's description from the ViewHandler is added
 * under the current parent. When addChild yields a new node, the returned visitor targets that
 * node, so deeper views nest beneath it.
 */
package cn.edu.belriza.apiminier.ui.visitor;

import android.view.View;

import cn.edu.belriza.apiminier.ui.dump.UINode;
import cn.edu.belriza.apiminier.ui.handler.UIHandler;
import cn.edu.belriza.apiminier.ui.handler.ViewHandler;

public class UIGetVisitor implements UIVisitor {
	private static final UIHandler handler = ViewHandler.getViewHandler();
	UINode parent;

	public UIGetVisitor(UINode node) {
		parent = node;
	}

	@Override
	public UIVisitor visit(View v) {
		String node = handler.getView(v);
		UINode childNode = parent.addChild(node);
		// addChild can hand back the parent itself; in that case the same visitor is reused and no
		// new level is added.
		if(childNode != parent)
			return new UIGetVisitor(childNode);
		else
			return this;
	}
}
