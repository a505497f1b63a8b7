/*
 * Packs the Dorrelio pub artifacts, builds the jars with JarPacker, and then passes copy commands
 * to DexPacker.executeSh to stage the jars, dex, helper files and config into the sibling
 * DorrelioPubStandAlone folder.
 */
package cn.edu.belriza.flowdroid.cmd;

public class PrepareDorreLioStandAlone {
	public static void main(String[] args) {
		// packet them
		DexPacker.packDorrelioPub();
		// The packing steps must finish before the copies, because the copies read from
		// ./generatedlib.
		JarPacker.main(null);

		System.out.println("Prepare script/yanclouddev.jar&yancloudlib.jar& yancloudpub.jar");
		DexPacker.executeSh("cp ./generatedlib/yanclouddev.jar ../DorrelioPubStandAlone/");
		
		DexPacker.executeSh("cp ./generatedlib/yancloudlib.jar ../DorrelioPubStandAlone/scripts/ProjectTemplate/lib/");
		DexPacker.executeSh("cp ./generatedlib/yancloudlib.jar ../DorrelioPubStandAlone/yanclouddev_lib/");
		
		DexPacker.executeSh("cp ./generatedlib/yancloudpub.jar ../DorrelioPubStandAlone/scripts/ProjectTemplate/lib/");
		DexPacker.executeSh("cp ./generatedlib/yancloudpub.dex ../DorrelioPubStandAlone/generatedlib/");

		System.out.println("Prepare script/myupdate.zip&iashelper.apk");
		DexPacker.executeSh("cp ./scripts/myupdate.zip ../DorrelioPubStandAlone/scripts/");
		DexPacker.executeSh("cp ./scripts/iashelper.apk ../DorrelioPubStandAlone/scripts/");

		System.out.println("Prepare script/conf");
		// Removing the old conf folder before the recursive copy means files deleted from
		// ./scripts/conf do not stay behind in the target.
		DexPacker.executeSh("rm -r  ../DorrelioPubStandAlone/scripts/conf");
		DexPacker.executeSh("cp -r ./scripts/conf ../DorrelioPubStandAlone/scripts/");
	}
}
