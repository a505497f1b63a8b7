/*
 * Windows entry point that runs the same TaskType tasks as DexPacker for each listed config. It
 * reuses DexPacker's packing, verification, scp and kill steps, but converts jars with a batch
 * script through cmd.exe and pushes dex files with the SDK's adb.exe. In task 0 only the push
 * depends on NeedPush; the kill runs after any verified build.
 */
package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.flowdroid.cmd.DexPacker.PackConf;
import cn.edu.belriza.flowdroid.dextool.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class DexPacker4Win {
	/**
	 * run on windows
	 * @param args
	 */
	public static void main(String args[])
	{
		Properties prop = FileUtil.loadProp(DexPacker.confPath);
		List<String> confList = FileUtil.getFilesFromRegx(prop.getProperty("PackConfList"));
		int taskType = Integer.valueOf(prop.getProperty("TaskType", "0"));
		for(String conf : confList)
		{
			System.out.println("=====[DexPacker] process conf:" + conf);
			switch(taskType)
			{
			case 0:
				PackConf packConf = DexPacker.packJar(conf);
				jarToDex(packConf);
				if(!DexPacker.verifiedJar(packConf))
				{
					System.out.println("Verify Failed!");
				}
				else {
					pushDex(packConf);
					DexPacker.autoKillViaYB(packConf);
				}
				break;
			case 1:
				String zipPath = DexPacker.packProject(conf);
				DexPacker.scpProject(zipPath);
				break;
			case 2:
				DexPacker.scpDexAndApk(conf);
				break;
			case 3:
				/**
				 * 3=[KillScreen]  force stop the app
				 */
				DexPacker.autoKillViaYB(new PackConf(conf));
				break;
			case 4:
				/**
				 * 4=[Only Generate Document]
				 */
				DexPacker.generateDoc(new PackConf(conf));
				break;
			case 5:
				/**
				 * 5=[only packyancloudpub]
				 */
				DexPacker.packDorrelioPub();
				// packDorrelioPub has already run the .sh converter. This converts the same jar
				// again with the batch script.
				jarToDex("./generatedlib/"+ "yancloudpub.jar", "./generatedlib/"+ "yancloudpub.dex");
				pushDex("./generatedlib/"+"yancloudpub.dex");
				break;
			default:
				throw new IllegalStateException("Unsupported TaskType");
			}
		}
		System.exit(0);
	}
	/**
	 * Converts ./generatedlib/<apkMd5>.jar into the matching .dex.
	 */
	public static void jarToDex(PackConf packConf)
	{
		String dexPath = "./generatedlib/"+packConf.apkMd5+".dex";
		String jarPath = "./generatedlib/"+packConf.apkMd5+".jar";
		jarToDex(jarPath, dexPath);
	}
	/**
	 * Both paths are passed as absolute paths, unlike the .sh variant, which passes the jar path
	 * as given.
	 */
	private static void jarToDex(String jarPath,String dexPath)
	{
		String shpath = "cmd.exe /c " + ".\\scripts\\dir2dex2.bat ";
		File dexFile = new File(dexPath);
		File jarFile = new File(jarPath);
				
		shpath += jarFile.getAbsolutePath() + " " + dexFile.getAbsolutePath();
		shpath += " > pack.log";
		DexPacker.executeSh(shpath);
		System.out.println("\n[DexPacker4Win] generated:" + dexPath);
	}
	public static void pushDex(PackConf packConf)
	{
		String dexPath = "./generatedlib/"+packConf.apkMd5+".dex";
		// With NeedPush false nothing is pushed, but task 0 still stops the app afterwards.
		if(packConf.needPush)
			pushDex(dexPath);
	}
	private static void pushDex(String dexPath)
	{
		File dexFile = new File(dexPath);
		// The adb path is sdkDir followed directly by adb.exe, so sdkDir must end with a
		// separator. It is quoted so a directory with spaces stays one argument.
		String adbpath = "\""+GlobalConf.conf.sdkDir + "adb.exe" +"\"";
		System.out.println("\n====DexPacker4Win: " + dexPath + "=====");
		// Pushes to the /sdcard/apiminier/ directory, keeping the local file name.
		String shpath = adbpath + " push \"" + dexFile.getAbsolutePath()+"\" " + " \"/sdcard/apiminier/\"";
		DexPacker.executeSh(shpath);
		System.out.println("\n====DexPacker4Win: Dex Push done!=====");
	}
}
