/*
 * Sets up analysis projects on Windows: main reads ./conf/projectgenerator.conf into
 * ProjectGenerator.GenConf and runs the one task its TaskType selects. Project generation either
 * copies the template with xcopy, renames it in .project, writes a conf and hands that conf to
 * DexPacker and DexPacker4Win, or imports a zip, extracting project entries under ../<zip name>
 * and rebuilding a conf from its config entries. Paths written into conf files have their
 * backslashes doubled so that Properties.load reads them back unchanged. External commands all go
 * through executeSh, which collects only stdout.
 */
package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.apiminier.debug.TraceStarter;
import cn.edu.belriza.apiminier.debug.TraceStarterConf;
import cn.edu.belriza.flowdroid.dextool.FileUtil;

import java.io.File;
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

/**
 * Windows variant; it shares GenConf, dumpDex, getZipFile, updateProject and CheckAndPrint with
 * ProjectGenerator.
 */
public class ProjectGenerator4Win {
	/**
	 * Relative to the working directory, so the program must start from the directory holding
	 * conf, input and scripts.
	 */
	private static final String confPath = "./conf/projectgenerator.conf";
	private static final String TAG = "[ProjectGenerator]";
	/**
	 * Same behaviour as ProjectGenerator.executeSh: no shell, stdout only, and null on failure.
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
	 * Like ProjectGenerator.main, this always exits with status 0, even after a failed task, and
	 * an unknown TaskType does nothing.
	 */
	public static void main(String[] args){
		ProjectGenerator.GenConf genConf=new ProjectGenerator.GenConf(confPath);
		switch (genConf.taskType) {
		case 0:
			generateProject(genConf);
			break;
		case 1:
			dumpJar(genConf);
			break;
		case 2:
			ProjectGenerator.dumpDex(genConf);
			break;
		default:
			break;
		}
		System.exit(0);
	}
	private static void generateProject(ProjectGenerator. GenConf genConf){
		if (genConf.apkPath.endsWith(".apk")) {
			generateFromApk(genConf);
		}else {
			generateFromZip(genConf);
		}
	}
	
