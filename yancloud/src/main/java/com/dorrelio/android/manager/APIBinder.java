/*
 * Exposes this app's API to other processes over a binder: each remote callMethod is logged and
 * forwarded to DorreLio.get with the package name held by ContextService.
 */
package com.dorrelio.android.manager;

import android.os.RemoteException;
import android.util.Log;

import cn.edu.belriza.apiminier.ContextService;
import cn.edu.belriza.apiminier.DorreLio;

import java.util.ArrayList;
import java.util.List;

public class APIBinder extends IAPIBinder.Stub {
    private static String TAG = "APIBinder";

    @Override
    public List<String> getMethodNames() throws RemoteException {
        // Method names are not listed here; the single returned element is a message pointing
        // callers to callMethod instead.
        String message = "Unsupported! use callMethod(\"getMethodDescriptions\",\"AppPorter\") instead!";
        List<String> names = new ArrayList<String>();
        names.add(message);
        return names;
    }

    @Override
    public String callMethod(String methodName, String paramJSON) throws RemoteException {
        Log.d(TAG, "callMethod() called");
        return DorreLio.get(ContextService.pkgName, methodName, paramJSON);
    }
}
