/*
 * Windows variant of the starter that calls hprof-conv.exe and adb.exe from the SDK directory and
 * wraps paths in double quotes. Instead of PhoneHelper, it pulls files by running adb commands
 * through executeSh.
 */
package cn.edu.belriza.apiminier.debug;

import cn.edu.belriza.flowdroid.cmd.GlobalConf;

import java.io.File;
import java.util.List;

public class TraceStarter4Win extends TraceStarter {

	public TraceStarter4Win(TraceStarterConf tsc) {
		super(tsc);
	}

	public static void main(String[] args) {
		TraceStarter4Win starter = new TraceStarter4Win(
				TraceStarterConf.loadDefault());
		// Unlike the base main, this does not call System.exit.
		starter.execute();
	}

	@Override
	public String convertHprof(List<String> f) {
		StringBuilder sb = new StringBuilder();
		for (String fileName : f) {
			// sdkDir is concatenated directly, so it must end with a path separator.
			String sh = GlobalConf.conf.sdkDir + "hprof-conv.exe ";
			if (!fileName.endsWith("hprof"))
				continue;
			File file = new File(GlobalConf.conf.traceDir, fileName);
			sh += "\"" + file.getAbsolutePath() + "\"";
			File output = new File(GlobalConf.conf.traceDir, fileName.replace(
					".hprof", "_coverted.hprof"));
			sh += " \"" + output.getAbsolutePath() + "\"";
			executeSh(sh);
			System.out.println("AutoConvert: " + fileName + " -->"
					+ output.getName());
			sb.append("AutoConvert: " + fileName + " -->" + output.getName())
					.append("\n");
		}
		return sb.toString();
	}

	@Override
	public List<String> autoPull(String endWith) {
		String adbpath = GlobalConf.conf.sdkDir + "adb.exe";
		String listSh = adbpath + " shell ls /sdcard/dumpDex/";
		List<String> files = executeSh(listSh);
		for (String str : files) {
			if (str.endsWith(endWith)) {
				System.out.println("AutoPull4Win:" + str);
				listSh = adbpath + " pull \"/sdcard/dumpDex/" + str + "\" "
						+ "\"" + GlobalConf.conf.traceDir + str + "\"";
				List<String> logs = executeSh(listSh);
				for (String log : logs)
					System.out.println(log);
			}
		}
		listSh = adbpath + " shell rm /sdcard/dumpDex/*." + endWith;
		executeSh(listSh);
		return files;
	}
}
