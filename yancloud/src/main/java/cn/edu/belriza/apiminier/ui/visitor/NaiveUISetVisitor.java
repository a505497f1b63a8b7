/*
 * Finds the view whose object address, as given by APIPorter.getObjAddress, equals id and writes
 * content into it through the shared ViewHandler. Every other view is left alone, and this same
 * visitor is returned in both cases, so the walk continues unchanged.
 */
package cn.edu.belriza.apiminier.ui.visitor;

import android.util.Log;
import android.view.View;

import cn.edu.belriza.apiminier.debug.APIPorter;
import cn.edu.belriza.apiminier.ui.handler.UIHandler;
import cn.edu.belriza.apiminier.ui.handler.ViewHandler;

public class NaiveUISetVisitor implements UIVisitor{
	private static final UIHandler handler = ViewHandler.getViewHandler();
	private static final String TAG = "NaiveWalkCallback";
	String id;
	String content;

	public NaiveUISetVisitor(String id, String content) {
		this.id = id;
		this.content = content;
	}

	@Override
	public UIVisitor visit(View v) {
		if(!accept(v))
			return this;
		handler.setView(v, content);
		return this;
	}
	
	private boolean accept(View v)
	{
		// true if this view is the target
		boolean ret = APIPorter.getObjAddress(v).equals(id);
		// Only matches are logged, so the log gets one line per hit rather than one per visited
		// view.
		if (ret)
			Log.d(TAG, "accept:"+APIPorter.getObjAddress(v)+"-->"+id+" ret:"+ret);
		return ret;
	}
}
