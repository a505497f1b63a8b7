package cn.edu.belriza.flowdroid.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.edu.belriza.apiminier.analysis.ConfLoader;
import cn.edu.belriza.apiminier.analysis.DexContainer;
import cn.edu.belriza.apiminier.analysis.livevariable.AliasCFG;
import cn.edu.belriza.apiminier.transformer.MoveOpFixer;
import cn.edu.belriza.flowdroid.transformer.DexRangeFixer;
import cn.edu.belriza.flowdroid.transformer.JumpRefactorAdapter;

import com.googlecode.d2j.DexConstants;
import com.googlecode.d2j.DexLabel;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.node.insn.DexStmtNode;
import com.googlecode.d2j.reader.DexFileReader;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexCodeVisitor;
import com.googlecode.d2j.visitors.DexFileVisitor;
import com.googlecode.d2j.dex.writer.DexFileWriter;
import com.googlecode.d2j.dex.writer.item.BaseItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dex analysis and rewriting tools, on dexes made with javac and the run folder's
 * scripts/dir2dex2.sh.
 */
public class DexToolsTest {
	/**
	 * Shared by every test and created once before them.
	 */
	static RunFolder run;

	/** Runs AntiObfuscateAyalysis.main with its printFeatureToFile switch set, as a baseline run. */
	public static void main(String[] args) throws Exception {
		// printFeatureToFile is a static field, so set(null, true) needs no instance, and
		// setAccessible allows the write when it is not public. With it on, the run leaves
		// oldFeature.txt and oldUsedClz.txt under output/logfeature, which the test checks.
		java.lang.reflect.Field f = Class.forName("cn.edu.belriza.flowdroid.analysis.antiobs.AntiObfuscateAyalysis")
				.getDeclaredField("printFeatureToFile");
		f.setAccessible(true);
		f.set(null, true);
		cn.edu.belriza.flowdroid.analysis.antiobs.AntiObfuscateAyalysis.main(args);
	}

	@BeforeClass
	public static void makeRunFolder() throws Exception {
		run = new RunFolder();
	}

	/**
	 * Source of a Constants class with the given apkMd5 plus any extra declarations. For example,
	 * constants("m2", ...) adds the extractor and deeplinks fields that m1 lacks.
	 */
	static String constants(String md5, String more) {
		return "package cn.edu.belriza.apiminier; public class Constants { public static final String apkMd5 = \"" + md5
				+ "\"; " + more + " }";
	}

	@Test
	public void dexVerifierWarnsAboutTraceStarterCallsIntoAppApiAndAcceptsTheRest() throws Exception {
		// m1's TraceStarterHook.run calls into AppApi, which the verifier must warn about. m2 has
		// no such call and also declares extractor and deeplinks.
		run.dex("input/alldex/puredex/m1.dex", "cn/edu/belriza/apiminier/Constants.java", constants("m1", ""),
				"a/TraceStarterHook.java", "package a; public class TraceStarterHook { public static void run() { AppApi.call(); } }",
				"a/AppApi.java", "package a; public class AppApi { public static void call() {} }");
		run.dex("input/alldex/puredex/m2.dex", "cn/edu/belriza/apiminier/Constants.java",
				constants("m2", "public static final String extractor = \"e\"; public static final String deeplinks = \"d\";"));
		// cpdex.sh lists where each dex came from, apkAndDex/<package>/<version>/; the output
		// pairs m1 with com.a 1.0 and m2 with com.b 2.0.
		run.write("input/alldex/puredex/cpdex.sh", "cp ../apkAndDex/com.a/1.0/m1.dex ./\ncp ../apkAndDex/com.b/2.0/m2.dex ./\n");
		String out = run.run("cn.edu.belriza.flowdroid.cmd.DexVerifier");
		// A warning line is package, version and md5, then the caller --> the callee, followed by
		// the warning count.
		assertTrue(out, out.contains("com.a 1.0 m1La/TraceStarterHook;->run()V -->La/AppApi;->call()V\nWarnSize:1\n"));
		assertTrue(out, out.contains("Accept:com.b 2.0 m2\nAcceptSize:1\ncom.a\n"));
		// The missing extractor and deeplinks constants are both reported for m1, and nothing is
		// reported for m2.
		assertTrue(out, out.contains("Warn:m1 miss extractor") && out.contains("Warn:m1 miss deeplinks") && !out.contains("Warn:m2"));
	}

