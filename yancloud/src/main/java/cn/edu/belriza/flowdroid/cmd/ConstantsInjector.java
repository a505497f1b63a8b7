package cn.edu.belriza.flowdroid.cmd;

import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

public class ConstantsInjector {

	/**
	 * Builds class cn/edu/belriza/apiminier/Constants with one public static String field per map
	 * entry. Each value becomes the field's ConstantValue, and field order follows map iteration.
	 */
	public static byte[] inject(Map<String, String> constants) {
		System.out.println("[ConstantsInjector] startInject");
		ClassNode cn = new ClassNode(); 
		cn.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC + Opcodes.ACC_SUPER, "cn/edu/belriza/apiminier/Constants", null,
				"java/lang/Object", null);

		for (String key : constants.keySet()) {
			cn.visitField(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, key, "Ljava/lang/String;", null, constants.get(key));
		}
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		cn.accept(cw);
		return cw.toByteArray();
	}
}
