package com.dorrelio.android.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hub: apps register their API binder here (DorreLioServer), and clients (DorreLioClient) ask
 * it for the binder of a package.
 */
public class ConnectService extends Service {
	private static final String TAG = "ConnectService";
	private final Map<String, PackageVersionPair> versions = new LinkedHashMap<String, PackageVersionPair>();
	private final Map<String, IBinder> binders = new LinkedHashMap<String, IBinder>();

	private final IAppConnector.Stub hub = new IAppConnector.Stub() {
		@Override
		public void register(String pkgName, String versionName, IBinder binder) {
			Log.d(TAG, "register " + pkgName + " " + versionName);
			synchronized (binders) {
				versions.put(pkgName, new PackageVersionPair(pkgName, versionName));
				binders.put(pkgName, binder);
			}
		}

		/** The binder the package registered last, whatever version is asked; null if none did. */
		@Override
		public IBinder request(String pkgName, String versionName) {
			synchronized (binders) {
				return binders.get(pkgName);
			}
		}

		@Override
		public List<PackageVersionPair> listPackages() {
			synchronized (binders) {
				return new ArrayList<PackageVersionPair>(versions.values());
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return hub;
	}
}
