/*
 * Loads the shared settings once, when the class is initialised, from the properties file into the
 * public static conf that other code reads.
 */
package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.flowdroid.dextool.FileUtil;

import java.util.Properties;

public class GlobalConf {

	public String serverIP;
	public String serverPort;
	public String user;
	public String password;
	public String sdkDir;
	public String traceDir;
	public String phoneIp;
	public int timeout;
	public boolean enableDebug;
	public boolean pushApk;

	public static GlobalConf conf = GlobalConf
			.loadFrom("./conf/global.conf");

	//
	// Load from properties
	//
	private static GlobalConf loadFrom(String confPath) {

		GlobalConf conf = new GlobalConf();
		Properties inputProp = FileUtil.loadProp(confPath);
		// begin read.
		conf.serverIP = inputProp.getProperty("ServerIP");
		conf.serverPort = inputProp.getProperty("ServerPort");
		conf.user = inputProp.getProperty("User");
		conf.password = inputProp.getProperty("Password");
		conf.sdkDir = inputProp.getProperty("SdkDir");
		conf.traceDir = inputProp.getProperty("TraceDir");
		conf.phoneIp = inputProp.getProperty("PhoneIP");

		// Integer.valueOf throws when ServerTimeout is absent or not a number, and during static
		// init this surfaces as an ExceptionInInitializerError.
		conf.timeout = Integer.valueOf(inputProp
				.getProperty("ServerTimeout"));
		// Boolean.valueOf gives false for an absent key and for any text other than "true",
		// ignoring case.
		conf.enableDebug = Boolean.valueOf(inputProp
				.getProperty("EnableDebug"));
		conf.pushApk  = Boolean.valueOf(inputProp
				.getProperty("PushApk"));
		
		return conf;
	}
}
