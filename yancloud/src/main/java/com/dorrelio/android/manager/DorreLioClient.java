/*
 * Binds to the ConnectService action inside a given package and keeps the resulting connector in
 * conn once the callback fires. Through that connector it lists packages, or asks for another
 * package's binder and calls one of its methods. Any exception, including one from a null conn, is
 * returned as an error rather than thrown. Callers should let conn be set first, for example with
 * waitForReady.
 */
package com.dorrelio.android.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.iasgson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DorreLioClient {
	/**
	 * Volatile because the connection callback writes it on a different thread from the one
	 * polling it in waitForReady.
	 */
	public volatile IAppConnector conn = null;
	public static ExecutorService executor = Executors.newFixedThreadPool(5);
	ServiceConnection serverConnector;

	public DorreLioClient(Context context, final String pkgName) {
		this.serverConnector = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				conn = IAppConnector.Stub.asInterface(binder);
				Log.d("DorreLioClient", "connect!");		
			}
			public void onServiceDisconnected(ComponentName name) {}
		};

		// Connect to target service
		Intent mIntent = new Intent();
		mIntent.setAction("com.dorrelio.android.manager.ConnectService");
		mIntent.setPackage(pkgName);
		context.bindService(mIntent, serverConnector, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Polls every 100 ms and gives up after 52 sleeps, about 5.2 seconds, returning even if conn
	 * is still null; an interrupt is printed and the loop carries on.
	 */
	public void waitForReady() {
		int count = 0;
		while(this.conn == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (count > 50) break;
			count++;
		}
	}

	public String get(String pkgName, String method, String arg){
		try {
			IAPIBinder server = IAPIBinder.Stub.asInterface(request(pkgName));
			return server.callMethod(method, arg);
		} catch (Exception e) {
			// Failures come back as JSON with errorCode 1 and the printed stack trace as
			// errorMessage, quoted and escaped by Gson.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(buffer));
			return "{\"errorCode\":1, \"errorMessage\":" + new Gson().toJson(buffer.toString()) + "}";
		}
	}

	public List<PackageVersionPair> listPackages() {
		try {
			return conn.listPackages();
		} catch (Exception e) { // RemoteException, or a null conn before the service connects
			e.printStackTrace();
			return null;
		}
	}

	private IBinder request(String pkgName) throws RemoteException {
		return conn.request(pkgName, "");
	}
}
