package cn.edu.belriza.apiminier.analysis.livevariable;

import cn.edu.belriza.apiminier.analysis.AnalysisResult;

import com.googlecode.d2j.DexLabel;
import com.googlecode.d2j.Field;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.node.insn.DexStmtNode;
import com.googlecode.d2j.visitors.DexCodeVisitor;

import java.util.TreeSet;

/**
 * Backward facts of a register's value: the registers that are written again before they are read
 * (their value is dead). A fresh result knows of no such register.
 */
public class AliasResult extends AnalysisResult {
	final TreeSet<Integer> dead = new TreeSet<Integer>();

	/**
	 * The facts before stmtAt, given these facts after it: its target register is written, so its
	 * old value is dead; each register it reads is not.
	 */
	@Override
	public AnalysisResult merge(DexStmtNode stmtAt) {
		final AliasResult before = clone();
		stmtAt.accept(new DexCodeVisitor() {
			void def(int reg, int... uses) {
				before.dead.add(reg);
				use(uses);
			}

			void use(int... regs) {
				for (int r : regs)
					before.dead.remove(r);
			}

			@Override
			public void visitConstStmt(Op op, int a, Object value) {
				def(a);
			}

			@Override
			public void visitStmt1R(Op op, int a) {
				if (op.displayName.startsWith("move"))
					def(a);
				else
					use(a);
			}

			@Override
			public void visitStmt2R(Op op, int a, int b) {
				if (op.displayName.contains("2addr"))
					def(a, a, b);
				else
					def(a, b);
			}

			@Override
			public void visitStmt2R1N(Op op, int a, int b, int n) {
				def(a, b);
			}

			@Override
			public void visitStmt3R(Op op, int a, int b, int c) {
				if (op.displayName.startsWith("aput"))
					use(a, b, c);
				else
					def(a, b, c);
			}

			@Override
			public void visitFieldStmt(Op op, int a, int b, Field field) {
				if (op.displayName.startsWith("iget"))
					def(a, b);
				else if (op.displayName.startsWith("sget"))
					def(a);
				else if (op.displayName.startsWith("iput"))
					use(a, b);
				else
					use(a);
			}

			@Override
			public void visitTypeStmt(Op op, int a, int b, String type) {
				if (op == Op.CHECK_CAST)
					use(a);
				else if (op == Op.NEW_INSTANCE)
					def(a);
				else
					def(a, b);
			}

			@Override
			public void visitMethodStmt(Op op, int[] args, Method method) {
				use(args);
			}

			@Override
			public void visitFilledNewArrayStmt(Op op, int[] args, String type) {
				use(args);
			}

			@Override
			public void visitJumpStmt(Op op, int a, int b, DexLabel label) {
				if (op.displayName.startsWith("if-") && op.displayName.endsWith("z"))
					use(a);
				else if (op.displayName.startsWith("if-"))
					use(a, b);
			}

			@Override
			public void visitPackedSwitchStmt(Op op, int a, int firstCase, DexLabel[] labels) {
				use(a);
			}

			@Override
			public void visitSparseSwitchStmt(Op op, int a, int[] cases, DexLabel[] labels) {
				use(a);
			}

			@Override
			public void visitFillArrayDataStmt(Op op, int a, Object array) {
				use(a);
			}
		});
		return before;
	}

	@Override
	public void printResult() {
		System.out.println("[AliasResult] dead:" + dead);
	}

	/** True when these facts claim no more dead registers than the successor's. */
	@Override
	public boolean covers(AnalysisResult successor_lv) {
		return ((AliasResult) successor_lv).dead.containsAll(dead);
	}

	/** A register is dead after a branch only when it is dead on every successor. */
	@Override
	public void mergeResult(AnalysisResult successor_lv) {
		dead.retainAll(((AliasResult) successor_lv).dead);
	}

	@Override
	public AliasResult clone() {
		AliasResult ret = new AliasResult();
		ret.dead.addAll(dead);
		return ret;
	}
}
