/*
 * Copies each template file that goes with a matched APK into an output name built from the APK's
 * base name and MD5. The pattern under the "ApkPath" key of ./conf/template.conf selects the APKs.
 * For each one, the source path is the APK path with its extension dropped, every "input" turned
 * into "template" and everything from the first '-' cut off. That file goes to
 * ./template/<name>_<md5>, and the same path plus "_exc" goes to ./extractor/<name>_<md5>.
 */
package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.flowdroid.dextool.FileUtil;
import cn.edu.belriza.flowdroid.dextool.MD5Calculator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

public class TemplatePacker {
	public static void main(String[] args) {
		Properties inputProp=FileUtil.loadProp("./conf/template.conf");
		String apkPath=inputProp.getProperty("ApkPath");
		List<String> apks=FileUtil.getFilesFromRegx(apkPath);
		for (String apk :apks) {
			System.out.println(apk);
			// get md5
			String md5 = MD5Calculator.calMD5(apk);
			// get source fileName
			String input = input2SourceTemplate(apk);
			// For "./input/app-v2.apk" this gives "./input/app-v2", then "./template/app-v2", then
			// "./template/app". The cut at the first '-' applies to the whole path, including
			// directory names.
			input = input.replace("input", "template");
			if (input.contains("-")) {
				int i = input.indexOf("-");
				input = input.substring(0, i);
			}
			// In ".apk$" the '.' is a regex wildcard, so any character followed by "apk" at the
			// end is stripped; "app-v2.apk" becomes "app-v2" and then "app".
			String fileName = FileUtil.getFileName(apk).replaceAll(".apk$", "");
			if(fileName.contains("-")){
				int i=fileName.indexOf("-");
				fileName=fileName.substring(0,i);
			}
			String out =md52TemplatePath(fileName, md5, 0);
			copyFile(input, out);
			System.out.println(input+"-->"+out);
			// copyFile prints its own failures, so a missing "_exc" file does not stop the loop
			// over APKs.
			try {
				out =md52TemplatePath(fileName, md5, 1);
				copyFile(input+"_exc", out);
				System.out.println(input+"-->"+out);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			
		}

	}
	
	public static final String outputDir="./template/";
	public static final String extractorDir="./extractor/";
	
	/**
	 * Returns the path of the first entry in the template or extractor directory whose name
	 * contains md5, or null when none does. The order of listFiles is not defined, so with several
	 * matches the pick is arbitrary.
	 */
	static String md52TemplatePath(String md5,int type){
		String filePath="";
		if(type==0)
			filePath=outputDir;
		else if(type==1)
			filePath=extractorDir;
		for (File sub : new File(filePath).listFiles()) {
			if(sub.getName().contains(md5)){
				return sub.getPath();
			}
		}
		return null;
	}
	
	private static String input2SourceTemplate(String apk) {
			return apk.replaceAll(".apk$","");
	}
	
	public static String md52TemplatePath(String appName, String md5,int type) {
		String filePath="";
		if(type==0)
			filePath=outputDir;
		else if(type==1)
			filePath=extractorDir;
		return filePath + appName + "_" + md5;
	}
	
	/**
	 * Streams input to out in 4096-byte chunks; both streams close on every path, and errors are
	 * printed rather than thrown.
	 */
	private static void copyFile(String input, String out){
		try (FileInputStream fin=new FileInputStream(input);
				FileOutputStream fout=new FileOutputStream(out)) {
			byte[] buffer=new byte[4096];
			int count;
			while((count=fin.read(buffer))>0)
				fout.write(buffer, 0, count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
