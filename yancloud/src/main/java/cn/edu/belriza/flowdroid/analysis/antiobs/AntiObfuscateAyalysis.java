package cn.edu.belriza.flowdroid.analysis.antiobs;

import cn.edu.belriza.apiminier.analysis.DexContainer;
import cn.edu.belriza.apiminier.analysis.livevariable.LVOptimizer;
import cn.edu.belriza.flowdroid.cmd.ApkAnalysis;
import cn.edu.belriza.flowdroid.dextool.FileUtil;

import com.google.iasgson.Gson;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.reader.DexFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AntiObfuscateAyalysis extends ApkAnalysis {
	
	/**
	 * Only the none optimization level is requested; processApk never reads the level it receives.
	 */
	public AntiObfuscateAyalysis(List<String> apks) {
		super(apks, false, false, null, EnumSet.of(LVOptimizer.OptimizeLevel.none));
	}

	protected void processApk(String apk, LVOptimizer.OptimizeLevel level) {
		// Both maps span all dex files of the APK, so the second pass can resolve calls from one
		// dex into another.
		Map<String, ClzFeature> str2Feature = new HashMap<String, ClzFeature>();
		Map<Method, ObfuscateFeatureCollector.MethodInfo> m2mi = new HashMap<Method, ObfuscateFeatureCollector.MethodInfo>();
		System.out.println("=========["+apk+"]: Start ========");
					
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(apk))) {
			
			//wholeClass
			Map<String, DexFileReader> wholeClass = new HashMap<String, DexFileReader>();
			preLoad(wholeClass, zin, "");
			for (String s: wholeClass.keySet()) {
				System.out.println("[LogUtilAnalysis] catch APK:"+s);
			}
			DexContainer.initWholeClassesSimple(wholeClass.values());
			
			// Shared by every CodeFeatureVisitor of this APK: it maps a field type to the classes
			// that access a field of that type.
			Map<String, List<String>> usedClz = new HashMap<String, List<String>>();
			
			for (String dexName: wholeClass.keySet())
			{
				DexFileReader dfr = wholeClass.get(dexName);
				DexFileNode dfn = new DexFileNode();
				dfr.accept(dfn);
				
				// visit
				for (DexClassNode dcn: dfn.clzs) {
					ObfuscateFeatureCollector collector = new ObfuscateFeatureCollector(dcn);
					dcn.accept(collector);
					// DexClassNode.accept(DexClassVisitor) does not end the visit, and the collector fills its totals there
					collector.visitEnd();
					// One vector per class, and every method's CodeFeatureVisitor adds into it, so
					// the 16 slots hold class totals.
					List<Integer> vector = new ArrayList<Integer>();
					for (int i=0; i<16; i++)
						vector.add(0);
					if (dcn == null)
						continue;
					if (dcn.methods == null)
						continue;
					for (DexMethodNode dmn: dcn.methods) {
						CodeFeatureVisitor cfv = new CodeFeatureVisitor(dcn.className, usedClz, vector);
						if (dmn.codeNode != null)
							dmn.codeNode.accept(cfv);
					}
					
					// The feature is stored under the class name, so a later class with the same
					// name replaces an earlier one.
					collector.getFeature().setCodeVector(vector);
					str2Feature.put(dcn.className, collector.getFeature());
					for (ObfuscateFeatureCollector.MethodInfo mi: collector.currentMethods) {
						m2mi.put(mi.currentMethod, mi);
					}
				}
			}
			
			// For each method m, the owner of every method m uses records m as a caller; m's own
			// owner gains one useCount if any of those used methods is flagged useLogDirectly.
			for (Method m: m2mi.keySet()) {
				ClzFeature logFeature = str2Feature.get(m.getOwner());
				ObfuscateFeatureCollector.MethodInfo mi = m2mi.get(m);
			// Limits plusUse to one increment per method m: a method calling three flagged methods
			// still adds only 1.
			boolean used = false;
				for (Method usedMethod: mi.usedMethod) {
					ClzFeature lf = str2Feature.get(usedMethod.getOwner());
					// Used methods whose owner has no feature, meaning classes not defined in
					// these dex files, get no caller update.
					if (lf != null)
						lf.updateUsedMethod(m);
					
					ObfuscateFeatureCollector.MethodInfo usedMI = m2mi.get(usedMethod);
					if (usedMI == null)
						continue;
					if (usedMI.useLogDirectly && !used) {
						logFeature.plusUse();
						used = true;
					}
				}
			}
			
			// Baseline mode: both maps are written and the comparison below is skipped.
			if (printFeatureToFile) {
				System.out.println("true");
				printToFile(str2Feature, "oldFeature.txt");
				printToFile(usedClz, "oldUsedClz.txt");
				return;
			}
			
			// Reads the files written by the branch above in an earlier run. A missing file gives
			// an empty map, and each old class then prints as not in the baseline.
			Map<String, Object> map = loadFromFile("oldFeature.txt");
			Map<String, Object> usedClzMap = loadFromFile("oldUsedClz.txt");
			Set<String> oldSet = getOldClzs();
			
			for (String s : oldSet) {
				if (!map.containsKey(s)) {
					System.out.println(s + "---> not in the baseline");
					continue;
				}
				Object oldUsedClzStr = usedClzMap.get(s);
				List<String> oldUsedClz = new ArrayList<>();
				if(oldUsedClzStr != null)
					oldUsedClz = new Gson().fromJson(new Gson().toJson(oldUsedClzStr), List.class);
				System.out.println(s + "--->" + getClose(str2Feature, map, s, usedClz, oldUsedClz));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses one JSON Pair per line. The feature stays a generic Gson value, which callers rebuild
	 * with a toJson/fromJson round trip. A missing file prints a stack trace and returns an empty
	 * map.
	 */
	private Map<String, Object> loadFromFile(String fileName)
	{
		Map<String, Object> ret = new HashMap<String, Object>();
		
		try {
			FileInputStream fin = new FileInputStream(outDir + fileName);
			Scanner sc = new Scanner(fin);
			while(sc.hasNextLine()) {
				String line = sc.nextLine();
				Pair pair = Pair.gson.fromJson(line, Pair.class);
				ret.put(pair.key, pair.feature);
			}
			sc.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		
		return ret;
	}
	
	/**
	 * Relative to the working directory; both printToFile and loadFromFile build their paths from
	 * it.
	 */
	public static String outDir = "./output/logfeature/";
	/**
	 * One baseline line: Gson writes it as an object with key and feature fields, and the static
	 * gson field is not serialized.
	 */
	private static class Pair {
		String key;
		Object feature;
		Pair(String k, Object cf)
		{
			key = k;
			feature = cf;
		}
		
		private static final Gson gson = new Gson();
		
		String jsontify()
		{
			return gson.toJson(this);
		}
	}
	// print json
	private static void printToFile(Map<String, ?> map, String fileName) throws Exception {
		if (!new File(outDir).exists())
			new File(outDir).mkdirs();
		// append is false, so each run replaces the previous file; null values are skipped below.
		FileOutputStream fout = new FileOutputStream(outDir+fileName, false);
		System.out.println("[AntiObfuscate] printToFile:"+outDir+fileName);
		PrintStream ps = new PrintStream(fout);
		for (String key : map.keySet()) {
			if(map.get(key) == null)
				continue;
			ps.println(new Pair(key, map.get(key)).jsontify());
		}
		
		ps.close();
		fout.close();
	}
	
	
	// print not the json
	private void printLog8(ClzFeature f) {
		// Prints the class name, then the Inside ratios, the Use count and the Used counts, with
		// ||||| between groups and a comma after each value.
		StringBuilder sb = new StringBuilder();
		sb.append(f.clzName).append(" : ");
		sb.append(f.get11()).append(", ");
		sb.append(f.get12()).append(", ");
		sb.append(f.get13()).append(", ");
        sb.append("|||||");
		sb.append(f.get21()).append(", ");
        sb.append("|||||");
		sb.append(f.get31()).append(", ");
		sb.append(f.get32()).append(", ");
		System.out.println(sb);
	}
	
	/**
	 * Scores every current class against baseline class str as the calCos over all tags, plus
	 * vectorSim, plus a used-class similarity. Returns the kept entries as a line of score and
	 * name followed by the class's feature JSON.
	 */
	private String getClose(Map<String, ClzFeature> map, Map<String, Object> oldMap, String str, Map<String, List<String>> usedClzMap, List<String> oldUsedClz) {
		Object oldFeatureStr = oldMap.get(str);
		ClzFeature old = new Gson().fromJson(new Gson().toJson(oldFeatureStr), ClzFeature.class);
		
		StringBuilder ret = new StringBuilder();
		ArrayList<Tuple<Double, String, ClzFeature>> results = new ArrayList<Tuple<Double, String, ClzFeature>>();
		EnumSet<ClzFeature.TAG> tag = EnumSet.allOf(ClzFeature.TAG.class);
		for(String key: map.keySet()) {
			double val = map.get(key).calCos(old, tag);
			double sim = map.get(key).vectorSim(old);
			List<String> usedClz = usedClzMap.get(key);
			// Stays 0 when the candidate has no entry in the usage map.
			double usedSim = 0;
			//usedClz similarity
			if(usedClz != null && oldUsedClz != null){
				int usedSize = usedClz.size();
				int oldUsedSize = oldUsedClz.size();
				int size = 0;
				List<Double> usedSimArray = new ArrayList<Double>();
				// Only the first min(n, m) candidate used classes are compared, but the sum is
				// divided by max(n, m), so a length mismatch lowers the score. For example, with
				// n=2, m=4 and best sums 2.0 and 1.0: 3.0 / 2 / 4 = 0.375.
				if(usedSize < oldUsedSize)
					size = usedSize;
				else
					size = oldUsedSize;
					
				int maxSize = 1;
				if(usedSize > oldUsedSize)
					maxSize = usedSize;
				else
					maxSize =oldUsedSize;
				
				// best match of each used class against the old used classes
				for(int i = 0; i < size; i++) {
					// Each compared candidate class is matched against all m old used classes, and
					// its best cosine-plus-vectorSim sum is kept.
					ClzFeature f1 = map.get(usedClz.get(i));
					double max = 0;
					for(int j = 0; j < oldUsedSize; j++) {
						Object f2Str = oldMap.get(oldUsedClz.get(j));
						ClzFeature f2 = new Gson().fromJson(new Gson().toJson(f2Str), ClzFeature.class);
						
						double v = f1.calCos(f2, tag);
						double s = f1.vectorSim(f2);
						
						double sum = v + s;
						if(sum > max) {
							max = sum;
						}
					}
					
					usedSimArray.add(max);
				}
				

				
				for(int i = 0; i < usedSimArray.size(); i++) {
					usedSim += usedSimArray.get(i);
				}
				
				if(usedSimArray.size() != 0) {
					// Dividing by 2 accounts for the two similarities summed per match, so with
					// non-negative features usedSim stays between 0 and 1.
					usedSim = usedSim / 2 / maxSize;
				}
			}
			
			double total = val + sim + usedSim;
			limitedAdd(new Tuple<Double, String, ClzFeature>(total, key, map.get(key)), results);
		}
		
		for (Tuple<Double, String, ClzFeature> tuple: results) {
			
			ret.append(tuple.first).append(" ").append(tuple.second).append("\n")
            .append(new Gson().toJson(tuple.third)+"\n");
		}
		return ret.toString();
	}
	
	// keeps only the 20 best results, sorted by descending score
	private void limitedAdd(Tuple<Double, String, ClzFeature> tuple, ArrayList<Tuple<Double, String, ClzFeature>> results)
	{
		// Sorting starts only once the list passes 20 entries; with 20 or fewer candidates,
		// results keep insertion order.
		results.add(tuple);
		if (results.size() > 20) {
			Collections.sort(results, new Comparator<Tuple<Double, String, ClzFeature>>() {
				@Override
				public int compare(Tuple<Double,String,ClzFeature> arg0, Tuple<Double,String,ClzFeature> arg1) {
					// Puts higher scores first.
					return (arg1.first - arg0.first > 0) ? 1 : -1;
				}
			});
			// After the sort, index 20 holds the lowest of the 21 scores, so removing it keeps the
			// list at 20.
			results.remove(20);
		}
	}
	
	
	/**
	 * Walks the archive stream in order. A nested jar, zip or apk entry is read by a
	 * ZipInputStream wrapped around the same stream, recursing with the entry name appended to
	 * path.
	 */
	private void preLoad(Map<String, DexFileReader> wholeClass, ZipInputStream zin, String path) throws IOException {
		ZipEntry ze;
		while ((ze = zin.getNextEntry()) != null) {
			String entryName = ze.getName();
			if (entryName.endsWith(".dex")) {
				// Keys carry the enclosing archives: a top-level classes.dex becomes /classes.dex,
				// and one inside lib.jar becomes /lib.jar/classes.dex.
				wholeClass.put(path+"/"+entryName, new DexFileReader(zin));
			}
			
			if (entryName.endsWith(".jar") || entryName.endsWith(".zip") || entryName.endsWith("apk")) {
				// The inner stream is never closed, because closing it would close the outer
				// stream before its next entry.
				ZipInputStream zip = new ZipInputStream(zin);
				preLoad(wholeClass, zip, path+"/"+entryName);
			}
			zin.closeEntry();
		}
	}

	public static void main(String[] args) {
		String inputConf = "./conf/input.conf";
		Properties inputProp = FileUtil.loadProp(inputConf);
		List<String> dexes = FileUtil.getFilesFromRegx(inputProp
				.getProperty("InputApkPath"));
		System.out.println(dexes);
		AntiObfuscateAyalysis analysis = new AntiObfuscateAyalysis(dexes);
		
		// If the first path ends in .zip, every path goes straight to processApk; otherwise the
		// whole list is handed to processAll.
		if (dexes.get(0).endsWith(".zip")) {
			for (String dex: dexes)
				analysis.processApk(dex, LVOptimizer.OptimizeLevel.none);
		} else {
			analysis.processAll();
		}
		
	}
	
	/**
	 * Fixed at false here, so main compares against an existing baseline; setting it to true
	 * writes that baseline instead.
	 */
	private static boolean printFeatureToFile = false;
	
	/**
	 * Returns the eleven baseline class descriptors that processApk looks up and scores.
	 */
	private static Set<String> getOldClzs() {
		Set<String> set =  new HashSet<String>();
		set.add("Lc8/NMh;");
		set.add("Lc8/HJh;");
        set.add("Lc8/lOh;");
        set.add("Lc8/hOh;");
        set.add("Lc8/Rjd;");
        set.add("Lc8/ZTi;");
        set.add("Lc8/fEe;");
        set.add("Lc8/Ypl;");
        set.add("Lc8/RUk;");
        set.add("Lc8/sao;");
        set.add("Lc8/GNj;");
		return set;
	}
}
