/*
 * Derives per-class statistics from one dex class as d2j visits it. Each visited method gets a
 * FeatureMethodCollector, whose code visitor records instructions and invoked methods into a
 * MethodInfo. visitEnd then folds the list of MethodInfo objects into the ClzFeature that
 * getFeature returns. Constructors and static initialisers are still visited and counted into
 * their own MethodInfo, but they are left out of the list, so they never reach the class totals,
 * which are complete only after visitEnd.
 */
package cn.edu.belriza.flowdroid.analysis.antiobs;

import cn.edu.belriza.flowdroid.cmd.LogCallConf;

import com.googlecode.d2j.DexLabel;
import com.googlecode.d2j.Field;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexCodeVisitor;
import com.googlecode.d2j.visitors.DexMethodVisitor;

import java.util.ArrayList;
import java.util.List;

public class ObfuscateFeatureCollector extends DexClassVisitor {

    DexClassNode currentNode;
    ClzFeature clzFeature;
    /**
     * Ordinary methods in visit order; updateLogFeature reads only this list.
     */
    public List<MethodInfo> currentMethods;
    int usedCount;

    public ObfuscateFeatureCollector(DexClassNode dcn){
        currentNode = dcn;
        clzFeature = new ClzFeature(dcn.className);
        currentMethods = new ArrayList<>();
    }

    /**
     * Each call returns a fresh collector, so every method keeps its own counters; the access
     * flags are passed along but not used.
     */
    public DexMethodVisitor visitMethod(int access, Method m) {

        return new FeatureMethodCollector(access, m);
    }

    public void visitEnd(){
        updateLogFeature();
    }

    /**
     * Adds onto the existing totals instead of resetting them, so a second call would double
     * instructionCount and useCount while methodCount stays right. Example: methods with
     * useInsideCount 1, 2 and 2 give useInsideOnceCount 1 and useInsideTwiceCount 2; a method with
     * 3 self-calls adds to neither.
     */
    private void updateLogFeature(){
        clzFeature.methodCount = currentMethods.size();
        for(MethodInfo info: currentMethods){
            clzFeature.instructionCount += info.instructionNum;
            clzFeature.useInsideOnceCount += info.useInsideCount == 1 ? 1 : 0;
            clzFeature.useInsideTwiceCount += info.useInsideCount == 2 ? 1 : 0;
            clzFeature.useCount += info.methodInvokeNum;
        }
    }




    private class FeatureMethodCollector extends DexMethodVisitor{

        MethodInfo methodInfo;

        public FeatureMethodCollector(int access, Method m){
            // A MethodInfo is made for every method so the code visitor below always has a target,
            // even when the method is not listed.
            methodInfo = new MethodInfo(m);
            if(m.getName().equals("<init>")||m.getName().equals("<clinit>")){}
            else {
                currentMethods.add(methodInfo);
            }
        }

        @Override
        public DexCodeVisitor visitCode(){
            // Only the statement kinds overridden here raise the instruction count; callbacks
            // without an override here add nothing.
            return new DexCodeVisitor(){
                @Override
                public void visitMethodStmt(Op op, int[] registers, Method method){
                    methodInfo.addUsedMethod(method);
                    methodInfo.addInstruction();
                }

                @Override
                public void visitJumpStmt(Op op, int a, int b, DexLabel label){
                    methodInfo.addInstruction();
                }


                @Override
                public void visitFieldStmt(Op op, int a, int b, Field field){
                    methodInfo.addInstruction();
                }

                @Override
                public void visitTypeStmt(Op op, int a, int b, String type){
                    methodInfo.addInstruction();
                }

                @Override
                public void visitConstStmt(Op op, int a, Object cst){
                    methodInfo.addInstruction();
                }

                @Override
                public void visitFilledNewArrayStmt(Op op, int[] registers, String type){
                    methodInfo.addInstruction();
                }

                @Override
                public void visitSparseSwitchStmt(Op op, int a, int[] cases, DexLabel[] labels){
                    methodInfo.addInstruction();
                }

                @Override
                public void visitStmt2R(Op op, int a, int b){
                    methodInfo.addInstruction();
                }

                @Override
                public void visitStmt1R(Op op, int a){
                    methodInfo.addInstruction();

                }

                @Override
                public void visitPackedSwitchStmt(Op op, int a, int b, DexLabel[] labels){
                    methodInfo.addInstruction();
                }
            };
        }
    }

    public class MethodInfo{
        /**
         * Counts call statements whose target has the same owner class as this method, per call,
         * so calling one sibling twice gives 2.
         */
        public int useInsideCount;
        public Method currentMethod;
        public List<Method> usedMethod;
        public boolean useLogDirectly;

        private int instructionNum;
        private int methodInvokeNum;


        public MethodInfo(Method m){
            currentMethod = m;
            usedMethod = new ArrayList<>();
            useLogDirectly = false;
            methodInvokeNum = 0;
            instructionNum = 0;
            useInsideCount = 0;
        }
        public void addInstruction(){instructionNum++;}
        /**
         * Example: a method in LFoo; that calls LFoo;->a twice and one listed system logger once
         * ends with methodInvokeNum 3, all three targets in usedMethod in order, useInsideCount 2
         * and useLogDirectly true.
         */
        public void addUsedMethod(Method m){
            usedMethod.add(m);
            methodInvokeNum++;
            if(LogCallConf.SystemLogger.contains(m.getOwner())) useLogDirectly = true;
            if(m.getOwner().equals(currentMethod.getOwner())) useInsideCount += 1;
        }
        public void addUsedField(Field f){
            // The name test is a substring check, so it accepts any field name contained in
            // "out|err", which includes out and err.
            if(f.getOwner().equals("Ljava/lang/System;") && "out|err".contains(f.getName())) useLogDirectly = true;
        }
    }

    public ClzFeature getFeature(){
        return clzFeature;
    }

}
