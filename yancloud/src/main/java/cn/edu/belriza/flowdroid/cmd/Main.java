/*
 * Command-line entry point: takes the first argument, as a full tool name or its one-letter form,
 * and runs that tool's main with null arguments. It picks the Windows variant when the OS name
 * starts with Windows.
 */
package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.apiminier.debug.TraceStarter;
import cn.edu.belriza.apiminier.debug.TraceStarter4Win;

public class Main {
	public static void main(String[] args) {
		// With no arguments, and for any unmatched argument in the default branch, only the help
		// text is printed.
		if (args.length == 0) {
			printHelp();
			return;
		}

		boolean isWindows = isWindows();

		final String arg = args[0];

		// Matching is case-sensitive, so "p" or "projectgenerator" falls through to help.
		switch (arg) {
		case "P":
		case "ProjectGenerator":
			if (isWindows) {
				ProjectGenerator4Win.main(null);
			} else {
				ProjectGenerator.main(null);
			}
			break;
		case "D":
		case "DexPacker":
			if (isWindows) {
				DexPacker4Win.main(null);
			} else {
				DexPacker.main(null);
			}
			break;
		case "T":
		case "TraceStarter":
			if (isWindows) {
				TraceStarter4Win.main(null);
			} else {
				TraceStarter.main(null);
			}
			break;
		default:
			printHelp();
			break;
		}
	}

	private static boolean isWindows() {
		// The name and version are joined, for example "Linux 3.19.0-25" or "Windows 10 10.0", so
		// the Linux checks can match by version prefix.
		final String osName = System.getProperty("os.name") + " "
				+ System.getProperty("os.version");
		System.out.println("[BasicConf] OS Name:" + osName);
		if (osName.startsWith("Mac")) {
			return false;
		}

		if (osName.startsWith("Linux 3.5.0")) {
			return false;
		}

		if (osName.startsWith("Linux 2.6.32")) {
			return false;
		}
		
		if (osName.startsWith("Linux 3.19.0")) {
			return false;
		}

		// Only a name starting with Windows returns true; every other OS, including the listed
		// Linux versions, returns false.
		if (osName.startsWith("Windows")) {
			return true;
		}

		return false;
	}

	public static void printHelp() {
		StringBuilder sb = new StringBuilder();
		sb.append("java -jar yanclouddev.jar [Command]\n");
		sb.append("[Command] \n");
		sb.append("\tProjectGenerator[P]: corresponding config file is: conf/projectgenerator.conf\n");
		sb.append("\tDexPacker[D]: corresponding config file is: conf/pack.conf\n");
		sb.append("\tTraceStarter[T]: corresponding config file is: conf/tracestarter.conf");

		System.out.println(sb.toString());
	}
}
