/*
 * A control-flow graph over one dex method whose blocks are TaintedBasicBlock instances producing
 * AliasResult analysis results, with a flag marking whether the graph sits in a work list. The two
 * print methods write the same header (method, complexity, register count) and one successor line
 * per block. They then walk each block's code backward through a DexCodePrinter. printCFGAndDelete
 * also reports whether any block deleted something during that walk. Both casts to
 * TaintedBasicBlock assume every block is of that type, as getNewBasicBlock builds them.
 */
package cn.edu.belriza.apiminier.analysis.livevariable;

import cn.edu.belriza.apiminier.analysis.AnalysisResult;
import cn.edu.belriza.apiminier.analysis.AnalysisTarget;
import cn.edu.belriza.apiminier.analysis.BasicBlock;
import cn.edu.belriza.apiminier.analysis.CFGraph;
import cn.edu.belriza.apiminier.analysis.taint.TaintedBasicBlock;
import cn.edu.belriza.flowdroid.dextool.DexCodePrinter;

import com.googlecode.d2j.node.DexMethodNode;

import java.util.Set;

public class AliasCFG extends CFGraph implements AnalysisTarget{
	/**
	 * Starts true, so a new graph reports itself as already listed until setInList(false) is
	 * called.
	 */
	private boolean isInList = true;
	/**
	 * Only shown in the print headers; stays 0 unless setAnalysisComplexity is called.
	 */
	private int analysisComplexity = 0;
	
	public  AliasCFG(DexMethodNode dmn){
		super(dmn);
	}
	
	@Override
	public BasicBlock getNewBasicBlock(int id) {
		// The anonymous subclass makes each block's analysis result an AliasResult.
		return new TaintedBasicBlock(id){
			@Override
			public AnalysisResult getAnalysisResultInstance() {
				return new AliasResult();
			}
		};
	}
	
	public void mergeMethodResult(){
		TaintedBasicBlock b = (TaintedBasicBlock)lastBlock();
	}
	
	@Override
	public void printCFG(){
		StringBuilder sb = new StringBuilder();
		sb.append("=========Method:"+this.currentMethod +" Complexity:"+analysisComplexity+" Reg:"+this.totalRegister+"=========\n");
		for(int i =0; i < basicBlocks.size();i++){
			BasicBlock current = basicBlocks.get(i);
			// Each line reads like "B0 --> B1 B2 ", a block followed by its successors' ids.
			sb.append("B"+current.getId() + " --> ");
			Set<BasicBlock> nexts = getNotNullSet(current,sucBlock);
			for(BasicBlock next:nexts)
				sb.append("B"+next.getId()+" ");
			sb.append("\n");
		}
		System.out.print(sb);

		DexCodePrinter dcp = new DexCodePrinter(true);
		for(BasicBlock b:basicBlocks){
			// Throws ClassCastException if a block is not a TaintedBasicBlock.
			TaintedBasicBlock taintedBlock = (TaintedBasicBlock) b;
			System.out.println("==========B"+b.getId()+"========");
			taintedBlock.acceptBackward(dcp);
		}
	}

	@Override
	public boolean inList() {
		return isInList;
	}

	@Override
	public void setInList(boolean inList) {
		isInList = inList;
	}
	
	public void setAnalysisComplexity(int complexity){
		this.analysisComplexity = complexity;
	}
	
	public boolean printCFGAndDelete(){
		StringBuilder sb = new StringBuilder();
		boolean deleted = false;
		sb.append("=========Method:"+this.currentMethod +" Complexity:"+analysisComplexity+" Reg:"+this.totalRegister+"=========\n");
		for(int i =0; i < basicBlocks.size();i++){
			BasicBlock current = basicBlocks.get(i);
			sb.append("B"+current.getId() + " --> ");
			Set<BasicBlock> nexts = getNotNullSet(current,sucBlock);
			for(BasicBlock next:nexts)
				sb.append("B"+next.getId()+" ");
			sb.append("\n");
		}
		System.out.print(sb);

		DexCodePrinter dcp = new DexCodePrinter(true);
		for(BasicBlock b:basicBlocks){
			TaintedBasicBlock taintedBlock = (TaintedBasicBlock) b;
			System.out.println("==========B"+b.getId()+"========");
			// The non-short-circuit |= still walks every block, and the result is true once any
			// block reports a deletion.
			deleted |= taintedBlock.acceptBackwardAndDelete(dcp);
		}
		return deleted;
	}
}