	static void generateFromZip(ProjectGenerator.GenConf genConf){
		System.out.println("Import Project From Zip");
		try (ZipFile zf=ProjectGenerator.getZipFile(genConf)) {
			Enumeration<? extends ZipEntry> entries=zf.entries();
			File pubBase=new File("./");
			// Only backslashes count as separators here. For example, "C:\in\app.zip" gives
			// "../app".
			File targetBase=new File("../"+zf.getName().replaceAll(".*\\\\", "").replace(".zip", ""));
			// Refusing an existing directory keeps an earlier import from being overwritten; the
			// exception is caught below and only printed.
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
				// Entries starting with "config" are not extracted into the project; the apk goes
				// to ./input and each .conf is merged into prop, later keys overriding earlier
				// ones.
				if(entry.getName().startsWith("config")){
					if (entry.getName().endsWith(".apk")) {
						// Zip entry names use '/' on every platform, so '/' is still the separator
						// here.
						File fout=resolveInside(new File(pubBase,"./input/"),entry.getName().replaceAll(".*/", ""));
						apkName=fout.getAbsolutePath();
						out=new FileOutputStream(fout, false);
						in=zf.getInputStream(entry);
					}else if (entry.getName().endsWith(".conf")) {
						//read prop
						in=zf.getInputStream(entry);
						prop.load(in);
						// The last .conf entry read names the generated conf; with none, the file
						// is written as ./conf/null.
						prop.put("ConfName", entry.getName().replaceAll(".*/", ""));
						in.close();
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
				// Only the apk and project entries open both streams, because the .conf branch has
				// already closed its stream.
				if(in!=null && out!=null){
					FileUtil.copyTo(in, out);
					in.close();
					out.close();
				}
			}
			// Written after the loop, since ConfName and apkName are known only once every entry
			// is read.
			File conf=new File(pubBase,"./conf/"+prop.getProperty("ConfName"));
			System.out.println("Generate Conf File At:"+conf.getAbsolutePath());
			FileOutputStream fout=new FileOutputStream(conf);
			PrintStream ps=new PrintStream(fout);
			ProjectGenerator.CheckAndPrint(ps,"UIHandler=",prop.get("UIHandler"));
			ProjectGenerator.CheckAndPrint(ps,"PackageName=",prop.get("PackageName"));
			// Backslashes are doubled because Properties.load treats them as escapes. For example,
			// C:\in\a.apk is written as C:\\in\\a.apk. apkName must have been set by a config .apk
			// entry.
			ProjectGenerator.CheckAndPrint(ps,"ApkPath=",apkName.replace("\\", "\\\\"));
			ProjectGenerator.CheckAndPrint(ps,"PorterName=",prop.get("PorterName"));
			// For example, C:\w\app is written as C:\\w\\app\\bin\\ and read back as
			// C:\w\app\bin\.
			ProjectGenerator.CheckAndPrint(ps,"PorterPath=",targetBase.getAbsolutePath().replace("\\", "\\\\")+"\\\\bin\\\\");
			ps.close();
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve ".." before the check, and the trailing separator rejects the base
	 * itself and any sibling sharing its prefix: base C:\x\out does not admit C:\x\out2\a.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File f=new File(base,name);
		String basePath=base.getCanonicalPath()+File.separator;
		if(!f.getCanonicalPath().startsWith(basePath)){
			throw new IOException("Entry is outside of the target dir:"+name);
		}
		return f;
	}
	
	private static void dumpJar(ProjectGenerator.GenConf genConf) {
		TraceStarterConf conf=TraceStarterConf.loadDefault();
		TraceStarter starter=new TraceStarter(conf);
		// The timestamp prefix keeps names from separate dumps apart; the dumped files stay in
		// traceDir after copying.
		String prefix=genConf.packageName+"_"+System.currentTimeMillis();
		List<String> jars=starter.dumpJar(GlobalConf.conf.phoneIp,genConf.packageName,prefix,genConf);
		for(String jar:jars){
			// Only returned names that start with the package name are copied into the project's
			// lib directory.
			if (jar.startsWith(genConf.packageName)) {
				File jarFile=new File(GlobalConf.conf.traceDir,jar);
				String sh="xcopy \""+jarFile.getAbsolutePath()+"\" "+" \""+new File(genConf.getBaseFile(), "lib/").getAbsolutePath()+"\"";
				executeSh(sh);	
			}
		}
	}
	
	private static void generateFromApk(ProjectGenerator.GenConf genConf){
		System.out.println("pkgName:"+genConf.packageName);
		// Order matters: the template must exist before .project is renamed, and packJar reads the
		// conf written just before it.
		File base=copyTemplateProject(genConf);
		System.out.println("[ProjectGenerator] updateProject:");
		ProjectGenerator.updateProject(base,genConf);
		//generate conf file
		String packConfPath=generateConf(base,genConf);
		System.out.println("PackConf:"+packConfPath);
		DexPacker.PackConf packConf=DexPacker.packJar(packConfPath);
		// Unlike ProjectGenerator, the jar and dex paths are not built here; DexPacker4Win
		// receives the whole PackConf.
		DexPacker4Win.jarToDex(packConf);
		DexPacker4Win.pushDex(packConf);
	}

	private static String generateConf(File base, ProjectGenerator.GenConf genConf) {
		String confPath="./conf/"+genConf.packageName+"_"+genConf.version+".conf";
		// HashMap order is unspecified, so the lines may come out in any order, which Properties
		// readers do not depend on; an existing conf is overwritten.
		Map<String, String> bundle=new HashMap<String, String>();
		System.out.println(TAG+"=====Generate "+confPath);
		bundle.put("PackageName", genConf.packageName);
		bundle.put("PorterName", "cn.edu.belriza.apiminier.ExamplePorter");
		// Doubled below for Properties.load. For example, C:\w\p_1\bin\ is written as
		// C:\\w\\p_1\\bin\\.
		String basePath=base.getAbsolutePath()+File.separatorChar+"bin"+File.separatorChar;
		bundle.put("PorterPath", basePath.replace("\\","\\\\" ));
		// Doubled the same way, so C:\in\a.apk is written as C:\\in\\a.apk.
		bundle.put("ApkPath", genConf.apkPath.replace("\\", "\\\\"));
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

	/**
	 * The directory is created before xcopy so the destination is an existing directory. /s /e
	 * copy all subdirectories, including empty ones, and /h includes hidden files.
	 */
	private static File copyTemplateProject(ProjectGenerator.GenConf genConf) {
		File templateProject=new File("./scripts/ProjectTemplate");
		File base=genConf.getBaseFile();
		// Checked before the directory is created, so an existing project is never copied over.
		if (base.exists()) {
			throw new IllegalStateException("BaseFile:"+base.getAbsolutePath()+" exists!!!");
		}
		base.mkdirs();
		String sh="xcopy \""+templateProject.getAbsolutePath() + "\" /s /e /h \"" + base.getAbsolutePath()+"\"";
		executeSh(sh);
		return base;
	}

}