	@Test
	public void dexFixerRewritesEveryDexOfItsFolderIntoNewdex() throws Exception {
		// DexFixer reads this fixed absolute folder, so the test stages its dex there and expects
		// the output in its newdex folder.
		File folder = new File("/Volumes/Workspace/Gradle/dextra/dexes");
		// made records whether /Volumes had to be created, so finally removes that tree only in
		// that case.
		boolean made = !new File("/Volumes").exists();
		new File(folder, "newdex").mkdirs();
		File dex = run.dex("fixer/f.dex", "a/F.java", "package a; public class F { int v; int get() { return v; } }");
		// Files.copy throws if f.dex is already there; finally deletes both files after each run.
		Files.copy(dex.toPath(), new File(folder, "f.dex").toPath());
		try {
			String out = run.run("cn.edu.belriza.flowdroid.cmd.DexFixer");
			DexFileNode dfn = new DexFileNode();
			new DexFileReader(new File(folder, "newdex/f.dex")).accept(dfn);
			// The rewritten dex must still parse and hold exactly one class, La/F;.
			assertTrue(out, dfn.clzs.size() == 1 && dfn.clzs.get(0).className.equals("La/F;"));
		} finally {
			new File(folder, "f.dex").delete();
			new File(folder, "newdex/f.dex").delete();
			if (made)
				new ProcessBuilder("rm", "-r", "/Volumes").start().waitFor();
		}
	}

