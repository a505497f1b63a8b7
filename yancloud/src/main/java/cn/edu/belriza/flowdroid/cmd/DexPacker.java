/*
 * Reads ./conf/pack.conf and, for each config file it lists, runs one task chosen by TaskType.
 * Task 0 packs porter classes into a jar named after the APK's MD5, converts it to dex with a
 * shell script, verifies it and pushes it to a phone. The other tasks zip and scp the project, scp
 * the dex, APK and doc, stop the app, generate docs, or pack the shared library. PackConf loads
 * one config and is passed between the steps, and the per-app jar and dex names are keyed by its
 * apkMd5, so packJar, jarToDex, verifiedJar and pushDex must run in that order. External commands
 * go through executeSh, which streams process output on BufferLogger threads.
 */
package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.apiminier.debug.APIPorter;
import cn.edu.belriza.apiminier.debug.DocGenerator;
import cn.edu.belriza.apiminier.semantics.Tags;
import cn.edu.belriza.apiminier.semantics.tag.Tag;
import cn.edu.belriza.flowdroid.dextool.FileUtil;
import cn.edu.belriza.flowdroid.dextool.MD5Calculator;
import cn.edu.belriza.flowdroid.dextool.ScpHelper;
import cn.edu.belriza.flowdroid.dextool.ScpHelper.ScpDetail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

