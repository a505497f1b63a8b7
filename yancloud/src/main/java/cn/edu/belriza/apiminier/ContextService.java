package cn.edu.belriza.apiminier;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.dorrelio.android.manager.DorreLioServer;

/**
 * Started by the host in the app's process: it names the app and registers the app's APIBinder
 * with the hub through DorreLioServer.
 */
public class ContextService extends Service {
	private static final String TAG = "ContextService";
	public static final String HUB_PKG = "com.dorrelio.android.manager";
	public static final String HUB_ACTION = "com.dorrelio.android.manager.ConnectService";
	public static ContextService instance;
	public static String pkgName;
	public static String versionName;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		pkgName = getPackageName();
		try {
			versionName = getPackageManager().getPackageInfo(pkgName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no package info for " + pkgName);
		}
		DorreLioServer.startServer(HUB_PKG, HUB_ACTION);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
