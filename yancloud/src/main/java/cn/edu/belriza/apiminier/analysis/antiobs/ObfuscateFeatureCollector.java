/*
 * Gathers size and call statistics for one dex class as it is visited, to fill a ClzFeature.
 * visitMethod hands each method to a FeatureMethodCollector whose code visitor counts statements
 * and records invoked methods in a MethodInfo; methods other than constructors and static
 * initialisers are kept in currentMethods. visitEnd then sums these per-method figures into the
 * class feature, so getFeature is meaningful only after the class has been fully visited.
 */
package cn.edu.belriza.apiminier.analysis.antiobs;

import cn.edu.belriza.flowdroid.analysis.antiobs.ClzFeature;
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
	public List<MethodInfo> currentMethods;
	int usedCount;

	public ObfuscateFeatureCollector(DexClassNode dcn) {
		currentNode = dcn;
		clzFeature = new ClzFeature(dcn.className);
		currentMethods = new ArrayList<>();
	}

	@Override
	public DexMethodVisitor visitMethod(int accessFlags, Method method) {
		return new FeatureMethodCollector(accessFlags, method);
	}

	@Override
	public void visitEnd() {
		updateLogFeature();
	}

	/**
	 * methodCount excludes <init> and <clinit>; the once and twice counters count methods, not
	 * calls: with useInsideCount values 1, 2 and 3, each counter rises by one and the 3 adds
	 * nothing. All figures are added to the ClzFeature's existing values.
	 */
	private void updateLogFeature() {
		clzFeature.methodCount = currentMethods.size();
		for (MethodInfo info : currentMethods) {
			clzFeature.instructionCount += info.instructionNum;
			clzFeature.useInsideOnceCount += info.useInsideCount == 1 ? 1 : 0;
			clzFeature.useInsideTwiceCount += info.useInsideCount == 2 ? 1 : 0;
			clzFeature.useCount += info.methodInvokeNum;
		}
	}

	private class FeatureMethodCollector extends DexMethodVisitor {

		MethodInfo methodInfo;

		/**
		 * Constructors and static initialisers still get a MethodInfo that receives their
		 * statements, but it is never added to currentMethods, so they drop out of the totals.
		 */
		public FeatureMethodCollector(int accessFlags, Method method) {

			methodInfo = new MethodInfo(method);
			if (method.getName().equals("<init>") || method.getName().equals("<clinit>"))
				return;
			currentMethods.add(methodInfo);
		}

		@Override
		public DexCodeVisitor visitCode() {
			// Only the statement kinds overridden here add one instruction each; invoke statements
			// also record the callee.
			return new DexCodeVisitor() {
				public void visitFieldStmt(Op op, int a, int b, Field field) {

					methodInfo.addInstruction();

				}

				public void visitMethodStmt(Op op, int[] registers, Method method) {
					methodInfo.addUsedMethod(method);
					methodInfo.addInstruction();
				}

				public void visitStmt1R(Op op, int a) {
					methodInfo.addInstruction();
				}

				public void visitStmt2R(Op op, int a, int b) {
					methodInfo.addInstruction();
				}

				public void visitJumpStmt(Op op, int a, int b, DexLabel label) {
					methodInfo.addInstruction();
				}

				public void visitTypeStmt(Op op, int a, int b, String type) {
					methodInfo.addInstruction();
				}

				public void visitFilledNewArrayStmt(Op op, int[] registers, String type) {
					methodInfo.addInstruction();
				}

				public void visitConstStmt(Op op, int ra, Object cst) {
					methodInfo.addInstruction();
				}

				public void visitSparseSwitchStmt(Op op, int ra, int[] keys, DexLabel[] labels) {
					methodInfo.addInstruction();
				}

				public void visitPackedSwitchStmt(Op op, int ra, int first_case, DexLabel[] labels) {
					methodInfo.addInstruction();
				}
			};
		}
	}

	/**
	 * Per-method counters filled while that method's code is visited and read afterwards by
	 * updateLogFeature.
	 */
	public class MethodInfo {
		/* method counted all instructions in */
		public Method currentMethod;
		/* use log directly */
		public boolean useLogDirectly;
		/* instruction num */
		private int instructionNum;
		/* method invocation Num */
		private int methodInvokeNum;
		/* number of calls to methods of the same class */
		public int useInsideCount;
		public List<Method> usedMethod;

		public MethodInfo(Method method) {
			currentMethod = method;
			this.usedMethod = new ArrayList<>();
			this.useLogDirectly = false;
			this.methodInvokeNum = 0;
			this.instructionNum = 0;
			this.useInsideCount = 0;
		}

		public void addInstruction() {
			instructionNum++;
		}

		/**
		 * Every call counts towards methodInvokeNum; a callee owner listed in
		 * LogCallConf.SystemLogger marks direct logging, and calls to the method's own class,
		 * itself included, raise useInsideCount.
		 */
		public void addUsedMethod(Method m) {
			usedMethod.add(m);
			methodInvokeNum++;
			/* check whether use log directly */
			if (LogCallConf.SystemLogger.contains(m.getOwner()))
				useLogDirectly = true;

			if (m.getOwner().equals(currentMethod.getOwner()))
				useInsideCount++;
		}

		/**
		 * The name test is a substring check against "out|err", so both "out" and "err" on
		 * java.lang.System match.
		 */
		public void addUsedField(Field field) {
			if (field.getOwner().equals("Ljava/lang/System;") && "out|err".contains(field.getName()))
				useLogDirectly = true;
		}
	}

	public ClzFeature getFeature() {
		return clzFeature;
	}

}
