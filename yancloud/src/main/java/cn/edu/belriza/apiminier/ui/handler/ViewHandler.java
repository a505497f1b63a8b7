package cn.edu.belriza.apiminier.ui.handler;

import android.view.View;
import android.widget.TextView;

/**
 * The default handler: the text of a TextView.
 */
public class ViewHandler implements UIHandler {
	private static final ViewHandler instance = new ViewHandler();

	public static UIHandler getViewHandler() {
		return instance;
	}

	@Override
	public String getView(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		return null;
	}

	@Override
	public void setView(View v, String content) {
		if (v instanceof TextView)
			((TextView) v).setText(content);
	}
}
