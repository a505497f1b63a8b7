package cn.edu.belriza.apiminier.transformer.wx;

import cn.edu.belriza.apiminier.transformer.BasicTransformer;

import com.googlecode.d2j.Method;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexCodeVisitor;
import com.googlecode.d2j.visitors.DexMethodVisitor;

/**
 * Patches a WeChat dex: each method is forged without its calls into WeChat's own log class.
 * Compiled for Java 8 (see the pom), so that UseTencentCollector's ASM4 visitor reads MethodForger.
 */
public class WxPatchV22 extends BasicTransformer {
	static final String WX_LOG = "Lcom/tencent/mm/sdk/platformtools/Log;";

	public WxPatchV22(DexClassVisitor cv) {
		super(cv);
	}

	public class MethodForger extends DexCodeVisitor {

		public MethodForger(DexCodeVisitor cv) {
			super(cv);
		}

		/** Drops the void calls into WeChat's log class; every other call is passed on. */
		@Override
		public void visitMethodStmt(Op op, int[] args, Method method) {
			if (method.getOwner().equals(WX_LOG) && method.getReturnType().equals("V")) {
				System.out.println("[WxPatchV22] drop " + method);
				WxPatchV22.this.setIsModified(true);
			} else {
				visitor.visitMethodStmt(op, args, method);
			}
		}
	}

	@Override
	public DexMethodVisitor visitMethod(int accessFlags, Method method) {
		return new DexMethodVisitor(visitor.visitMethod(accessFlags, method)) {
			@Override
			public DexCodeVisitor visitCode() {
				return new MethodForger(visitor.visitCode());
			}
		};
	}
}
