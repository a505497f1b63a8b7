/*
 * Sits in front of a DexFileWriter and rewrites the opcode of each invoke statement, leaving
 * arguments and method unchanged. initMethods must run first: it gathers method ids from all class
 * nodes and numbers them, so that getID returns those numbers. Each invoke is first turned into
 * its plain form, then back into the range form when the plain 35c encoding cannot hold it. That
 * happens with more than five registers, a register above 15, or a method index above 0xffff, and
 * only when the registers are consecutive. The static instance lets compareIndex reach the
 * collector of the latest constructed fixer.
 */
package cn.edu.belriza.flowdroid.transformer;

import com.googlecode.d2j.Method;
import com.googlecode.d2j.dex.writer.DexFileWriter;
import com.googlecode.d2j.dex.writer.item.BaseItem;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.reader.InstructionFormat;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexCodeVisitor;
import com.googlecode.d2j.visitors.DexFileVisitor;
import com.googlecode.d2j.visitors.DexMethodVisitor;

import java.util.List;

public class DexRangeFixer extends DexFileVisitor {

	/**
	 * Overwritten by every constructor call; compareIndex throws NullPointerException if no fixer
	 * was built yet.
	 */
	private static DexRangeFixer instance;
	private MethodIdCollector methodIdCollector = new MethodIdCollector();

	public static void compareIndex(List<BaseItem> items){
		instance.methodIdCollector.compareIndex(items);
	}
	
	public DexRangeFixer(DexFileWriter dfw) {
		super(dfw);
		instance = this;
	}

	public void initMethods(List<DexClassNode> nodes) {
		for (DexClassNode node : nodes) {
			node.accept(methodIdCollector);
		}

		methodIdCollector.initID();
	}

	@Override
	public DexClassVisitor visit(int accessFlag, String name, String superClass, String[] itfClass) {
		DexClassVisitor ret = visitor.visit(accessFlag, name, superClass, itfClass);
		return new ClassRangeFixer(ret);
	}

	private class ClassRangeFixer extends DexClassVisitor {

		public ClassRangeFixer(DexClassVisitor classVisitor) {
			super(classVisitor);
		}

		public DexMethodVisitor visitMethod(int accessFlags, Method method) {
			return new MethodRangeFixer(visitor.visitMethod(accessFlags, method));
		}

	}

	private class MethodRangeFixer extends DexMethodVisitor {

		public MethodRangeFixer(DexMethodVisitor methodVisitor) {
			super(methodVisitor);
		}

		public DexCodeVisitor visitCode() {
			return new CodeRangeFixer(visitor.visitCode());
		}
	}

	private class CodeRangeFixer extends DexCodeVisitor {

		public CodeRangeFixer(DexCodeVisitor codeVisitor) {
			super(codeVisitor);
		}

		public void visitMethodStmt(Op op, int[] args, Method method) {
			Op newOp = toNotRange(op);
			boolean ranged = false;

			// Only invokes whose plain form uses format 35c are checked; any other statement
			// passes through with its opcode only normalized.
			if (newOp.format == InstructionFormat.kFmt35c) {
				if (args != null) {
					ranged |= (args.length > 5);
					// 0b1111 is 15, the highest register a 4-bit field holds; args {4, 20} set
					// ranged, but the loop below clears it because 20 is not 5.
					for (int i = 0; i < args.length; i++) {
						ranged |= (args[i] > 0b1111);
					}
				}
				ranged |= methodIdCollector.getID(method) > 0xffff;
				// The range form reads args[0], args[0]+1 and so on, so other registers keep the plain
				// form; its method index is 16 bits as well.
				for (int i = 1; ranged && args != null && i < args.length; i++)
					ranged = args[i] == args[0] + i;
				// For example, args {4,5,6,7,8,9} have six consecutive registers, so the plain
				// form is replaced by its range form.
				if (ranged)
					newOp = toRanged(newOp);
			}
			visitor.visitMethodStmt(newOp, args, method);
		}

		private Op toNotRange(Op op) {
			// Maps a range invoke to its plain one by subtracting the direct pair's opcode
			// distance, which holds only if both families share order and spacing.
			if (op.opcode >= Op.INVOKE_VIRTUAL_RANGE.opcode && op.opcode <= Op.INVOKE_INTERFACE_RANGE.opcode)
				return Op.OPS[op.opcode - (Op.INVOKE_DIRECT_RANGE.opcode - Op.INVOKE_DIRECT.opcode)];
			return op;
		}

		private Op toRanged(Op op) {
			// The inverse of toNotRange, adding the same opcode distance; non-invoke ops are
			// returned unchanged.
			if (op.opcode >= Op.INVOKE_VIRTUAL.opcode && op.opcode <= Op.INVOKE_INTERFACE.opcode) {
				return Op.OPS[op.opcode + (Op.INVOKE_DIRECT_RANGE.opcode - Op.INVOKE_DIRECT.opcode)];
			}
			return op;
		}
	}
}
