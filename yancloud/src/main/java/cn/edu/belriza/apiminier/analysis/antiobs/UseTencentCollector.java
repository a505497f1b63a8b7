/*
 * Scans a compiled class with ASM and records every string constant and every method or field
 * owner that mentions the com.tencent package in dotted or slash form. visit resets the set, so it
 * holds one class at a time, and main reads one class from the classpath and prints what was
 * found.
 */
package cn.edu.belriza.apiminier.analysis.antiobs;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class UseTencentCollector extends ClassVisitor {
	Set<String> depended = new HashSet<>();
	String clzName;

	public UseTencentCollector(int api) {
		super(api);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.clzName = name;
		// Clearing here keeps results from an earlier class out of this one when the visitor is
		// reused.
		depended.clear();
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// Each method gets a fresh visitor, but all of them add to the outer depended set.
		return new UseTencentMV(Opcodes.ASM4);
	}

	private class UseTencentMV extends MethodVisitor {

		public UseTencentMV(int api) {
			super(api);
		}

		@Override
		public void visitLdcInsn(Object cst) {
			// Only String constants are checked; numbers, types and other constants are ignored.
			if (cst == null || !(cst instanceof String))
				return;
			collect((String) cst);
		}

		/**
		 * 
		 * @param text
		 *            refTo String
		 */
		private void collect(String text) {
			// Both forms are tested because string literals use dots while owners arrive as
			// slash-separated internal names.
			if (text.contains("com.tencent") || text.contains("com/tencent"))
				depended.add(text);
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String desc) {
			collect(owner);
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String desc) {
			collect(owner);
		}
	}

	public static Set<String> getJarClzs(String path) {
		return null;
	}

	public static void main(String[] args) throws Exception {
		String clzName = "cn/edu/belriza/apiminier/transformer/wx/WxPatchV22$MethodForger.class";
		// The class file is read as a resource, so it must be on the system class loader's path.
		ClassReader cr = new ClassReader(ClassLoader.getSystemClassLoader().getResourceAsStream(clzName));
		UseTencentCollector uc = new UseTencentCollector(Opcodes.ASM4);
		cr.accept(uc, 0);
		uc.printInfo();
	}

	private void printInfo() {
		System.out.println("=======clz:" + clzName + "=======");
		for (String str : depended)
			System.out.println(str);
	}
}
