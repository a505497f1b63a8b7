/*
 * Counts the statements of dex method code by kind into a caller-supplied list, one fixed slot per
 * kind, and records which classes access fields of which types. Counts accumulate across every
 * visitor given the same vector and map. The list must already hold at least 16 entries, because
 * each callback updates its index with set.
 */
package cn.edu.belriza.flowdroid.analysis.antiobs;

import com.googlecode.d2j.DexLabel;
import com.googlecode.d2j.Field;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexCodeVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CodeFeatureVisitor extends DexCodeVisitor {
	
	public List<Integer> vector;
	
	public Map<String, List<String>> usedClz;
	
	public String clzName;
	
	CodeFeatureVisitor(String clzName_, Map<String, List<String>> usedClz_, List<Integer> vector_) {
		super();
		this.clzName = clzName_;
		this.usedClz = usedClz_;
		this.vector = vector_;
	}

	/**
	 * Try/catch ranges are not counted; they are only passed on to the wrapped visitor when one
	 * exists.
	 */
	@Override
	public void visitTryCatch(DexLabel start, DexLabel end,
			DexLabel[] handler, String[] type) {
		if(visitor != null)
			visitor.visitTryCatch(start, end, handler, type);
	}

	/**
	 * Slot 0 adds the register total rather than 1, so it grows with method size.
	 */
	public void visitRegister(int total) {
		vector.set(0 ,(vector.get(0) + total));
	}

	public void visitStmt2R1N(Op op, int distReg, int srcReg, int content) {
		vector.set(1, vector.get(1)+1);
	}

	public void visitStmt3R(Op op, int a, int b, int c) {
		vector.set(2, vector.get(2)+1);
	}

	public void visitTypeStmt(Op op, int a, int b, String type) {
		vector.set(3, vector.get(3)+1);
	}

	public void visitConstStmt(Op op, int ra, Object value) {
		vector.set(4, vector.get(4)+1);
	}

	public void visitFillArrayDataStmt(Op op, int ra, Object array) {
		vector.set(5, vector.get(5)+1);
	}

	@Override
	public void visitFieldStmt(Op op, int a, int b, Field field) {
		// Slot 11 counts field accesses, and the field's type is also recorded in usedClz.
		vector.set(11, vector.get(11)+1);
	
		
		String type = field.getType();
		
		addType(type);
	}

	public void visitFilledNewArrayStmt(Op op, int[] args, String  type) {
		vector.set(6, vector.get(6)+1);

	}

	public void visitJumpStmt(Op op, int a, int b, DexLabel label) {
		vector.set(7, vector.get(7)+1);
	}

	public void visitLabel(DexLabel label) {
		vector.set(8, vector.get(8)+1);
	}

	public void visitSparseSwitchStmt(Op op, int ra, int[] cases,  DexLabel[] labels) {
		vector.set(9, vector.get(9)+1);
	}

	@Override
	public void visitMethodStmt(Op op, int[] args, Method method) {
		vector.set(10, vector.get(10)+1);
	}

	public void visitStmt2R(Op op, int a, int b) {
		vector.set(12, vector.get(12)+1);
	}

	public void visitStmt0R(Op op) {
		vector.set(13, vector.get(13)+1);
	}

	public void visitStmt1R(Op op, int reg) {
		vector.set(14, vector.get(14)+1);
	}

	public void visitPackedSwitchStmt(Op op, int aA, int first_case,  DexLabel[] labels) {
		vector.set(15, vector.get(15)+1);
	}
	
	// records that clzName uses the given field type
	private void addType(String type){
		// Lists each class once per type: two field accesses of type Ljava/lang/String; in class
		// A, then one in B, leave that key mapped to [A, B].
		if(usedClz.containsKey(type)) {
			List<String> temp = usedClz.get(type);
			if(!temp.contains(clzName)) {
				temp.add(clzName);
			}
		} else{
			List<String> temp = new ArrayList<String>();
			temp.add(clzName);
			usedClz.put(type, temp);
		}
	}
	
	
}
