/*
 * Checks that ScpHelper.getDirPath keeps the text through the last slash and gives "/" when there
 * is none.
 */
package cn.edu.belriza.flowdroid.dextool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScpHelperRulesTest {
	@Test
	public void getDirPathKeepsEverythingUpToTheLastSlash() {
		assertEquals("/root/AppProjects/", ScpHelper.getDirPath("/root/AppProjects/app_.*\\.zip"));
		assertEquals("./PTResult/", ScpHelper.getDirPath("./PTResult/"));
		assertEquals("/", ScpHelper.getDirPath("name.zip"));
	}
}
