package cn.edu.belriza.apiminier;

import android.view.View;

import cn.edu.belriza.apiminier.ui.handler.UIHandler;
import cn.edu.belriza.apiminier.ui.handler.ViewHandler;

/**
 * The UIHandler a new project starts from: the default handler, for the app's own views to extend.
 */
public class ExampleViewHandler implements UIHandler {
	@Override
	public String getView(View v) {
		return ViewHandler.getViewHandler().getView(v);
	}

	@Override
	public void setView(View v, String content) {
		ViewHandler.getViewHandler().setView(v, content);
	}
}
