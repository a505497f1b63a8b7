/*
 * Wraps a class visitor and passes every method and code stream through, rewriting each plain GOTO
 * to GOTO_16, which carries a 16-bit branch offset instead of an 8-bit one. Other jumps pass
 * unchanged. When the downstream visitor is null, the adapters return null for methods and code,
 * and jump statements are dropped.
 */
package cn.edu.belriza.flowdroid.transformer;

import com.googlecode.d2j.DexLabel;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexCodeVisitor;
import com.googlecode.d2j.visitors.DexMethodVisitor;

public class JumpRefactorAdapter extends DexClassVisitor {

	public JumpRefactorAdapter(final DexClassVisitor v) {
		super(v);
	}
	
	@Override
	public DexMethodVisitor visitMethod(int accessFlags, Method method) {
	   	// Returning null here, instead of wrapping null, tells the caller to skip this method.
	   	if (visitor == null) {
    		return null;
    	}
    	return new JumpRefactorMethodAdapter(visitor.visitMethod(accessFlags, method));
	}
	  
	private static class JumpRefactorMethodAdapter extends DexMethodVisitor {
		public JumpRefactorMethodAdapter(DexMethodVisitor v) {
			super(v);
		}

		@Override
		public DexCodeVisitor visitCode() {
        	if (visitor == null) {
        		return null;
        	}
			return new JumpRefactorCodeAdapter(visitor.visitCode());
		}
	}
  
	private static class JumpRefactorCodeAdapter extends DexCodeVisitor {
		public JumpRefactorCodeAdapter(DexCodeVisitor v) {
			super(v);
		}
		
		@Override
		public void visitJumpStmt(Op op, int a, int b, DexLabel label) {
        	if(visitor != null){
        		// Widening every goto keeps a branch reachable if later code changes push its
        		// target beyond the 8-bit range.
        		if(op == Op.GOTO)
        			op = Op.GOTO_16;
        		visitor.visitJumpStmt(op, a, b, label);
        	}
		}
	}
}
