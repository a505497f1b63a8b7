package cn.edu.belriza.apiminier.ui.handler;

import android.view.View;

/**
 * Reads a view's content for a dump and sets content on a view. A porter's UIHandler class
 * (pack conf UIHandler) implements it for the app's own views.
 */
public interface UIHandler {
	/**
	 * The view's content, or null when the view has none to dump.
	 */
	String getView(View v);

	void setView(View v, String content);
}
