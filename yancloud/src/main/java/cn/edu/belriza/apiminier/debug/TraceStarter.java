/*
 * Runs trace tasks against a phone at the configured IP, picking the task from the starter
 * settings' task type. Most tasks ask a PhoneHelper to act on the phone, then autoPull copies
 * matching files from /sdcard/dumpDex/ into the local trace directory and deletes them on the
 * phone. Pulled hprof files are converted with the SDK's hprof-conv, and performance-test traces
 * are zipped. Most tasks write their report into a byte buffer through a PrintStream and return it
 * as text, and also echo progress to standard output. Trace settings come from the line-based file
 * that getConf reads.
 */
package cn.edu.belriza.apiminier.debug;

import cn.edu.belriza.flowdroid.cmd.GlobalConf;
import cn.edu.belriza.flowdroid.cmd.PhoneHelper;
import cn.edu.belriza.flowdroid.cmd.ProjectGenerator;
import cn.edu.belriza.flowdroid.dextool.ScpHelper;

import com.google.iasgson.Gson;
import com.google.iasgson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TraceStarter {

	/**
	 * Starter settings: execute reads taskType and pkgName, and the private autoTrace reads the
	 * autoPull flag.
	 */
	protected TraceStarterConf conf;

	public TraceStarter(TraceStarterConf tsc) {
		this.conf = tsc;
	}

	public static void main(String[] args) {
		TraceStarter starter = new TraceStarter(TraceStarterConf.loadDefault());
		starter.execute();
		// Exits with status 0 whatever execute returned.
		System.exit(0);
	}

	/**
	 * Execute command defined in config file
	 */
	protected String execute() {
		// DumpJar has no case here, so it falls through to the default message.
		switch (conf.taskType) {
		case GetPortAndProcess:
			return getPortAndProcess(GlobalConf.conf.phoneIp);
		case AutoTrace:
			return autoTrace(GlobalConf.conf.phoneIp, conf.pkgName);
		case DumpHprof:
			return dumpHprof(GlobalConf.conf.phoneIp, conf.pkgName);
		case PerformanceTest:
			return performanceTest(GlobalConf.conf.phoneIp, conf.pkgName);
		case UploadAllPTResult:
			return uploadAllPTResult();
		default:
			return "No such command";
		}

	}

	private String uploadAllPTResult() {
		File dir = new File(GlobalConf.conf.traceDir);
		for (File f : dir.listFiles()) {
			// Only names with the ptResult_ prefix are uploaded to ./PTResult/, which is the
			// prefix performanceTest gives its zips.
			if (f.getName().startsWith("ptResult_")) {
				ScpHelper.put(ScpHelper.getDefault(f.getAbsolutePath(),
						"./PTResult/"));
			}
		}
		return "success";
	}

	private String performanceTest(String ip, String pkgName) {

		PhoneHelper ph = new PhoneHelper(ip);
		// The four configurations built below are sent to the phone as a single JSON string.
		String confs = getDefaultConfList();
		String status = ph.forward(pkgName, "performanceTest", confs);
		System.out.println(status);
		// Traces are pulled and zipped only when the reply starts with "success"; packFiles
		// deletes each local trace once it is in the zip.
		if (status.startsWith("success")) {
			List<String> files = autoPull(".trace");
			System.out.println("TraceSize:" + files.size());
			// Gives a name such as ptResult_<package>_<epoch millis>.zip in the trace directory.
			File zip = new File(GlobalConf.conf.traceDir, "ptResult_"
					+ conf.pkgName + "_" + System.currentTimeMillis() + ".zip");
			packFiles(zip, files);
			System.out.println("TestResult: " + zip.getAbsolutePath());
		}
		return "PerformanceTest Done";
	}

	/**
	 * Builds four ControlFlow configs that differ only in granularity, from most to least detail.
	 * As masks they are 47 (every level but Heap: 1+2+4+8+32), 7 (Arg, Method, Field), 3 (Arg,
	 * Method) and 2 (Method). Each passes 10000, 1000 and 120 in the positions getConf uses for
	 * expandLimit, count and heap size.
	 */
	private String getDefaultConfList() {
		TraceConfList list = new TraceConfList();
		list.confs = new ArrayList<TraceConf>();

		EnumSet<TraceGranularity> granularities = EnumSet
				.allOf(TraceGranularity.class);
		granularities.remove(TraceGranularity.Heap);
		// The same empty class list is shared by all four configs.
		ArrayList<String> monitoredClz = new ArrayList<>();

		TraceConf tc = new TraceConf(TraceType.ControlFlow, granularities,
				10000, 1000, 120, monitoredClz);
		list.confs.add(tc);

		granularities = EnumSet.allOf(TraceGranularity.class);
		granularities.remove(TraceGranularity.Heap);
		granularities.remove(TraceGranularity.Exception);
		granularities.remove(TraceGranularity.Thread);
		tc = new TraceConf(TraceType.ControlFlow, granularities, 10000, 1000,
				120, monitoredClz);
		list.confs.add(tc);

		granularities = EnumSet.allOf(TraceGranularity.class);
		granularities.remove(TraceGranularity.Heap);
		granularities.remove(TraceGranularity.Field);
		granularities.remove(TraceGranularity.Exception);
		granularities.remove(TraceGranularity.Thread);
		tc = new TraceConf(TraceType.ControlFlow, granularities, 10000, 1000,
				120, monitoredClz);
		list.confs.add(tc);

		granularities = EnumSet.allOf(TraceGranularity.class);
		granularities.remove(TraceGranularity.Heap);
		granularities.remove(TraceGranularity.Field);
		granularities.remove(TraceGranularity.Exception);
		granularities.remove(TraceGranularity.Thread);
		granularities.remove(TraceGranularity.Arg);
		tc = new TraceConf(TraceType.ControlFlow, granularities, 10000, 1000,
				120, monitoredClz);
		list.confs.add(tc);

		return new Gson().toJson(list);
	}

	public String autoTrace(String ip, String pkgName) {
		TraceConf conf = getConf();
		// getConf returns null whenever reading or parsing the config file throws.
		if (conf != null) {
			return autoTrace(new PhoneHelper(ip), pkgName, conf);
		}
		return "TraceConf is null!";
	}

	public String dumpHprof(String ip, String pkgName) {
		// The phone's reply to dumpHeap only goes to standard output; the returned text holds just
		// the conversion log.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bo);
		PhoneHelper ph = new PhoneHelper(ip);

		System.out.println("dumpHprof start!");
		String ret = ph.dumpHeap(pkgName);
		System.out.println(ret);
		List<String> f = autoPull("hprof");
		ps.println(convertHprof(f));

		return bo.toString();
	}

	public List<String> dumpJar(String ip, String packageName, String prefix,
			ProjectGenerator.GenConf conf) {
		PhoneHelper ph = new PhoneHelper(ip);
		System.out.println("dumpJar start!");
		String ret = ph.setDumpJarConf(packageName, conf);
		System.out.println("SetDumpConf:" + ret);
		// Returns an empty list when the reply to setting the dump config lacks "success", so no
		// dump is requested.
		if (!ret.contains("success"))
			return new ArrayList<>();
		ret = ph.dumpJar(packageName, prefix);
		System.out.println(ret);
		List<String> f = autoPull("jar");
		return f;
	}

	/**
	 * For each name ending in "hprof", runs "<sdkDir>hprof-conv <input> <output>" and writes the
	 * output beside the input, with ".hprof" replaced by "_coverted.hprof" (a.hprof becomes
	 * a_coverted.hprof). Paths are joined without quotes, and exec(String) splits the command at
	 * whitespace, so paths must not contain spaces.
	 */
	public String convertHprof(List<String> f) {
		System.out.println("[ConvertHprof]" + f.size());
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bo);
		for (String fileName : f) {
			// sdkDir is concatenated directly, so it must end with a path separator.
			String sh = GlobalConf.conf.sdkDir + "hprof-conv";
			if (!fileName.endsWith("hprof"))
				continue;
			File file = new File(GlobalConf.conf.traceDir, fileName);
			sh += " " + file.getAbsolutePath();
			File output = new File(GlobalConf.conf.traceDir, fileName.replace(
					".hprof", "_coverted.hprof"));
			sh += " " + output.getAbsolutePath();
			executeSh(sh);
			System.out.println("AutoConvert: " + fileName + " -->"
					+ output.getName());
			ps.println("AutoConvert: " + fileName + " -->" + output.getName());
		}
		return bo.toString();
	}

	public static String getPortAndProcess(String ip) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bo);
		PhoneHelper ph = new PhoneHelper(ip);
		String processName = ph.listPackages();
		// Starts a new line after each comma so every listed entry is printed on its own line.
		ps.println(processName.replace(",", ",\n"));
		System.out.println(processName.replace(",", ",\n"));
		return bo.toString();
	}

	public static int getPortByPkgName(String ip, String pkgName) {
		// Always throws, whatever the arguments.
		throw new IllegalStateException("Unavailable now");
	}

	/**
	 * Read the trace config from the file at conf.confPath
	 */
	public TraceConf getConf() {
		// The first line holds the type code (-2, -1 or 0). For ControlFlow the next four lines
		// are the granularity mask, expandLimit, count and heap size, followed by class lines. For
		// Coverage the class lines follow directly. For MethodStat nothing more is read, so the
		// granularities and classes stay null. For example, a mask line of 7 selects Arg, Method
		// and Field.
		try (Scanner sc = new Scanner(new FileInputStream(conf.confPath))) {
			String type = sc.nextLine();
			TraceType actualType = TraceType.parse(Integer.valueOf(type));
			Set<TraceGranularity> graus = null;
			int count = 0;
			int expandLimit = 0;
			// This default of 1000 survives for every type except ControlFlow.
			int heap_size = 1000;
			List<String> clzList = null;
			if (actualType == TraceType.ControlFlow) {
				graus = getGrauSet(Integer.valueOf(sc.nextLine()));
				expandLimit = Integer.valueOf(sc.nextLine());
				count = Integer.valueOf(sc.nextLine());
				heap_size = Integer.valueOf(sc.nextLine());
				clzList = loadClzList(sc);
			} else if (actualType == TraceType.Coverage) {
				clzList = loadClzList(sc);
			}
			return new TraceConf(actualType, graus, expandLimit, count,
					heap_size, clzList);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the remaining lines as class patterns. Blank lines, "#" comments and lines starting
	 * with a digit are skipped. Whitespace is removed, dots become slashes, and an "L" is prefixed
	 * unless the line ends with ";". For example, "com.a.B" becomes "Lcom/a/B", "!com.a" becomes
	 * "VLcom/a", "+com.a" becomes "+Lcom/a", and "Lcom/a/B;" is kept as is.
	 */
	protected static List<String> loadClzList(Scanner sc) {
		List<String> ret = new ArrayList<>();
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			if (line.isEmpty())
				continue;
			if (line.startsWith("#"))
				continue;
			// The digit test runs before whitespace is stripped, so it only looks at the raw first
			// character; blank lines were already skipped, so index 0 exists.
			if (line.charAt(0) >= '0' && line.charAt(0) <= '9')
				continue;

			line = line.replaceAll("[\\s]", "").replaceAll("\\.", "/");
			if (!line.endsWith(";")) {
				line = "L" + line;
			}
			if (line.startsWith("L!"))
				line = line.replaceAll("L!", "VL");
			if (line.startsWith("L+"))
				line = line.replaceAll("L\\+", "+L");
			ret.add(line);
		}

		return ret;
	}

	/**
	 * Adds each level whose code bit is set in the mask. For example, 5 yields Arg and Field; 0
	 * yields an empty set, and bits matching no code (such as 64) are ignored.
	 */
	protected static Set<TraceGranularity> getGrauSet(int i) {
		EnumSet<TraceGranularity> ret = EnumSet.noneOf(TraceGranularity.class);
		for (TraceGranularity gra : EnumSet.allOf(TraceGranularity.class)) {
			if ((i & gra.getCode()) != 0) {
				ret.add(gra);
			}
		}
		return ret;
	}

	private String autoTrace(PhoneHelper ph, String pkgName, TraceConf conf) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bo);
		String toPrint = new GsonBuilder().setPrettyPrinting().create()
				.toJson(conf);
		System.out.println(toPrint);
		String ret = ph.autoTrace(pkgName, conf);
		System.out.println(ret);

		// The TraceConf parameter shadows the field, so this.conf is needed to reach the starter
		// settings. Files are pulled only when the phone's reply mentions "stop".
		if (ret.contains("stop") && this.conf.autoPull) {
			// Only the lists of pulled names go into the returned text; the conversion log is
			// discarded.
			ps.println(autoPull("trace"));
			List<String> f = autoPull("hprof");
			ps.println(f);
			convertHprof(f);
		}

		return bo.toString();
	}

	/**
	 * Always uses the globally configured phone IP, not the ip a caller received. Any listed name
	 * ending with endWith is matched, so "trace" also matches ".trace" files. The returned names
	 * are bare, and convertHprof and packFiles resolve them against the trace directory.
	 */
	public List<String> autoPull(String endWith) {
		PhoneHelper ph = new PhoneHelper(GlobalConf.conf.phoneIp);
		String phoneDir = "/sdcard/dumpDex/";
		String listSh = ph.lsDir(phoneDir);
		String[] ff = listSh.split("\n");
		List<String> files = new ArrayList<>();
		for (String str : ff) {
			if (str.endsWith(endWith)) {
				System.out.println("AutoPull:" + str);
				ph.getFile("/sdcard/dumpDex/" + str, GlobalConf.conf.traceDir);
				files.add(str);
				ph.rmFile(phoneDir + str);
			}
		}
		return files;
	}

	@SuppressWarnings("unused")
	private List<String> autoPullViaADB(String endWith) {
		String adbpath = GlobalConf.conf.sdkDir + "adb";
		String listSh = adbpath + " shell ls /sdcard/dumpDex/";
		List<String> files = executeSh(listSh);
		for (String str : files) {
			if (str.endsWith(endWith)) {
				System.out.println("AutoPull:" + str);
				listSh = adbpath + " pull /sdcard/dumpDex/" + str + " "
						+ GlobalConf.conf.traceDir + str;
				List<String> logs = executeSh(listSh);
				for (String log : logs)
					System.out.println(log);
			}
		}
		listSh = adbpath + " shell rm /sdcard/dumpDex/*." + endWith;
		executeSh(listSh);
		return files;
	}

	public static List<String> executeSh(String shpath) {
		System.out.println("[Execsh] " + shpath);
		List<String> ret = new ArrayList<String>();
		try {
			Process ps = Runtime.getRuntime().exec(shpath);
			// Output is drained before waitFor so that a process writing a lot is not blocked on a
			// full pipe; stderr is not read.
			Scanner br = new Scanner(ps.getInputStream());
			while (br.hasNextLine()) {
				ret.add(br.nextLine());
			}
			ps.waitFor();
			br.close();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached only after IOException or InterruptedException, so callers get null instead of a
		// list.
		return null;
	}

	public List<String> dumpDex(String ip, String packageName) {
		PhoneHelper ph = new PhoneHelper(ip);
		System.out.println("dumpDex start!");
		String ret = ph.dumpDex(packageName);
		System.out.println(ret);
		// Pulls every listed file ending with "dex" from the phone's dump directory.
		return autoPull("dex");
	}

	/**
	 * Each name becomes a zip entry copied from the trace directory in 10240-byte chunks, and the
	 * local file is deleted once its entry is closed. The zip is overwritten, not appended to. On
	 * any exception the stack trace is printed and the remaining files are left unpacked.
	 */
	public void packFiles(File zip, List<String> files) {
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(
					zip, false))) {
			for (String file : files) {
				zout.putNextEntry(new ZipEntry(file));
				File packed = new File(GlobalConf.conf.traceDir, file);
				try (FileInputStream fin = new FileInputStream(packed)) {
					byte[] buff = new byte[10240];
					int len;
					while ((len = fin.read(buff)) > 0) {
						zout.write(buff, 0, len);
					}
				}
				zout.closeEntry();
				packed.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
