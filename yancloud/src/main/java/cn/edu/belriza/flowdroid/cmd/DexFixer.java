/*
 * Rewrites each .dex file in a fixed directory so that quick field and method instructions become
 * their non-quick forms, and writes the result under the same file name in its newdex
 * subdirectory. For each method with code, the statements are replayed through DexCodeFixer into a
 * fresh DexCodeNode, whose statement list then replaces the original. One try block wraps the
 * whole loop, so the first exception, such as a missing newdex directory or an op without a
 * non-quick form, stops all remaining files.
 */
package cn.edu.belriza.flowdroid.cmd;

import com.googlecode.d2j.Field;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.dex.writer.DexFileWriter;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.node.DexCodeNode;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.reader.DexFileReader;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexCodeVisitor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumSet;

public class DexFixer {

    public static void main(String[] args){
        try{
            File dir = new File("/Volumes/Workspace/Gradle/dextra/dexes");
            for(File f:dir.listFiles()){
                if(!f.getAbsolutePath().endsWith(".dex")) continue;
                DexFileReader dfr = new DexFileReader(f);


                String target = f.getName();
                System.out.println(target);
                // Opened with append false, it creates or truncates the output before the dex is
                // parsed, so a failure later for this file leaves it empty.
                FileOutputStream fout = new FileOutputStream(new File(dir.getAbsolutePath()+"/newdex/", target), false);

                DexFileNode dfn = new DexFileNode();
                dfr.accept(dfn);

                for (DexClassNode dcn : dfn.clzs) {
                    if (dcn.methods == null) {
                        continue;
                    }

                    for (DexMethodNode dmn : dcn.methods) {
                        if (dmn.codeNode == null) {
                            continue;
                        }
                        fixInsn(dmn.codeNode);
                    }
                }

                DexFileWriter dfw = new DexFileWriter();
                dfn.accept(dfw);
                fout.write(dfw.toByteArray());

                fout.close();
            }

        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    
    /**
     * Methods without statements are left alone; only the statement list is copied back, and the
     * rest of the code node is kept as it was.
     */
    private static void fixInsn(DexCodeNode codeNode) {
		if (codeNode.stmts != null) {
			DexCodeNode dcn = new DexCodeNode();
			dcn.stmts.clear();
			DexCodeFixer dcf = new DexCodeFixer(dcn);
			// Statement kinds without an override in DexCodeFixer are forwarded unchanged by the
			// base visitor to the new node.
			codeNode.accept(dcf);
			codeNode.stmts.clear();
			codeNode.stmts.addAll(dcn.stmts);
		}
	}
    private static class DexCodeFixer extends DexCodeVisitor {

		public DexCodeFixer(DexCodeVisitor cv) {
			super(cv);
		}

		@Override
		public void visitFieldStmt(Op op, int a, int b, Field field) {
			if (this.visitor != null)
				if(op.displayName.contains("quick")){
					this.visitor.visitFieldStmt(fixFieldOp(op), a, b, field);
				}else{
					this.visitor.visitFieldStmt(op, a, b, field);
				}
		}

		/**
		 * Returns the Op named as the quick one without "-quick": iget-wide-quick gives iget-wide,
		 * and invoke-virtual-quick/range gives invoke-virtual/range.
		 */
		private Op fixFieldOp(Op op) {
			String displayName = op.displayName;
			for (Op possible : EnumSet.allOf(Op.class)) {
				String name = possible.displayName;
				if (displayName.replace("-quick", "").equals(name))
					return possible;
			}

			// Propagates out to the catch in main, which ends processing of all remaining files.
			throw new IllegalStateException("No slow op for:" + op.displayName);
		}

		@Override
		public void visitMethodStmt(Op op, int[] args, Method method) {
			if (this.visitor != null)
				if(op.displayName.contains("quick")){
					// Quick invoke ops are mapped by the same name rule as field ops.
					this.visitor.visitMethodStmt(fixFieldOp(op), args, method);
				}else{
					this.visitor.visitMethodStmt(op, args, method);
				}

		}

	}
        
}
