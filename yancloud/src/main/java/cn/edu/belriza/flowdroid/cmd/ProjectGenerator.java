/*
 * Reads ./conf/projectgenerator.conf into a GenConf and uses its TaskType to choose one of three
 * tasks: build a project directory, pull jars from a phone, or pull dex files into a zip. Building
 * a project either unpacks a zip into a sibling directory or copies a template tree, writes a conf
 * file under ./conf and, for APK input, packs, converts and pushes a dex through DexPacker.
 * Package name and version are parsed from aapt output and name the "../<package>_<version>/"
 * directory that APK-based project, jar and dex tasks share. Shell commands run through executeSh.
 */
package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.apiminier.debug.TraceStarter;
import cn.edu.belriza.apiminier.debug.TraceStarterConf;
import cn.edu.belriza.flowdroid.dextool.FileUtil;
import cn.edu.belriza.flowdroid.dextool.ScpHelper;

import com.google.iasgson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ProjectGenerator {
	private static final String confPath = "./conf/projectgenerator.conf";
	private static final String TAG = "[ProjectGenerator]";
	/**
	 * Runtime.exec splits the string on whitespace and starts no shell, so paths with spaces
	 * become separate arguments and shell syntax is not interpreted. Stdout is read to its end
	 * before waitFor. Returns null instead of a list when exec fails or the wait is interrupted.
	 */
	public static List<String> executeSh(String shpath){
		System.out.println("[Execsh] "+shpath);
		List<String > ret=new ArrayList<>();
		try {
			Process ps=Runtime.getRuntime().exec(shpath);
			Scanner br=new Scanner(ps.getInputStream());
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
		return null;
	}
	/**
	 * packageName and version stay null unless ApkPath ends in ".apk".
	 */
	public static class GenConf{
		/**
		 * package name read from the apk
		 */
		public String packageName;
		/**
		 * path to apk
		 */
		public String apkPath;

		/**
		 * version name read from the apk
		 */
		public String version;

		/**
		 * task type: 0: generateProject, 1:dump jar,2: dump dex   
		 */
		public int taskType;

		/**
		 * GenerateCode value of the input conf
		 */
		public int genCode;

		/**
		 * class regexes of the input conf
		 */
		public String clzRegxs;
		/**
		 * TaskType and GenerateCode must be present and numeric, or Integer.valueOf throws
		 * NumberFormatException. A missing ApkPath fails at endsWith. ClzRegxs defaults to empty.
		 */
		public GenConf(String inputConf) {
			Properties inputProp=FileUtil.loadProp(inputConf);
			apkPath=inputProp.getProperty("ApkPath");
			taskType=Integer.valueOf(inputProp.getProperty("TaskType"));
			genCode=Integer.valueOf(inputProp.getProperty("GenerateCode"));
			clzRegxs=inputProp.getProperty("ClzRegxs","");
			if(apkPath.endsWith(".apk")){
				Properties prop=getPackageName(apkPath);
				packageName=prop.getProperty("name");
				version=prop.getProperty("versionName");
			}
			System.out.println("============GenConf==========");
			System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(this));
		}
		/**
		 * For example, package com.example.app with version 1.2 gives ../com.example.app_1.2/. For
		 * non-APK input both parts are null, giving ../null_null/.
		 */
		public File getBaseFile(){
			return new File("../"+packageName+"_"+version+"/");
		}
	}
	/**
	 * TaskType 0 generates, 1 dumps jars, 2 dumps dex, and other values do nothing. The exit
	 * status is 0 in every case, because the tasks print their errors instead of throwing.
	 */
	public static void main(String[] args){
		GenConf genConf=getDefaultGenConf();
		switch (genConf.taskType) {
		case 0:
			generateProject(genConf);
			break;
		case 1:
			dumpJar(genConf);
			break;
		case 2:
			dumpDex(genConf);
			break;
		default:
			break;
		}
		System.exit(0);
	}

	/**
	 * Dumped names are relative to traceDir. Only names ending in ".dex" go into
	 * <package>_<version>.zip, each under its own name, and each local dex is deleted after it is
	 * zipped. The zip is then moved into the base directory's lib folder.
	 */
	static void dumpDex(GenConf genConf){
		TraceStarterConf conf=TraceStarterConf.loadDefault();
		TraceStarter starter=new TraceStarter(conf);
		try {
			List<String> dexes=starter.dumpDex(GlobalConf.conf.phoneIp,genConf.packageName);
			File zipFile=new File(GlobalConf.conf.traceDir,String.format("%s_%s.zip",genConf.packageName,genConf.version));
			// Passing false overwrites a zip left over from an earlier run.
			ZipOutputStream zout=new ZipOutputStream(new FileOutputStream(zipFile,false));
			for(String  dex:dexes){
				System.out.println("Dex is:"+dex);
				if(dex.endsWith(".dex")){
					//make a new enty for zip
					zout.putNextEntry(new ZipEntry(dex));
					File dexFile=new File(GlobalConf.conf.traceDir,dex);
					FileInputStream fin=new FileInputStream(dexFile);
					byte[]buff=new byte[10240];
					int len;
					while((len=fin.read(buff))>0){
						zout.write(buff,0,len);
					}
					fin.close();
					zout.closeEntry();
					//delete the dumped dex file
					dexFile.delete();
				}
			}
			zout.close();
			System.out.println("GetDexZip:"+zipFile.getName());
			String sh="mv "+zipFile.getAbsolutePath()+" "+new File(genConf.getBaseFile(), "lib/").getAbsolutePath();
			executeSh(sh);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The current time in the prefix keeps names unique between runs. Only returned names that
	 * start with the package name are copied into lib, and other names stay in traceDir.
	 */
	private static void dumpJar(GenConf genConf) {
		TraceStarterConf conf=TraceStarterConf.loadDefault();
		TraceStarter starter=new TraceStarter(conf);
		String prefix=genConf.packageName+"_"+System.currentTimeMillis();
		System.out.println(TAG+" dumpJar:"+genConf.packageName);
		List<String> jars=starter.dumpJar(GlobalConf.conf.phoneIp,genConf.packageName,prefix,genConf);
		for(String jar:jars){
			if (jar.startsWith(genConf.packageName)) {
				File jarFile=new File(GlobalConf.conf.traceDir,jar);
				String sh="cp "+jarFile.getAbsolutePath()+" "+new File(genConf.getBaseFile(), "lib/").getAbsolutePath();
				executeSh(sh);	
			}
		}
	}

	/**
	 * A ".zip" suffix selects import from an archive, and any other path is treated as an APK.
	 */
	private static void generateProject(GenConf genConf){
		if (genConf.apkPath.endsWith(".zip")) {
			generateFromZip(genConf);
		}else {
			generateFromApk(genConf);
		}
	}
	
	/**
	 * Entries under "config" are routed by suffix: an ".apk" is extracted into ./input by its base
	 * name, a ".conf" is loaded into prop, and anything else is skipped. All other entries are
	 * recreated under the target directory.
	 */
	static void generateFromZip(GenConf genConf){
		System.out.println("Import Project From Zip");
		try (ZipFile zf=getZipFile(genConf)) {
			Enumeration<? extends ZipEntry> entries=zf.entries();
			File pubBase=new File("./");
			// The directory name is the zip's file name with its folders and ".zip" removed, so
			// /tmp/app_1.zip gives ../app_1.
			File targetBase=new File("../"+zf.getName().replaceAll(".*/", "").replace(".zip", ""));
			// Throwing here keeps an existing project from being overwritten.
			if(targetBase.exists()){
				throw new IllegalStateException("target dir exists:"+targetBase.getAbsolutePath());
			}
			targetBase.mkdirs();
			String apkName=null;
			Properties prop=new Properties();
			while(entries.hasMoreElements()){
				ZipEntry entry=entries.nextElement();
				System.out.println("fileName:"+entry.getName());
				InputStream in=null;
				FileOutputStream out=null;
				if(entry.getName().startsWith("config")){
					if (entry.getName().endsWith(".apk")) {
						File fout=resolveInside(new File(pubBase,"./input/"),entry.getName().replaceAll(".*/", ""));
						apkName=fout.getAbsolutePath();
						out=new FileOutputStream(fout, false);
						in=zf.getInputStream(entry);
					}else if (entry.getName().endsWith(".conf")) {
						in=zf.getInputStream(entry);
						prop.load(in);
						prop.put("ConfName", entry.getName().replaceAll(".*/", ""));
						in.close();
						// Clearing in makes the copy step below skip this entry, since the stream
						// has already been consumed.
						in=null;
					}else {
						System.out.println("Ignore Template File:"+entry.getName());
					}
				}else if(entry.isDirectory()){
					resolveInside(targetBase,entry.getName()).mkdirs();
				}else {
					File fout=resolveInside(targetBase,entry.getName());
					if(!fout.getParentFile().exists()){
						fout.getParentFile().mkdirs();
					}
					out=new FileOutputStream(fout,false);
					in=zf.getInputStream(entry);
				}
				// Both streams are set only for the APK and for regular files.
				if(in!=null && out!=null){
					FileUtil.copyTo(in, out);
					in.close();
					out.close();
				}
			}
			// ConfName comes from the last ".conf" read. If no ".conf" entry exists, the file is
			// named "null".
			File conf=new File(pubBase,"./conf/"+prop.getProperty("ConfName"));
			System.out.println("Generate Conf File At:"+conf.getAbsolutePath());
			FileOutputStream fout=new FileOutputStream(conf);
			PrintStream ps=new PrintStream(fout);
			CheckAndPrint(ps,"UIHandler=",prop.get("UIHandler"));
			CheckAndPrint(ps,"PackageName=",prop.get("PackageName"));
			CheckAndPrint(ps,"ApkPath=",apkName);
			CheckAndPrint(ps,"PorterName=",prop.get("PorterName"));
			CheckAndPrint(ps,"PorterPath=",targetBase.getAbsoluteFile()+"/bin/");
			ps.close();
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Both paths are made canonical, which resolves ".." and symlinks. The added separator stops a
	 * sibling such as "out2" from passing as inside "out", and it also rejects a name that
	 * resolves to base itself.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File f=new File(base,name);
		String basePath=base.getCanonicalPath()+File.separator;
		if(!f.getCanonicalPath().startsWith(basePath)){
			throw new IOException("Entry is outside of the target dir:"+name);
		}
		return f;
	}
	public static ZipFile getZipFile(GenConf genConf) throws IOException {
		if(genConf.apkPath.startsWith("Server139://")){
			String path=genConf.apkPath.replace("Server139:/","");
			String serverZip=ScpHelper.getFileFromRegx(path);
			// The trailing "_digits" is dropped from the local name, so "/data/app_42.zip" is
			// stored as ./input/app.zip. The file is downloaded only if that local copy does not
			// exist yet.
			File zipFile=new File("./input/", serverZip.replaceAll(".*/", "").replaceAll("_[0-9]*.zip", ".zip"));
			System.out.println("ZipFile:"+zipFile.getAbsolutePath());
			if(!zipFile.exists()){
				ScpHelper.get(ScpHelper.getDefault(serverZip, zipFile.getAbsolutePath()));
			}
			return new ZipFile(zipFile);
		}else{
			return new ZipFile(genConf.apkPath);
		}
	}
	
	/**
	 * A null value is still written, as the literal "null", with a warning on stderr.
	 */
	static void CheckAndPrint(PrintStream ps,String key,Object val){
		System.out.println(key+val);
		if(val==null){
			System.err.println("[CheckAndPrint] warnning:"+key+val);
		}
		ps.println(key+val);
	}
	/**
	 * The steps run in this order because DexPacker reads the conf written by generateConf. The
	 * jar and dex are named by the APK's md5 under ./generatedlib.
	 */
	private static void generateFromApk(GenConf genConf){
		System.out.println("Generate Project, pkgName:"+genConf.packageName);
		File base=copyTemplateProject(genConf);
		System.out.println("[ProjectGenerator] updateProject:");
		updateProject(base,genConf);
		//generate conf file
		String packConfPath=generateConf(base,genConf);
		DexPacker.PackConf packConf=DexPacker.packJar(packConfPath);
		String jarPath="./generatedlib/"+packConf.apkMd5+".jar";
		String dexPath="./generatedlib/"+packConf.apkMd5+".dex";
		DexPacker.jarToDex(jarPath, dexPath);
		DexPacker.pushDex(packConf);
	}

	/**
	 * HashMap iteration fixes no key order in the written file. The path is returned even when
	 * writing fails.
	 */
	private static String generateConf(File base, GenConf genConf) {
		String confPath="./conf/"+genConf.packageName+"_"+genConf.version+".conf";
		Map<String, String> bundle=new HashMap<String, String>();
		System.out.println(TAG+"=====Generate "+confPath);
		bundle.put("PackageName", genConf.packageName);
		bundle.put("PorterName", "cn.edu.belriza.apiminier.ExamplePorter");
		bundle.put("PorterPath", base.getAbsolutePath()+"/bin/");
		bundle.put("ApkPath", genConf.apkPath);
		bundle.put("UIHandler", "cn.edu.belriza.apiminier.ExampleViewHandler");
		try {
			PrintStream ps=new PrintStream(new FileOutputStream(confPath, false));
			for(String key:bundle.keySet()){
				ps.println(key+"="+bundle.get(key));
				System.out.println(key+"="+bundle.get(key));
			}
			ps.close();
			return confPath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return confPath;
	}

	private static File copyTemplateProject(GenConf genConf) {
		File templateProject=new File("./scripts/ProjectTemplate");
		File base=genConf.getBaseFile();
		String sh="cp -r "+templateProject.getAbsolutePath() +" " + base.getAbsolutePath();
		// The check matters because cp -r into an existing directory would nest the template
		// inside it instead of creating base.
		if (base.exists()) {
			throw new IllegalStateException("BaseFile:"+base.getAbsolutePath()+" exists!!!");
		}
		executeSh(sh);
		return base;
	}

	static void updateProject(File base,GenConf genConf){
		try {
			File project=new File(base,".project");
			String content=FileUtil.getContent(project.getAbsolutePath());
			// Every "AutoTest" in .project is replaced with <package>_<version>.
			content=content.replace("AutoTest", genConf.packageName+"_"+genConf.version);
			FileOutputStream fout=new FileOutputStream(project,false);
			PrintStream ps=new PrintStream(fout);
			ps.print(content);
			ps.close();
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static Properties getPackageName(String apkPath){
		String sh = GlobalConf.conf.sdkDir+"/aapt dump badging "+ apkPath;
		Properties prop=new Properties();
		try {
			List<String> ret=executeSh(sh);
			for(String str:ret){
				// A line such as "package: name='com.x' versionCode='3' versionName='1.0'" loses
				// its prefix, has its spaces turned into newlines and its quotes removed, and then
				// loads as name=com.x, versionCode=3 and versionName=1.0.
				if(str.matches("package: name='.*$")){
					prop.load(new ByteArrayInputStream(str.replaceAll("package: ","").replaceAll(" ", "\n").replace("'", "").getBytes()));
				}
			}
			return prop;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}
	/**
	 * The path is relative to the working directory.
	 */
	public static GenConf getDefaultGenConf() {
		return new GenConf(confPath);
	}
}
