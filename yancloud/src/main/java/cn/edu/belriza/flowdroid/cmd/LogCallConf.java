package cn.edu.belriza.flowdroid.cmd;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Calls that count as logging for the feature collectors.
 */
public class LogCallConf {
	/**
	 * Owners, as type descriptors, of the system's own loggers: android.util.Log, the PrintStream
	 * of System.out and System.err, and java.util.logging.
	 */
	public static final Set<String> SystemLogger = new HashSet<String>(Arrays.asList("Landroid/util/Log;",
			"Ljava/io/PrintStream;", "Ljava/util/logging/Logger;"));
}
