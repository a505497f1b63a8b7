package cn.edu.belriza.apiminier.analysis.taint;

import cn.edu.belriza.apiminier.analysis.AnalysisResult;
import cn.edu.belriza.apiminier.analysis.BasicBlock;

import com.googlecode.d2j.node.insn.ConstStmtNode;
import com.googlecode.d2j.node.insn.DexStmtNode;
import com.googlecode.d2j.node.insn.Stmt2RNode;
import com.googlecode.d2j.visitors.DexCodeVisitor;

/**
 * A block whose statements are replayed last first, each step carrying the facts of
 * getAnalysisResultInstance back over one statement.
 */
public abstract class TaintedBasicBlock extends BasicBlock {

	public TaintedBasicBlock(int id) {
		super(id);
	}

	public abstract AnalysisResult getAnalysisResultInstance();

	public void acceptBackward(DexCodeVisitor visitor) {
		for (int i = stmts.size() - 1; i >= 0; i--)
			stmts.get(i).accept(visitor);
	}

	/**
	 * Replays the statements backward into the visitor, and deletes each constant or move whose
	 * statement leaves the facts after it unchanged, from the block and from its method. Answers whether one was deleted.
	 */
	public boolean acceptBackwardAndDelete(DexCodeVisitor visitor) {
		boolean deleted = false;
		AnalysisResult after = getAnalysisResultInstance();
		for (int i = stmts.size() - 1; i >= 0; i--) {
			DexStmtNode stmt = stmts.get(i);
			stmt.accept(visitor);
			AnalysisResult before = after.merge(stmt);
			boolean pure = stmt instanceof ConstStmtNode || stmt instanceof Stmt2RNode && stmt.op.displayName.startsWith("move");
			if (pure && before.covers(after) && after.covers(before)) {
				stmts.remove(i);
				methodStmts.remove(stmt);
				deleted = true;
			}
			after = before;
		}
		return deleted;
	}
}