	@Test
	public void antiObfuscateAyalysisRanksANewBuildAgainstTheBaseline() throws Exception {
		// Eleven baseline names; class i gets i + 1 methods and the fields v and s, so each class
		// has a different code shape.
		String[] baseline = { "NMh", "HJh", "lOh", "hOh", "Rjd", "ZTi", "fEe", "Ypl", "RUk", "sao", "GNj" };
		List<String> oldSources = new ArrayList<String>();
		List<String> newSources = new ArrayList<String>();
		for (int i = 0; i < baseline.length; i++) {
			StringBuilder body = new StringBuilder("int v; String s;");
			// Method m calls m((m+1) mod (i+1)), so the last method calls back to m0. For i = 1,
			// m0 calls m1 and m1 calls m0; for i = 0, m0 calls itself.
			for (int m = 0; m <= i; m++)
				body.append(" int m" + m + "(int a) { if (a > " + m + ") return v + a; return m" + (m + 1) % (i + 1) + "(a - 1); }");
			// The new build gets the same bodies under N0 to N10, so baseline[i] should match Ni.
			oldSources.addAll(java.util.Arrays.asList("c8/" + baseline[i] + ".java", "package c8; class " + baseline[i] + " { " + body + " }"));
			newSources.addAll(java.util.Arrays.asList("c8/N" + i + ".java", "package c8; class N" + i + " { " + body + " }"));
		}
		// NMh has two classes using it, N0 one, like the second of them
		String user = " Object g() { return h; } }";
		oldSources.addAll(java.util.Arrays.asList("c8/A1.java", "package c8; class A1 { NMh h; int x; int f() { return x + x; }" + user,
				"c8/A2.java", "package c8; class A2 { NMh h;" + user));
		// NA mirrors A2, a field and the getter g, with N0 in place of NMh. A1's extra field and
		// method have no counterpart.
		newSources.addAll(java.util.Arrays.asList("c8/NA.java", "package c8; class NA { N0 h;" + user,
				// Cr calls Ce after a callee that logs
				"c8/Lg.java", "package c8; class Lg { static void p() { System.out.println(); } }",
				"c8/Cr.java", "package c8; class Cr { void run() { Lg.p(); Ce.q(); } }", "c8/Ce.java", "package c8; class Ce { static void q() {} }"));
		// First run: the old build is packed as com.example.c8, and this class's main dumps its
		// features as the baseline.
		run.apk("com.example.c8", run.file("input/app.apk"), run.dex("build/old/classes.dex", oldSources.toArray(new String[0])));
		String out = run.run("cn.edu.belriza.flowdroid.cmd.DexToolsTest");
		assertTrue(out, run.file("output/logfeature/oldFeature.txt").exists() && run.file("output/logfeature/oldUsedClz.txt").exists());
		// The new build replaces input/app.apk under the same package, so the analysis compares
		// two builds of com.example.c8.
		run.apk("com.example.c8", run.file("input/app.apk"), run.dex("build/new/classes.dex", newSources.toArray(new String[0])));
		// An APK whose classes.dex is plain text: its failure is printed as a stack trace through
		// processApk, and the other APK's results must still appear.
		run.write("build/broken/classes.dex", "not a dex");
		run.apk("com.example.broken", run.file("input/broken.apk"), run.file("build/broken/classes.dex"));
		out = run.run("cn.edu.belriza.flowdroid.analysis.antiobs.AntiObfuscateAyalysis");
		assertTrue(out, out.contains("at cn.edu.belriza.flowdroid.analysis.antiobs.AntiObfuscateAyalysis.processApk"));
		// (?s) lets .* span lines; Ce's feature JSON must report usedMethodCount 1.
		assertTrue(out, out.matches("(?s).*Lc8/Ce;\n\\{[^\n]*\"usedMethodCount\":1,.*"));
		// For each baseline class, the candidate block after its ---> header is scanned for the
		// top score. NMh must pick N0 at 2.25, and GNj must pick N10 at 2.0.
		for (String[] pair : new String[][] { { "NMh", "N0", "2.25" }, { "GNj", "N10", "2.0" } }) {
			int at = out.indexOf("Lc8/" + pair[0] + ";--->");
			// The block ends at the first blank line, and stripping up to ---> leaves alternating
			// lines; even ones start with a score and a class name.
			String[] lines = out.substring(at, out.indexOf("\n\n", at)).replaceAll(".*--->", "").split("\n");
			String best = null;
			double max = -1;
			// Stepping by 2 reads only the score-and-name lines.
			for (int i = 0; i < lines.length; i += 2) {
				double score = Double.parseDouble(lines[i].split(" ")[0]);
				// Strict > keeps the first line when scores tie.
				if (score > max) {
					max = score;
					best = lines[i].split(" ")[1];
				}
			}
			// 30 lines read in pairs give 15 candidates, one for each class of the new build: N0
			// to N10, NA, Lg, Cr and Ce.
			assertTrue(out, lines.length == 30 && best.equals("Lc8/" + pair[1] + ";") && Math.abs(max - Double.parseDouble(pair[2])) < 1e-9);
		}
	}

	@Test
	public void useTencentCollectorPrintsTheWeChatPatchsTencentReferences() throws Exception {
		// Both packages contain a UseTencentCollector, and each must print exactly the one class
		// header and the single reference under it.
		for (String copy : new String[] { "cn.edu.belriza.flowdroid", "cn.edu.belriza.apiminier" }) {
			String out = run.run(copy + ".analysis.antiobs.UseTencentCollector");
			assertTrue(out, out.equals("=======clz:cn/edu/belriza/apiminier/transformer/wx/WxPatchV22$MethodForger=======\n"
					+ "Lcom/tencent/mm/sdk/platformtools/Log;\n"));
		}
	}

	/**
	 * Builds a public class with one public static no-argument void method. The lambda writes its
	 * body after the register count, and visitEnd completes the code before the class is used.
	 */
	static DexClassNode classWith(String className, String methodName, int registers, CodeWriter code) {
		DexClassNode cls = new DexClassNode(DexConstants.ACC_PUBLIC, className, "Ljava/lang/Object;", null);
		DexCodeVisitor cv = cls.visitMethod(DexConstants.ACC_PUBLIC | DexConstants.ACC_STATIC,
				new Method(className, methodName, new String[0], "V")).visitCode();
		// The register count is visited before any statement.
		cv.visitRegister(registers);
		code.write(cv);
		cv.visitEnd();
		return cls;
	}

