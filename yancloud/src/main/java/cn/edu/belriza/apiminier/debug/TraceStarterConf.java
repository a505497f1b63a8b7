/*
 * Holds the starter's settings: which task to run, whether to pull results automatically, the
 * trace config path and the target package. loadFrom fills them from a properties file, and
 * loadDefault reads ./conf/tracestarter.conf.
 */
package cn.edu.belriza.apiminier.debug;

import cn.edu.belriza.flowdroid.dextool.FileUtil;

import java.util.Properties;

public class TraceStarterConf {
	private static String starterConf = "./conf/tracestarter.conf";

	public TraceTaskType taskType = TraceTaskType.GetPortAndProcess;
	public boolean autoPull = true;
	public String confPath = "./conf/trace.conf";
	public String pkgName = "";

	public static TraceStarterConf loadDefault() {
		return loadFrom(starterConf);
	}

	public static TraceStarterConf loadFrom(String path) {
		TraceStarterConf conf = new TraceStarterConf();
		Properties inputProp = FileUtil.loadProp(path);
		conf.taskType = TraceTaskType.fromString(inputProp.getProperty(
				"TaskType", "-1"));
		// Boolean.valueOf yields false for a missing key, which overrides the field's default of
		// true.
		conf.autoPull = Boolean.valueOf(inputProp.getProperty("AutoPull"));
		// Missing keys give null here, which replaces the field defaults.
		conf.confPath = inputProp.getProperty("ConfPath");
		conf.pkgName = inputProp.getProperty("PackageName");
		return conf;
	}
}