public class DexPacker {
	/**
	 * Main settings file read by both entry points; it supplies PackConfList, which is resolved to
	 * config files by FileUtil.getFilesFromRegx, and TaskType.
	 */
	public static final String confPath = "./conf/pack.conf";
	/**
	 * Runs the command line with Runtime.exec and blocks until the process ends. stdout and stderr
	 * are drained on two BufferLogger threads so a process that writes a lot cannot stall on a
	 * full pipe while waitFor waits. Exceptions are only printed, so callers cannot tell a failed
	 * run from a successful one.
	 */
	public static void executeSh(String shpath)
	{
		try {
			Process ps = Runtime.getRuntime().exec(shpath);
		
			BufferedReader br=new BufferedReader(new InputStreamReader(ps.getInputStream()));
		    new BufferLogger(br, System.out).start();
		    new BufferLogger(new BufferedReader(new InputStreamReader(ps.getErrorStream())), System.err).start();
			ps.waitFor();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Settings of one per-app config file: app package, porter class name and source dir, APK
	 * path, whether to push to the phone, and the UI handler. The no-arg constructor leaves every
	 * field unset.
	 */
	public static class PackConf
	{
		public String packageName;
		public String porterName;
		public String apkPath;
		public String porterPath;
		public String apkMd5;
		public boolean needPush;
		public String uiHandler;
		public PackConf()
		{
		}
		/**
		 * Missing keys default to empty strings, except ApkPath, which has no default, and
		 * NeedPush, which defaults to true. Boolean.valueOf makes any NeedPush value other than
		 * "true" (ignoring case) false. apkMd5 is computed from the APK on each construction, so
		 * every new PackConf rereads the APK file.
		 */
		public PackConf(String inputConf)
		{
			Properties inputProp = FileUtil.loadProp(inputConf);
			this.packageName =  inputProp.getProperty("PackageName", "");
			this.porterName =  inputProp.getProperty("PorterName", "");
			this.porterPath = inputProp.getProperty("PorterPath", "");
			this.apkPath = inputProp.getProperty("ApkPath");
			this.needPush = Boolean.valueOf(inputProp.getProperty("NeedPush", "true"));
			this.uiHandler = inputProp.getProperty("UIHandler", "");
			this.apkMd5 = MD5Calculator.calMD5(apkPath);
		}
	}
	/**
	 * Packs the common lib shared by all porters
	 */
	public static void packDorrelioPub()
	{
		List<String> jarPaths = new ArrayList<String>();
		File dir = new File("./bin/");
		// When ./bin/ is missing nothing is packed or converted.
		if(dir.exists())
		{
			jarPaths.add(dir.getAbsolutePath());
			JarPacker packer = new JarPacker() {
				@Override
				public boolean accept(String path) {
					boolean ret = true;
					// Keeps paths ending in class, drops any containing flowdroid or APIStarter,
					// and drops apiminier debug classes unless GlobalConf enables debug. For
					// example, .../apiminier/debug/APIPorter.class is packed only in debug mode.
					ret = path.matches("^.*class$") && !path.matches("^.*flowdroid.*$");
					if(!GlobalConf.conf.enableDebug)
						ret &= !path.matches("^.*apiminier.*debug.*$"); // should not contained by jar!
					ret &= !path.contains("APIStarter");
					return ret;
				}};

			String jarName = "./generatedlib/" + "yancloudpub" + ".jar";
			packer.generateZip(jarPaths, jarName);
			jarToDex("./generatedlib/" + "yancloudpub.jar", "./generatedlib/" + "yancloudpub.dex");
		}
	}
	
	/**
	 * Loads the config, packs classes from the porter directory into ./generatedlib/<apkMd5>.jar
	 * and returns the config for the later dex steps. An empty PorterPath adds no source directory
	 * to jarPaths.
	 */
	public static PackConf packJar(String confPath)
	{
		PackConf packConf = new PackConf(confPath);
		String jarName = "./generatedlib/"+packConf.apkMd5+".jar";
		List<String> jarPaths = new ArrayList<String>();
		
		if(packConf.porterPath != null && !packConf.porterPath.equals(""))
			jarPaths.add(new File(packConf.porterPath).getAbsolutePath());
		
		
		// Constants handed to JarPacker.inject. They include the deep-link template and the
		// extractor text, read from the TemplatePacker paths with index 0 and 1.
		final Map<String,String> injectedConstants = new HashMap<String, String>();
		injectedConstants.put("version", "v0.9.0");
		injectedConstants.put("porterName", packConf.porterName);
		injectedConstants.put("apkMd5", packConf.apkMd5);
		injectedConstants.put("apiPorter", APIPorter.class.getCanonicalName());
		injectedConstants.put("uiHandler", packConf.uiHandler);
		String templatePath = TemplatePacker.md52TemplatePath(packConf.apkMd5,0);
		String deepLink = FileUtil.getContent(templatePath);	
		String extractorPath = TemplatePacker.md52TemplatePath(packConf.apkMd5,1);
		String extractor = FileUtil.getContent(extractorPath);
		
		System.out.println("[DexPacker] apkMD5:" + packConf.apkMd5 + " calculatedFrom:" + packConf.apkPath);
		// Text that is missing or shorter than 5 characters only prints a warning; packing goes on
		// and the null or short value is still injected.
		if (deepLink == null || deepLink.length() < 5) {
			System.out.println("[DexPacker] WARNNING! Check templateFile is correct:" + templatePath);
		}
		
		if (extractor == null || extractor.length() < 5) {
			System.out.println("[DexPacker] WARNNING! Check extractorFile is correct:" + extractorPath);
		}
		injectedConstants.put("deeplinks", deepLink);
		injectedConstants.put("extractor", extractor);
		JarPacker packer = new JarPacker() {
			// The flag makes inject run on the first accept call only, so later paths do not
			// register the constants again.
			boolean inject = false;
			@Override
			public boolean accept(String path) {
				boolean ret = true;
				ret = path.matches("^.*class$") && !path.matches("^.*flowdroid.*$");
				if(!GlobalConf.conf.enableDebug)
					ret &= !path.matches("^.*apiminier.*debug.*$"); // should not contained by jar!
				ret &= !path.contains("APIStarter");
				if(!inject)
				{
					inject = true;
					inject(injectedConstants);
				}
				return ret;
			}};
			// The class count is only reported; fewer than 300 prints a warning, but the config is
			// still returned.
			int count = packer.generateZip(jarPaths, jarName);
			System.out.println("[DexPakcer] packed class count:" + count + " base+debug=642");
			if(count < 300)
				System.out.println("[DexPakcer] WARNNING! packed count < 300");
		return packConf;
	}
	
	/**
	 * Runs the task set by TaskType (default 0) for every config matched by PackConfList, then
	 * exits the JVM with status 0. An unknown TaskType throws when the first config is reached, so
	 * an empty list ends without error.
	 */
	public static void main(String[] args)
	{
		Properties prop = FileUtil.loadProp(confPath);
		List<String> confList = FileUtil.getFilesFromRegx(prop.getProperty("PackConfList"));
		int taskType = Integer.valueOf(prop.getProperty("TaskType", "0"));
		for(String conf : confList)
		{
			System.out.println("=====[DexPacker] process conf:" + conf);
			switch(taskType)
			{
			case 0:
				/**
				 * 0=[packConf] (0.create jar 1.jar2dex 2.verify Dex 3.pushdex 4.kill)
				 */
				PackConf packConf = packJar(conf);
				// Names follow packJar's <apkMd5> scheme, so this jar is the one packJar just
				// wrote.
				String dexPath = "./generatedlib/"+packConf.apkMd5+".dex";
				String jarPath = "./generatedlib/"+packConf.apkMd5+".jar ";
				jarToDex(jarPath, dexPath);
				// Push and kill happen only when the dex exists, verification passes and NeedPush
				// is true.
				if(!verifiedJar(packConf))
				{
					System.out.println("Verify Failed!");
				}
				else {
					if(packConf.needPush)
					{
						pushDex(packConf);
						autoKillViaYB(packConf);
					}
				}
			break;
			case 1:
				/**
				 * 1=[packProject] (pack apk, conf and porter project into a zip and scp it)
				 */
				String file = packProject(conf); // pack it
				scpProject(file);	//scp it
				break;
			case 2:
				/**
				 * 2=[apkScp] (2.scp dex and apk)
				 */
				scpDexAndApk(conf);
				break;
			case 3:
				/**
				 * 3=[KillScreen]  force stop the app
				 */
				autoKillViaYB(new PackConf(conf));
				break;
			case 4:
				/**
				 * 4=[Only Generate Document]
				 */
				generateDoc(new PackConf(conf));
				break;
			case 5:
				/**
				 * 5=[only packyancloudpub]
				 */
				packDorrelioPub();
				// Pushes even when packDorrelioPub produced nothing because ./bin/ was missing.
				pushDex("./generatedlib/"+ "yancloudpub.dex", "/sdcard/apiminier/"+"yancloudpub.dex");
				break;
			default:
				throw new IllegalStateException("Unsupported TaskType");
			}
		}
		System.out.println("Done!");
		System.exit(0);
	}

	/**
	 * Returns false when the dex is missing, when APIVerifier rejects it for porterName, or when
	 * verification throws.
	 */
	static boolean verifiedJar(PackConf packConf)
	{
		String dex = "./generatedlib/"+packConf.apkMd5 + ".dex";
		File dexFile = new File(dex);
		System.out.println("[DexPacker] VerifyAPI DexFile:"+dex + " exist:" + dexFile.exists());
		if(!dexFile.exists()) return false;
		try{
			if(APIVerifier.verify(dexFile, packConf.porterName))
			{
				// ok
				return true;
			}
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Quietly skips doc generation when ./generatedlib/<apkMd5>.dex does not exist; it prints the
	 * same log line as verifiedJar.
	 */
	static void generateDoc(PackConf packConf)
	{
		String dex = "./generatedlib/"+packConf.apkMd5 + ".dex";
		File dexFile = new File(dex);
		System.out.println("[DexPacker] VerifyAPI DexFile:"+dex + " exist:" + dexFile.exists());
		if(!dexFile.exists()) return ;
		DocGenerator.generate(dexFile, packConf);
	}
	
	/**
	 * Prints each declared field of clz, with its Tags annotation if present, indented by tab. It
	 * recurses with two more spaces into the element type of fields typed exactly List or Set;
	 * Object, String and primitives end the recursion. A field typed ArrayList, or List<List<X>>
	 * whose type argument is not a Class, is printed but not expanded.
	 */
	private static void outputClzTag(String tab, Class<?> clz)
	{
		if(clz == Object.class) return;
		if(clz == String.class) return;
		if(clz.isPrimitive()) return;
		for(Field f : clz.getDeclaredFields())
		{
			Tags tags = f.getAnnotation(Tags.class);
			if(tags != null)
			{
				System.out.println(tab + f.getType().getName() + " " + f.getName() + " Tag:" + convertTags(tags.value()));
			}
			else
			{
				System.out.println(tab +  f.getType().getCanonicalName() + " " + f.getName());
			}
			Class<?> cc = f.getType();
			if(cc == List.class || cc==Set.class)
			{
				Type type = f.getGenericType();
				if (type instanceof ParameterizedType) {
		            ParameterizedType pt = (ParameterizedType)type;	            	
		            type = pt.getActualTypeArguments()[0];	                               
		            if(type instanceof Class<?>)
		            {
		            	outputClzTag(tab + "  ", (Class<?>) type);
		            }
		        }
			}
		}
	}
	
	/**
	 * Each tag is followed by ", ", so a non-empty result keeps a trailing separator; null gives
	 * an empty string.
	 */
	private static String convertTags(Tag[] value) {
		if(value == null) return "";
		StringBuilder sb = new StringBuilder();
		for(Tag tag: value)
		{
			sb.append(tag.toString()).append(", ");
		}
		return sb.toString();
	}
	/**
	 * Asks the phone helper at GlobalConf's phoneIp to stop the app named by PackageName and
	 * prints its reply.
	 */
	static void autoKillViaYB(PackConf packConf)
	{
		PhoneHelper ph = new PhoneHelper(GlobalConf.conf.phoneIp);
		String ret = ph.killApp(packConf.packageName);
		System.out.println(ret);
	}
	
	/**
	 * Rewrites the Eclipse .classpath one level above porterPath. Any line mentioning android.jar
	 * becomes the DorrelioLib android.jar entry, lines mentioning yancloudpub.jar are dropped, and
	 * DorrelioPub and DorrelioLib project entries are added if absent. Paths are built by plain
	 * concatenation, so PorterPath must end with a separator, e.g. "p/src/" gives
	 * "p/src/../.classpath".
	 */
	static void fixClassPath(String conf)
	{
		PackConf packConf = new PackConf(conf);	
		String classPath = packConf.porterPath + "../.classpath";
		String confContent = FileUtil.getContent(classPath);
		StringBuilder sb = new StringBuilder();
		Scanner sc = new Scanner(confContent);
		boolean hasPub = false;
		boolean hasLib = false;
		while(sc.hasNextLine())
		{
			String nextLine = sc.nextLine();
			if(nextLine.contains("android.jar"))
			{
				nextLine = "\t<classpathentry kind=\"lib\" path=\"/DorrelioLib/lib/android.jar\"/>";
			}
			if(nextLine.contains("/DorrelioPub\"")) hasPub = true;
			if(nextLine.contains("/DorrelioLib\"")) hasLib = true;
			
			if(nextLine.contains("yancloudpub.jar"))
				continue;
			sb.append(nextLine).append("\n");
		}
		sc.close();
		String newClassPath = sb.toString();
		String pubPath = "\t<classpathentry combineaccessrules=\"false\" kind=\"src\" path=\"/DorrelioPub\"/>\n";
		String libPath = "\t<classpathentry combineaccessrules=\"false\" kind=\"src\" path=\"/DorrelioLib\"/>\n";
		if(!hasPub)
		{			
			// The entry is inserted only if some line was rewritten to the android.jar entry;
			// without one, replace finds no match and nothing is added.
			newClassPath = newClassPath.replace("lib/android.jar\"/>\n", "lib/android.jar\"/>\n"+ pubPath);
		}
		if(!hasLib)
		{
			// Both inserts go right after the android.jar line, so when both are missing the
			// DorrelioLib entry ends up above DorrelioPub.
			newClassPath = newClassPath.replace("lib/android.jar\"/>\n", "lib/android.jar\"/>\n"+ libPath);
		}
		try {
			// The unmodified content is saved to old.classpath before .classpath is overwritten.
			FileOutputStream fout = new FileOutputStream(packConf.porterPath + "../old.classpath", false);
			fout.write(confContent.getBytes());
			fout.close();
			
			fout = new FileOutputStream(classPath, false);
			fout.write(newClassPath.getBytes());
			fout.close();
			// remove jar
			File android = new File(packConf.porterPath + "../lib/android.jar");
			if(android.exists()) android.delete();
			android = new File(packConf.porterPath + "../lib/yancloudpub.jar");
			if(android.exists()) android.delete();
			android = new File(packConf.porterPath + "../lib/dorrelio.jar");
			if(android.exists()) android.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(newClassPath);
	}
	/**
	 * Copies the zip to /root/AppProjects/ on the default scp target built by ScpHelper.
	 */
	static void scpProject(String file)
	{
		ScpDetail scpDetail = ScpHelper.getDefault(file,"/root/AppProjects/");
		ScpHelper.put(scpDetail);
	}
	
	/**
	 * Execute a shell on this system and return its output lines, or null on failure
	 */
	public static List<String> executeShWithOut(String shpath)
	{
		System.out.println("[Execsh] " + shpath);
		List<String> ret = new ArrayList<String>();
		try {
			Process ps = Runtime.getRuntime().exec(shpath);
			// catch output
			Scanner br=new Scanner(ps.getInputStream());
			new BufferLogger(new BufferedReader(new InputStreamReader(ps.getErrorStream())), System.err).start();
		          
		    // stdout is read on this thread until the stream ends, before waitFor; stderr goes to
		    // a BufferLogger, so neither pipe can fill and block the child.
		    while (br.hasNextLine()) {
		            ret.add(br.nextLine());// catch result
		    }
			ps.waitFor();
			br.close();
			
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds "dir2dex2.sh <jar> <absolute dex> > pack.log" and runs it through executeSh. The jar
	 * path is passed as given, while the dex path is made absolute.
	 */
	static void jarToDex(String jarPath,String dexPath)
	{
		String shpath = "./scripts/dir2dex2.sh ";
		File dexFile = new File(dexPath);
		
		shpath += jarPath +" "+dexFile.getAbsolutePath();
		shpath += " > pack.log";
		executeSh(shpath);
		System.out.println("\n[DexPacker] generated:" + dexPath);
	}
	
	
	/**
	 * Sends ./generatedlib/<apkMd5>.dex to /sdcard/apiminier/ under the same name on the phone at
	 * phoneIp.
	 */
	static void pushDex(PackConf packConf)
	{
		PhoneHelper ph = new PhoneHelper(GlobalConf.conf.phoneIp);
		final String dexPath = "./generatedlib/"+packConf.apkMd5+".dex";
		String ret = ph.sendFile(dexPath, "/sdcard/apiminier/"+packConf.apkMd5+".dex");
		System.out.println(ret);
	}
	
	private static void pushDex(String src,String dst)
	{
		PhoneHelper ph = new PhoneHelper(GlobalConf.conf.phoneIp);
		String ret = ph.sendFile(src, dst);
		System.out.println(ret);
	}
	
	/**
	 * Zips the parent directory of PorterPath into ./generatedlib/<name>_<versionName>_<epoch
	 * seconds>.zip, with name and version read from the APK, and returns that path for scpProject.
	 * The packer accepts every path and leaves bytes unchanged.
	 */
	static String packProject(String conf)
	{
		PackConf packConf = new PackConf(conf);	
		
				
		String toPackDir = new File(packConf.porterPath).getParentFile().getAbsolutePath();
		Properties prop = ProjectGenerator.getPackageName(packConf.apkPath);
		String zipFileName = prop.getProperty("name") + "_" + prop.getProperty("versionName") + "_" + System.currentTimeMillis()/1000 + ".zip"; // contain version 			
		JarPacker packer = new JarPacker() {
			@Override
			public boolean accept(String path) {
				return true;
			}
			@Override
			public byte[] transform(String clzName, byte[] arr) {
				return arr;
			}};
			List<String> paths = new ArrayList<String>();
			// config/ is created inside the directory being zipped, so the template, extractor,
			// config and APK copies end up in the archive.
			File config = new File(toPackDir, "config");
			config.mkdirs();
			
			String templatePath = TemplatePacker.md52TemplatePath(packConf.apkMd5,0);
			if (templatePath != null) {
				File from = new File(templatePath);
				FileUtil.copyTo(from.getAbsolutePath(),config.getAbsolutePath() + "/" +"./template/"+ from.getName());
			}else
			{
				System.out.println("[Warnning] Missing Template File");
			}
			templatePath = TemplatePacker.md52TemplatePath(packConf.apkMd5,1);
			if (templatePath != null) {
				File from = new File(templatePath);
				FileUtil.copyTo(from.getAbsolutePath(),config.getAbsolutePath() + "/" +"./extractor/"+ from.getName());
			}else
			{
				System.out.println("[Warnning] Missing Extractor File");
			}
			// The config and APK copies are renamed <name>_<versionName> after the APK's manifest
			// name, not after PackageName.
			FileUtil.copyTo(conf,config.getAbsolutePath() + "/" + prop.getProperty("name") + "_" +  prop.getProperty("versionName") + ".conf");
			FileUtil.copyTo(packConf.apkPath, config.getAbsolutePath() + "/" + prop.getProperty("name") + "_" + prop.getProperty("versionName") + ".apk");
			paths.add(toPackDir);			
			packer.generateZip(paths , "./generatedlib/"+zipFileName);
			return "./generatedlib/"+zipFileName;
	}
	/**
	 * Copies the APK (only when GlobalConf.pushApk is set), then the dex, then the doc to the scp
	 * target that ScpHelper.toApkAndDex picks for the app's name and version.
	 */
	static void scpDexAndApk(String conf)
	{
		PackConf packConf = new PackConf(conf);
		Properties prop = ProjectGenerator.getPackageName(packConf.apkPath);
		String pkgName = prop.getProperty("name");		
		String version = prop.getProperty("versionName");
		if(GlobalConf.conf.pushApk)
		{
			// push local apk
			ScpDetail detail = ScpHelper.toApkAndDex(packConf.apkPath,pkgName,version);
			ScpHelper.put(detail);	
		}
		
		// push local dex
		String dexPath = "./generatedlib/"+packConf.apkMd5+".dex";
		ScpDetail detail = ScpHelper.toApkAndDex(dexPath,pkgName,version);
		ScpHelper.put(detail);

		//push local doc
		String docPath = "./generatedlib/"+packConf.packageName+"_"+ version + ".md";
		// A missing doc only prints a message, and its copy is still attempted. The doc name uses
		// PackageName, while the scp target uses the APK's manifest name.
		if(!new File(docPath).exists())
		{
			System.err.print("Missing documentaion:"+docPath);
		}
		ScpDetail docDetail = ScpHelper.toApkAndDex(docPath,pkgName,version); 							
		ScpHelper.put(docDetail);
	}
}
