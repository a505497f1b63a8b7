/*
 * Abstract per-statement analysis result over dex code: subclasses combine it with statements or
 * successor results, test coverage, print and copy.
 */
package cn.edu.belriza.apiminier.analysis;

import com.googlecode.d2j.node.insn.DexStmtNode;

public abstract class AnalysisResult {

	abstract public   AnalysisResult merge(DexStmtNode stmtAt);

	abstract public void printResult();

	abstract public boolean covers(AnalysisResult successor_lv);

	abstract public void mergeResult(AnalysisResult successor_lv);

	@Override
	abstract public AnalysisResult clone();
}