	/**
	 * Lambda target that writes a method body into a DexCodeVisitor.
	 */
	interface CodeWriter {
		void write(DexCodeVisitor cv);
	}

	@Test
	public void rewritersWidenHighRegisterMovesGotosAndLongInvokes() throws Exception {
		// six takes six int arguments, one more than the five registers a non-range invoke can
		// name, so its call must become INVOKE_STATIC_RANGE.
		final Method six = new Method("La/T;", "six", new String[] { "I", "I", "I", "I", "I", "I" }, "V");
		DexFileNode dfn = new DexFileNode();
		dfn.clzs.add(classWith("La/T;", "f", 20, cv -> {
			DexLabel end = new DexLabel();
			// v16 and v17 lie beyond the 4-bit registers of plain MOVE (0 to 15), so this comes
			// back as MOVE_16, while MOVE 1, 2 fits and stays.
			cv.visitStmt2R(Op.MOVE, 16, 17);
			cv.visitStmt2R(Op.MOVE, 1, 2);
			cv.visitMethodStmt(Op.INVOKE_STATIC, new int[] { 0, 1, 2, 3, 4, 5 }, six);
			// A range call with one register comes back as plain INVOKE_STATIC.
			cv.visitMethodStmt(Op.INVOKE_STATIC_RANGE, new int[] { 0 }, new Method("La/T;", "one", new String[] { "I" }, "V"));
			// A GOTO to the very next label comes back as GOTO_16.
			cv.visitJumpStmt(Op.GOTO, 0, 0, end);
			cv.visitLabel(end);
			cv.visitStmt0R(Op.RETURN_VOID);
		}));
		DexFileWriter writer = new DexFileWriter();
		final DexRangeFixer rangeFixer = new DexRangeFixer(writer);
		rangeFixer.initMethods(dfn.clzs);
		DexRangeFixer.compareIndex(new ArrayList<BaseItem>());
		final List<MoveOpFixer> fixers = new ArrayList<MoveOpFixer>();
		// Each class passes through MoveOpFixer, then JumpRefactorAdapter, then the range fixer's
		// class visitor before reaching the writer. The file has one class, so fixers.get(0) is
		// the fixer just added.
		dfn.accept(new DexFileVisitor(rangeFixer) {
			@Override
			public DexClassVisitor visit(int access, String name, String superClass, String[] interfaces) {
				fixers.add(new MoveOpFixer(new JumpRefactorAdapter(super.visit(access, name, superClass, interfaces))));
				return fixers.get(0);
			}
		});
		DexFileNode back = new DexFileNode();
		// Reads the written bytes back, so the ops checked are what the writer produced.
		new DexFileReader(writer.toByteArray()).accept(back);
		List<Op> ops = new ArrayList<Op>();
		// Statements with a null op, such as labels, are skipped.
		for (DexStmtNode stmt : back.clzs.get(0).methods.get(0).codeNode.stmts)
			if (stmt.op != null)
				ops.add(stmt.op);
		assertEquals(java.util.Arrays.asList(Op.MOVE_16, Op.MOVE, Op.INVOKE_STATIC_RANGE, Op.INVOKE_STATIC, Op.GOTO_16, Op.RETURN_VOID), ops);
		// isModified must report that the move fixer changed at least one statement.
		assertTrue(fixers.get(0).isModified());
	}

