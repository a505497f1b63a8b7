/*
 * Checks the tracing helpers' rules by direct calls: DexAnnotationHelper's conversions between
 * Java classes, dex descriptors and display names; TraceStarter's class-list and granularity-mask
 * parsing; and TraceConf's loading through TraceStarter. readConf writes the text to a temp file
 * and points a TraceStarterConf at it, so each conf case goes through the same load path as a file
 * on disk.
 */
package cn.edu.belriza.apiminier.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Scanner;

import org.junit.Test;

public class DebugRulesTest {

	@Test
	public void dexAnnotationHelperConvertsBetweenJavaAndDexNames() {
		assertEquals("Ljava/lang/String;", DexAnnotationHelper.toInternalSig(String.class));
		assertEquals("J", DexAnnotationHelper.toInternalSig(long.class));
		assertEquals("java.util.List", DexAnnotationHelper.toDisplaySig("Ljava/util/List;"));
		assertEquals("boolean", DexAnnotationHelper.toDisplaySig("Z"));
		assertEquals("F", DexAnnotationHelper.toInternalSig(float.class));
	}

	@Test(expected = IllegalStateException.class)
	public void dexAnnotationHelperRejectsUnknownPrimitive() {
		DexAnnotationHelper.toDisplaySig("X");
	}

	@Test
	public void classListDropsCommentsAndNumbersAndMarksExclusions() {
		// Expected, line by line: the comment, the blank line and the bare number are dropped;
		// dotted names become L-prefixed slash names without ';'; '!' becomes a V prefix while '+'
		// stays in front; an already internal name passes unchanged.
		Scanner sc = new Scanner("# comment\n\n12\ncom.a.B\n!com.a\n+com.a\nLx/Y;\n");
		assertEquals(Arrays.asList("Lcom/a/B", "VLcom/a", "+Lcom/a", "Lx/Y;"), TraceStarter.loadClzList(sc));
	}

	@Test
	public void granularityMaskDecodesBitsAndIgnoresUnknownOnes() {
		// 7 sets the three low bits, which map to Arg, Method and Field; the 64 bit matches no
		// granularity and is dropped.
		assertEquals(EnumSet.of(TraceGranularity.Arg, TraceGranularity.Method, TraceGranularity.Field),
				TraceStarter.getGrauSet(7 | 64));
	}

	private TraceConf readConf(String content) throws Exception {
		File f = File.createTempFile("trace", ".conf");
		Files.write(f.toPath(), content.getBytes());
		TraceStarterConf tsc = new TraceStarterConf();
		tsc.confPath = f.getPath();
		return new TraceStarter(tsc).getConf();
	}

	@Test
	public void traceConfParsesEachTypeAndRejectsUnknownOnes() throws Exception {
		TraceConf cf = readConf("0\n5\n100\n10\n7\ncom.a.B\n");
		// The conf code joins only the numeric header lines; the class-name line is left out of
		// it.
		assertEquals("0\n5\n100\n10\n7", cf.getConfCode());
		assertEquals(TraceType.Coverage, readConf("-2\ncom.a.B\n").type);
		assertEquals("-1", readConf("-1\n").getConfCode());
		// An unknown type number, or a non-numeric line where a number is expected, makes getConf
		// return null.
		assertNull(readConf("3\n"));
		assertNull(readConf("0\nx\n"));
	}

	@Test
	public void taskTypesMapFromTheirNumbers() {
		// fromString maps the number text to a task type, and an unused number such as 9 gives
		// null.
		assertEquals(TraceTaskType.PerformanceTest, TraceTaskType.fromString("4"));
		assertNull(TraceTaskType.fromString("9"));
		assertEquals(TraceTaskType.GetPortAndProcess, new TraceStarterConf().taskType);
		// indexOf equal to 0 means the code starts with this prefix: ControlFlow is written as 0,
		// the empty granularity set as mask 0, then the three numbers in argument order.
		assertEquals(0, new TraceConf(TraceType.ControlFlow, EnumSet.noneOf(TraceGranularity.class), 1, 2, 3,
				new ArrayList<String>()).getConfCode().indexOf("0\n0\n1\n2\n3"));
	}
}
