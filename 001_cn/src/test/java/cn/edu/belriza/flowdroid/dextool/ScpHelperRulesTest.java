package cn.edu.belriza.flowdroid.dextool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScpHelperRulesTest {
	@Test
	public void getDirPathKeepsEverythingUpToTheLastSlash() {
		assertEquals("/root/AppProjects/", ScpHelper.getDirPath("/root/AppProjects/app_.*\\.zip"));
		assertEquals("./PTResult/", ScpHelper.getDirPath("./PTResult/"));
		assertEquals("/", ScpHelper.getDirPath("name.zip"));
	}

	@Test
	public void toApkAndDexNamesTheApkAndSendsOtherFilesToTheVersionDir() {
		String apk = ScpHelper.toApkAndDex("in/x.apk", "com.a", "1.2").dst;
		assertTrue(apk, apk.matches("/home/transfer_user/apkAndDex/com\\.a/1\\.2/com\\.a_1\\.2_[0-9]+\\.apk"));
		assertEquals("/home/transfer_user/apkAndDex/com.a/1.2/", ScpHelper.toApkAndDex("gen/m.dex", "com.a", "1.2").dst);
		assertEquals("/home/transfer_user/apkAndDex/com.a/1.2/", ScpHelper.toApkAndDex("gen/com.a_1.2.md", "com.a", "1.2").dst);
	}
}
