package cn.edu.belriza.apiminier.debug;

import android.app.ActivityManager;

/**
 * Holds one call's argument, result, duration and three memory snapshots.
 */
public class PerformResult {
	public String method;
	public String arg;
	public String result;
	public long duration;
	public ActivityManager.MemoryInfo beforeMemInfo;
	public ActivityManager.MemoryInfo afterMemInfo;
	public ActivityManager.MemoryInfo afterGC;
}
