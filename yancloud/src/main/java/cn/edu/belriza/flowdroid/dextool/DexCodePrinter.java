package cn.edu.belriza.flowdroid.dextool;

import com.googlecode.d2j.DexLabel;
import com.googlecode.d2j.Field;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexCodeVisitor;

import java.util.Arrays;

/**
 * Prints each statement it is shown on System.out, one line each: the op's name, its registers
 * as vN, then its operand. With printLabels the labels are printed too.
 */
public class DexCodePrinter extends DexCodeVisitor {
	private final boolean printLabels;

	public DexCodePrinter(boolean printLabels) {
		this.printLabels = printLabels;
	}

	private static void print(Op op, Object operand, int... regs) {
		StringBuilder sb = new StringBuilder(op.displayName);
		for (int r : regs)
			sb.append(" v").append(r);
		if (operand != null)
			sb.append(" ").append(operand instanceof Object[] ? Arrays.toString((Object[]) operand) : operand);
		System.out.println(sb);
	}

	@Override
	public void visitLabel(DexLabel label) {
		if (printLabels)
			System.out.println(label + ":");
	}

	@Override
	public void visitStmt0R(Op op) {
		print(op, null);
	}

	@Override
	public void visitStmt1R(Op op, int reg) {
		print(op, null, reg);
	}

	@Override
	public void visitStmt2R(Op op, int a, int b) {
		print(op, null, a, b);
	}

	@Override
	public void visitStmt2R1N(Op op, int distReg, int srcReg, int content) {
		print(op, content, distReg, srcReg);
	}

	@Override
	public void visitStmt3R(Op op, int a, int b, int c) {
		print(op, null, a, b, c);
	}

	@Override
	public void visitTypeStmt(Op op, int a, int b, String type) {
		print(op, type, a, b);
	}

	@Override
	public void visitConstStmt(Op op, int ra, Object value) {
		print(op, value, ra);
	}

	@Override
	public void visitFillArrayDataStmt(Op op, int ra, Object array) {
		print(op, array, ra);
	}

	@Override
	public void visitFieldStmt(Op op, int a, int b, Field field) {
		print(op, field, a, b);
	}

	@Override
	public void visitFilledNewArrayStmt(Op op, int[] args, String type) {
		print(op, type, args);
	}

	@Override
	public void visitJumpStmt(Op op, int a, int b, DexLabel label) {
		print(op, label, a, b);
	}

	@Override
	public void visitSparseSwitchStmt(Op op, int ra, int[] cases, DexLabel[] labels) {
		print(op, Arrays.toString(cases) + " " + Arrays.toString(labels), ra);
	}

	@Override
	public void visitPackedSwitchStmt(Op op, int aA, int first_case, DexLabel[] labels) {
		print(op, first_case + " " + Arrays.toString(labels), aA);
	}

	@Override
	public void visitMethodStmt(Op op, int[] args, Method method) {
		print(op, method, args);
	}
}
