/*
 * Records every string in a compiled class that names a com.tencent package in dotted or slash
 * form. The strings come from constants loaded by ldc and from the owners of method and field
 * instructions. Each method gets its own method visitor, but all of them add into one shared set,
 * which drops duplicates and is emptied when the next class header is visited. main runs the
 * collector on one class resource and prints what it found.
 */
package cn.edu.belriza.flowdroid.analysis.antiobs;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class UseTencentCollector extends ClassVisitor{
    Set<String> depended = new HashSet<>();
    String clzName;

    public UseTencentCollector(int api) {
        super(api);
    }

    @Override
    public void visit(int apiLevel, int access, String name, String signature, String superName, String[] interfaces){
        clzName = name;
        // Clearing here means a reused collector reports only the most recent class.
        depended.clear();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return new UseTencentMV(Opcodes.ASM4);
    }

    private class UseTencentMV extends MethodVisitor {
        public UseTencentMV(int api) {
            super(api);
        }

        @Override
        public void visitLdcInsn(Object cst){
            // Only String constants can match; numbers, types and other ldc operands are ignored.
            if(cst != null && cst instanceof String) collect((String)cst);
        }

        private void collect(String str){
            // Checking both separators catches names written with dots as well as internal names
            // written with slashes, such as instruction owners.
            if(str.contains("com.tencent") || str.contains("com/tencent")) depended.add(str);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc) {
            collect(owner);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc){
            collect(owner);
        }
    }

    public static Set<String> getJarClzs(String filePath){
        return null;
    }

    public static void main(String[] args) throws Exception {
        String clzName = "cn/edu/belriza/apiminier/transformer/wx/WxPatchV22$MethodForger.class";
        ClassReader cr = new ClassReader(ClassLoader.getSystemClassLoader().getResourceAsStream(clzName));
        UseTencentCollector uc = new UseTencentCollector(Opcodes.ASM4);
        cr.accept(uc,0);
        uc.printInfo();

    }

    private void printInfo(){
        System.out.println("=======clz:"+clzName+"=======");
        for(String str: depended) System.out.println(str);
    }


}
