/*
 * Builds a report of which dex files have a TraceStarter method calling into an AppApi class. It
 * first loads a copy script that maps dex file names to a two-part APK label into the shared map
 * md52Apk, which process depends on. It then parses each dex file in the input folder. process
 * reads the constants of the Constants class and adds one line per file to either toPrint or
 * toPrintAccept, and these static lists fill up across all files. main prints both lists sorted,
 * their sizes, and the distinct first words of the flagged lines.
 */
package cn.edu.belriza.flowdroid.cmd;

import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.node.DexCodeNode;
import com.googlecode.d2j.node.DexFieldNode;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.node.insn.DexStmtNode;
import com.googlecode.d2j.node.insn.MethodStmtNode;
import com.googlecode.d2j.reader.DexFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class DexVerifier {

	static Map<String, String> md52Apk;

	public static void main(String[] args) {
		File f = new File("./input/alldex/puredex/");
		md52Apk = new HashMap<String, String>();
		parseFile(md52Apk, "./input/alldex/puredex/cpdex.sh");
		// Only names ending in .dex are parsed; each file adds exactly one line to one of the two
		// lists unless parsing throws.
		for (File dex : f.listFiles()) {
			if (dex.getName().endsWith(".dex")) {
				process(dex);
			}
		}

		// Sorting in natural order keeps the output the same whatever order listFiles gives.
		Collections.sort(toPrint, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		for (String s : toPrint) {
			System.out.println(s);
		}
		System.out.println("WarnSize:" + toPrint.size());

		Collections.sort(toPrintAccept, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		for (String s : toPrintAccept) {
			System.out.println(s);
		}

		System.out.println("AcceptSize:" + toPrintAccept.size());

		Set<String> pkg = new HashSet<String>();
		for (String s : toPrint) {
			// The first word is splits[0] of the md52Apk value, or "null" when the lookup missed;
			// the set drops repeats, so it prints in no set order.
			pkg.add(s.split(" ")[0]);
		}
		for (String s : pkg) {
			System.out.println(s);
		}
	}

	private static void parseFile(Map<String, String> md52Apk, String fileName) {
		try {
			System.out.println("fileName:" + fileName);
			Scanner sc = new Scanner(new FileInputStream(fileName));
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				// Example: "cp ../apkAndDex/A/B/C.dex ./" becomes "A/B/C.dex", which splits into
				// A, B and C.dex, giving the entry C.dex -> "A B".
				line = line.replaceAll("cp ../apkAndDex/", "");
				line = line.replace(" ./", "");

				String splits[] = line.split("\\/");
				// Lines that do not leave exactly three slash-separated parts are skipped.
				if (splits.length != 3) {
					continue;
				}

				md52Apk.put(splits[2], splits[0] + " " + splits[1]);
			}
			sc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static List<String> toPrint = new ArrayList<String>();
	static List<String> toPrintAccept = new ArrayList<String>();

	private static void process(File f) {
		try {
			DexFileReader dfr = new DexFileReader(f);
			DexFileNode dfn = new DexFileNode();
			dfr.accept(dfn);
			boolean hasAppApi = false;
			String usInfo = null;
			Map<String, String> prop = new HashMap<String, String>();
			for (DexClassNode dcn : dfn.clzs) {
				String hasAppApiStr = visitAppApi(dcn.methods);
				// Any class with a match flags the whole file, and usInfo keeps the match from the
				// last class that had one.
				hasAppApi |= hasAppApiStr != null;
				if (hasAppApiStr != null) {
					usInfo = hasAppApiStr;
				}

				if (dcn.className.equals("Lcn/edu/belriza/apiminier/Constants;")) {
					for (DexFieldNode fieldNode : dcn.fields) {
						// Only fields with a constant value are recorded, keyed by field name,
						// with the value as a string.
						if (fieldNode.cst == null) {
							continue;
						}
						prop.put(fieldNode.field.getName(),
								fieldNode.cst.toString());
					}
				}
			}

			if (hasAppApi) {
				// The key is the apkMd5 constant plus ".dex", matching the keys parseFile stores;
				// usInfo is appended with no separator.
				toPrint.add(md52Apk.get(prop.get("apkMd5") + ".dex") + " "
						+ prop.get("apkMd5") + usInfo);
			} else {
				toPrintAccept.add("Accept:" + md52Apk.get(prop.get("apkMd5")
						+ ".dex") + " " + prop.get("apkMd5"));
			}

			// A constant that is absent, or whose string form is "null", counts as missing.
			if (!prop.containsKey("extractor")
					|| prop.get("extractor").equals("null")) {
				System.out.println("Warn:" + prop.get("apkMd5")
						+ " miss extractor");
			}

			if (!prop.containsKey("deeplinks")
					|| prop.get("deeplinks").equals("null")) {
				System.out.println("Warn:" + prop.get("apkMd5")
						+ " miss deeplinks");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String visitAppApi(List<DexMethodNode> methods) {
		if (methods == null) {
			return null;
		}

		for (DexMethodNode dmn : methods) {
			// The call search runs before the name test, so a method is accepted only when its
			// signature contains TraceStarter and it calls AppApi.
			String str = hasAppApi(dmn.codeNode);
			if (str == null) {
				continue;
			}
			if (dmn.method.toString().contains("TraceStarter")) {
				return dmn.method.toString() + " -->" + str;
			}
		}

		return null;
	}

	/**
	 * Returns the first invoke whose owner descriptor contains "AppApi", or null when the method
	 * has no code or no such call.
	 */
	private static String hasAppApi(DexCodeNode codeNode) {
		if (codeNode == null || codeNode.stmts == null) {
			return null;
		}

		for (DexStmtNode node : codeNode.stmts) {

			if (node instanceof MethodStmtNode) {
				MethodStmtNode stmt = (MethodStmtNode) node;
				if (stmt.method.getOwner().contains("AppApi")) {
					return stmt.method.toString();
				}
			}
		}

		return null;
	}
}
