package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.apiminier.analysis.livevariable.LVOptimizer.OptimizeLevel;

import java.util.EnumSet;
import java.util.List;

/**
 * Runs one analysis over a list of apks (or zips, or dex files), once for each optimize level.
 */
public abstract class ApkAnalysis {
	protected final List<String> apks;
	protected final EnumSet<OptimizeLevel> levels;

	/**
	 * The two flags and the output path belong to analyses that print or write their results;
	 * AntiObfuscateAyalysis passes false, false and null, and no analysis here reads them.
	 */
	public ApkAnalysis(List<String> apks, boolean printResult, boolean writeResult, String resultPath,
			EnumSet<OptimizeLevel> levels) {
		this.apks = apks;
		this.levels = levels;
	}

	protected abstract void processApk(String apk, OptimizeLevel level);

	public void processAll() {
		for (String apk : apks)
			for (OptimizeLevel level : levels)
				processApk(apk, level);
	}
}
