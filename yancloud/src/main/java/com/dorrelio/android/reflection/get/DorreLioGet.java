package com.dorrelio.android.reflection.get;

import cn.edu.belriza.flowdroid.cmd.PhoneHelper;

/**
 * Client that calls a porter's API on the phone at ip:port, with the forward request of
 * PhoneHelper's protocol. A failed call answers "error:<reason>".
 */
public class DorreLioGet {
	private final PhoneHelper phone;

	public DorreLioGet(String ip, int port) {
		this.phone = new PhoneHelper(ip, port);
	}

	public String get(String pkgName, String method, String arg) {
		return phone.forward(pkgName, method, arg);
	}
}
