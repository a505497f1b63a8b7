/*
 * Widens move instructions in every visited method body when either of their two registers is
 * above 15. For each method, the class visitor returns a wrapper whose code visitor swaps MOVE,
 * MOVE_WIDE or MOVE_OBJECT for its /16 form before forwarding to the next visitor.
 */
package cn.edu.belriza.apiminier.transformer;

import com.googlecode.d2j.Method;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexCodeVisitor;
import com.googlecode.d2j.visitors.DexMethodVisitor;

public class MoveOpFixer extends BasicTransformer {

    public MoveOpFixer(DexClassVisitor cv) {
        super(cv);
    }

    public class MoveOpCodeFixer extends DexCodeVisitor {

        public MoveOpCodeFixer(DexCodeVisitor cv) {
            super(cv);
        }

        @Override
        public void visitStmt2R(Op op, int regA, int regB) {

            // the short move forms only address registers 0..15; other opcodes pass unchanged
            if ((regB > 15 || regA > 15) && fixMove(op) != op) {

                // Widening to the /16 form keeps both register numbers encodable.
                visitor.visitStmt2R(fixMove(op), regA, regB);

                System.out.println("Fix Op");

                // The flag lives on the outer transformer, so one widened move in any method marks
                // the class as modified.
                MoveOpFixer.this.setIsModified(true);

            } else {
                visitor.visitStmt2R(op, regA, regB);
            }
        }

        /**
         * Returning op itself for other opcodes lets the caller test for a wider form; for
         * example, MOVE with registers 3 and 20 becomes MOVE_16.
         */
        private Op fixMove(Op op) {
            switch (op) {
                case MOVE:
                    return Op.MOVE_16;
                case MOVE_WIDE:
                    return Op.MOVE_WIDE_16;
                case MOVE_OBJECT:
                    return Op.MOVE_OBJECT_16;
                default:
                    return op;
            }
        }
    }

    @Override
    public DexMethodVisitor visitMethod(int accessFlags, Method method) {
        return new DexMethodVisitor(visitor.visitMethod(accessFlags, method)) {
            @Override
            public DexCodeVisitor visitCode() {
                // The fixer wraps the downstream code visitor, so each instruction is forwarded
                // once, widened or not.
                return new MoveOpCodeFixer(visitor.visitCode());
            }
        };
    }
}