	@Test
	public void confLoaderReadsTheRunFolderConfsAndAliasCFGPrintsBlocks() throws Exception {
		// The static conf paths are set to the run folder's files before getInstance is called.
		ConfLoader.seConfPath = run.file("conf/sideeffect.conf").getPath();
		ConfLoader.lvConfPath = run.file("conf/livevariable.conf").getPath();
		ConfLoader conf = ConfLoader.getInstance();
		assertTrue(conf.inSEAClass("Landroid/content/SharedPreferences$Editor;"));
		assertTrue(conf.inSEAMethod(new Method("Landroid/database/sqlite/SQLiteDatabase;", "insert", new String[0], "J")));
		// insert of SQLiteDatabase is in the side-effect set, but query of the same class is not.
		assertTrue(!conf.inSEAMethod(new Method("Landroid/database/sqlite/SQLiteDatabase;", "query", new String[0], "J")));
		assertTrue(conf.inLiveVariableSet(new Method("Ljava/lang/StringBuilder;", "append", new String[0], "V")));
		assertTrue(conf.inLiveVariableSet(new Method("Landroid/util/Log;", "d", new String[0], "I")));
		assertTrue(!conf.inLiveVariableSet(new Method("Landroid/util/Log;", "e", new String[0], "I")));

		File dex = run.dex("build/cfg.dex", "a/C.java",
				"package a; public class C { java.util.List<String> l; static int sign(int a) { if (a > 0) return 1; return -1; } }");
		// Loading this one-class dex fills usedChain. La/C; maps to its superclass Object and to
		// List, the erased type of field l.
		DexContainer.initWholeClassesSimple(java.util.Collections.singletonList(new DexFileReader(dex)));
		assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList("Ljava/lang/Object;", "Ljava/util/List;")),
				DexContainer.usedChain.get("La/C;"));
		DexFileNode dfn = new DexFileNode();
		new DexFileReader(dex).accept(dfn);
		DexMethodNode sign = null;
		// Picks sign by name, since the class also has its default constructor.
		for (DexMethodNode m : dfn.clzs.get(0).methods)
			if (m.method.getName().equals("sign"))
				sign = m;
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// autoflush makes printCFG's lines reach the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			new AliasCFG(sign).printCFG();
		} finally {
			System.setOut(stdout);
		}
		String out = printed.toString();
		assertTrue(out, out.contains("=========Method:La/C;->sign(I)I Complexity:0 Reg:"));
		// sign's block graph: B0 branches to B3 and B1, both lead to the return block B2, and B2
		// has no successors.
		assertTrue(out, out.contains("B0 --> B3 B1 \nB1 --> B2 \nB2 --> \nB3 --> B2 \n"));
		assertTrue(out, out.contains("==========B2========\nreturn v0\n"));
	}

	@Test
	public void deletingReplayDropsOnlyOverwrittenConstantsAndMoves() {
		DexClassNode cls = classWith("La/D;", "d", 3, cv -> {
			// Trace: v0 = 1, v1 = v2, v0 = 2, v1 = v0, use(v1). The first CONST_4 and the first
			// MOVE are overwritten before any read, so only they are deleted.
			cv.visitConstStmt(Op.CONST_4, 0, 1);
			cv.visitStmt2R(Op.MOVE, 1, 2);
			cv.visitConstStmt(Op.CONST_4, 0, 2);
			cv.visitStmt2R(Op.MOVE, 1, 0);
			cv.visitMethodStmt(Op.INVOKE_STATIC, new int[] { 1 }, new Method("La/D;", "use", new String[] { "I" }, "V"));
			cv.visitStmt0R(Op.RETURN_VOID);
		});
		// AliasCFG works on the method node itself, so its deletions show up in cls's statement
		// list.
		AliasCFG cfg = new AliasCFG(cls.methods.get(0));
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			// The first pass deletes and returns true; a second pass finds nothing more to delete
			// and returns false.
			assertTrue(cfg.printCFGAndDelete());
			assertTrue(!cfg.printCFGAndDelete());
		} finally {
			System.setOut(stdout);
		}
		List<Op> kept = new ArrayList<Op>();
		for (DexStmtNode stmt : cls.methods.get(0).codeNode.stmts)
			kept.add(stmt.op);
		assertEquals(java.util.Arrays.asList(Op.CONST_4, Op.MOVE, Op.INVOKE_STATIC, Op.RETURN_VOID), kept);
	}
}
