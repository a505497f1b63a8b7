/*
 * Exercises the on-device side under Robolectric: ConnectService as the hub, ContextService
 * registering the app, DorreLioClient querying through the hub, and the UI visitors over a small
 * view tree. remote wraps a Binder so that every call goes through transact and Parcel
 * marshalling. The first test routes the hub action to the wrapped hub, starts ContextService,
 * joins DorreLioServer, then idles the main looper so the client connects. The second test drives
 * the AIDL proxies directly, and the third walks views with walk.
 */
package com.dorrelio.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.edu.belriza.apiminier.ContextService;
import cn.edu.belriza.apiminier.debug.APIPorter;
import cn.edu.belriza.apiminier.ui.dump.UINode;
import cn.edu.belriza.apiminier.ui.visitor.NaiveUISetVisitor;
import cn.edu.belriza.apiminier.ui.visitor.UIGetVisitor;
import cn.edu.belriza.apiminier.ui.visitor.UIVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The runtime in an app process, with Robolectric as the host: the host starts the hub and the
 * app's ContextService, and routes the hub's action to the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidRuntimeTest {

	/** A binder in another process: calls reach the stub only as parcels, through transact. */
	static IBinder remote(final Binder stub) {
		// This Binder carries no local interface, so asInterface on it builds a proxy rather than
		// returning the stub.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void theAppRegistersWithTheHubAndAClientCallsItsPorter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		IBinder hub = Robolectric.buildService(ConnectService.class).create().get().onBind(new Intent(ContextService.HUB_ACTION));
		// Binding to HUB_ACTION in HUB_PKG now yields the hub wrapped by remote.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ContextService.HUB_ACTION).setPackage(ContextService.HUB_PKG),
				new ComponentName(ContextService.HUB_PKG, ConnectService.class.getName()), remote((Binder) hub));
		Robolectric.buildService(ContextService.class).create();
		// join waits for the DorreLioServer thread to end before the client is built.
		DorreLioServer.instance.join();
		DorreLioClient client = new DorreLioClient(app, ContextService.HUB_PKG);
		assertNull(client.listPackages()); // not connected until the main looper runs
		// idle runs the queued main-looper work, which includes the connection callback.
		shadowOf(Looper.getMainLooper()).idle();

		List<PackageVersionPair> packages = client.listPackages();
		assertEquals(1, packages.size());
		assertEquals(app.getPackageName(), packages.get(0).pkgName);
		assertEquals(ContextService.versionName, packages.get(0).versionName);
		// The sum of [1,2,3] is 6, answered as a string.
		assertEquals("6", client.get(app.getPackageName(), "sum", "[1,2,3]"));
		String error = client.get(app.getPackageName(), "nope", "x");
		JSONObject json = new JSONObject(error);
		assertEquals(error, 1, json.getInt("errorCode"));
		assertTrue(error, json.getString("errorMessage").contains("No such API:nope"));
		error = client.get("com.unknown", "sum", "[1]");
		// For an unregistered package, the error message starts with the exception name.
		assertTrue(error, new JSONObject(error).getString("errorMessage").startsWith("java.lang.NullPointerException"));
	}

	@Test
	public void hubAndApiBinderAnswerThroughProxies() throws Exception {
		IAppConnector hub = IAppConnector.Stub.asInterface(remote((Binder) new ConnectService().onBind(null)));
		IAPIBinder api = IAPIBinder.Stub.asInterface(remote(new APIBinder()));
		assertTrue(!(hub instanceof Binder) && !(api instanceof Binder));
		hub.register("com.a", "1.0", api.asBinder());
		// Registering the same package again keeps a single entry with the later version.
		hub.register("com.a", "1.1", api.asBinder());
		assertEquals(1, hub.listPackages().size());
		assertEquals("1.1", hub.listPackages().get(0).versionName);
		// request answers null for a package that was never registered.
		assertNull(hub.request("com.b", ""));
		IAPIBinder back = IAPIBinder.Stub.asInterface(hub.request("com.a", ""));
		assertEquals("Unsupported! use callMethod(\"getMethodDescriptions\",\"AppPorter\") instead!", back.getMethodNames().get(0));
		// 4 + 6 = 10, computed by APIBinder through the proxy.
		assertEquals("10", back.callMethod("sum", "[4,6]"));
	}

	/**
	 * Depth-first: the visitor returned for a view is the one used for that view's children.
	 */
	static void walk(View v, UIVisitor visitor) {
		UIVisitor next = visitor.visit(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				walk(((ViewGroup) v).getChildAt(i), next);
	}

	@Test
	public void uiVisitorsDumpTextsAndSetOneView() {
		Application app = RuntimeEnvironment.getApplication();
		LinearLayout root = new LinearLayout(app);
		LinearLayout inner = new LinearLayout(app);
		TextView a = new TextView(app), b = new TextView(app), c = new TextView(app);
		a.setText("a");
		b.setText("b");
		c.setText("c");
		root.addView(a);
		root.addView(new ImageView(app));
		root.addView(inner);
		inner.addView(b);
		inner.addView(c);
		UINode dump = new UINode("root");
		walk(root, new UIGetVisitor(dump));
		List<String> texts = new ArrayList<String>();
		for (UINode n : dump.children)
			texts.add(n.content + n.children.size());
		// Only the TextViews appear, flattened in order a, b, c, each with no children; the
		// ImageView and the inner layout add no node.
		assertEquals(Arrays.asList("a0", "b0", "c0"), texts);

		// Targets b by its object address; only b's text changes.
		walk(root, new NaiveUISetVisitor(APIPorter.getObjAddress(b), "set"));
		assertEquals(Arrays.asList("a", "set", "c"), Arrays.asList(a.getText().toString(), b.getText().toString(), c.getText().toString()));
	}
}
