/*
 * Runs on its own thread to bind to two services and register this app's APIBinder with each. One
 * service is picked by the action and package given to startServer; the other by a fixed action
 * and package. Each connection callback turns the binder into an IAppConnector, keeps it in its
 * own field and calls register with the package and version held by ContextService. run only
 * issues the bind requests and returns, so registration happens later, when each connection
 * arrives.
 */
package com.dorrelio.android.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.edu.belriza.apiminier.ContextService;

public class DorreLioServer extends Thread{

    protected static final String TAG = "DorreLioServer";
    /**
     * Holds the server from the latest startServer call; another call replaces it and starts
     * another thread.
     */
    public static DorreLioServer instance;
    /**
     * Package of the hub service to bind; registration itself uses ContextService's package name,
     * not this one.
     */
    private final String pkgName;
    /**
     * Used as the intent action when binding the hub service.
     */
    private final String serviceName;
    private IAppConnector iAppConnectorHub;
    private IAppConnector iAppConnectorYuanbang;
    /**
     * One binder is shared by both registrations, so calls arriving from either service reach the
     * same object.
     */
    private APIBinder apiBinder;
    private final static String DEVACTION = "com.dorrelio.android.manager.ConnectService";
    private static final String DEVPKG = "ias.deepsearch.com.helper";

    private DorreLioServer(String pkgName, String serviceName) {
        this.pkgName = pkgName;
        this.serviceName = serviceName;
        this.apiBinder = new APIBinder();
    }

    public static void startServer(String pkgName, String serviceName) {
        instance = new DorreLioServer(pkgName, serviceName);
        instance.start();
    }

	@Override
	public void run() {
        ServiceConnection serverConnectorHub = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                iAppConnectorHub = IAppConnector.Stub.asInterface(service);
                try {
                    // A failing register is only logged; it is not retried, and the connector
                    // field stays set.
                    iAppConnectorHub.register(ContextService.pkgName, ContextService.versionName, apiBinder);
                } catch (Exception e) {
                    Log.e(TAG, "Fail to call iAppConnectorHub.register("+ContextService.pkgName+", "+ContextService.versionName+", "+apiBinder+")");
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected");
            }
        };

		ServiceConnection serverConnectorYuanbang = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				Log.d(TAG, "onServiceConnected");
				iAppConnectorYuanbang = IAppConnector.Stub.asInterface(service);
				try {
					iAppConnectorYuanbang.register(ContextService.pkgName, ContextService.versionName, apiBinder);
				} catch (Exception e) {
					Log.e(TAG, "Fail to call iAppConnectorYuanbang.register("+ContextService.pkgName+", "+ContextService.versionName+", "+apiBinder+")");
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "onServiceDisconnected");
			}
		};
		
        //Bind to the hub service and register the API binder there
        Intent mIntent = new Intent();
        mIntent.setAction(this.serviceName);
        mIntent.setPackage(this.pkgName);
        // Requires ContextService.instance to be set when this thread runs. bindService only
        // starts the connection, and the hub registration happens in its callback.
        ContextService.instance.bindService(mIntent, serverConnectorHub, Context.BIND_AUTO_CREATE);

        Log.d(TAG, "Try to register to DevService");
        //Bind to the helper service and register the API binder there as well
		mIntent = new Intent();
		mIntent.setAction(DEVACTION);
		mIntent.setPackage(DEVPKG);
		// Same registration as above, against the fixed helper package, so the binder is offered
		// to both services independently.
		ContextService.instance.bindService(mIntent, serverConnectorYuanbang, Context.BIND_AUTO_CREATE);

	}

}
