/*
 * Builds a method's control-flow graph in two passes over its statements: the first collects every
 * label that can start a block, and the second cuts the statements into blocks, then adds edges.
 * Blocks sit in basicBlocks in statement order, and each id equals the block's index there.
 * sucBlock holds each block's successors. A block with no successors has no entry in sucBlock,
 * which is why readers go through getNotNullSet.
 */
package cn.edu.belriza.apiminier.analysis;

import com.googlecode.d2j.DexLabel;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.node.DexCodeNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.node.TryCatchNode;
import com.googlecode.d2j.node.insn.BaseSwitchStmtNode;
import com.googlecode.d2j.node.insn.DexLabelStmtNode;
import com.googlecode.d2j.node.insn.DexStmtNode;
import com.googlecode.d2j.node.insn.JumpStmtNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The control-flow graph of one method. A block begins at a label that a jump, a switch or a
 * handler targets or that bounds a try range, and after a statement that branches, switches or
 * does not continue. Successors are the jump and switch targets, the next block when the last
 * statement continues, and the handlers of the try ranges the block lies in.
 */
public class CFGraph {
	protected Method currentMethod;
	protected int totalRegister;
	protected List<BasicBlock> basicBlocks = new ArrayList<BasicBlock>();
	protected Map<BasicBlock, Set<BasicBlock>> sucBlock = new HashMap<BasicBlock, Set<BasicBlock>>();

	/**
	 * A method without code, or whose code has no statement list, leaves basicBlocks empty and
	 * totalRegister at 0.
	 */
	public CFGraph(DexMethodNode dmn) {
		currentMethod = dmn.method;
		if (dmn.codeNode != null && dmn.codeNode.stmts != null) {
			totalRegister = dmn.codeNode.totalRegister;
			build(dmn.codeNode);
		}
	}

	/**
	 * Called once for each new block, with an id equal to its index in basicBlocks. A subclass can
	 * override it to make its own block type.
	 */
	public BasicBlock getNewBasicBlock(int id) {
		return new BasicBlock(id);
	}

	private void build(DexCodeNode code) {
		// All targets are gathered before any block is cut, because a jump may point backward to a
		// label that has already been passed.
		Set<DexLabel> blockStarts = new HashSet<DexLabel>();
		for (DexStmtNode stmt : code.stmts) {
			if (stmt instanceof JumpStmtNode)
				blockStarts.add(((JumpStmtNode) stmt).label);
			else if (stmt instanceof BaseSwitchStmtNode)
				blockStarts.addAll(Arrays.asList(((BaseSwitchStmtNode) stmt).labels));
		}
		if (code.tryStmts != null)
			for (TryCatchNode tcn : code.tryStmts) {
				blockStarts.addAll(Arrays.asList(tcn.handler));
				blockStarts.addAll(Arrays.asList(tcn.start, tcn.end));
			}

		Map<DexLabel, BasicBlock> labelBlock = new HashMap<DexLabel, BasicBlock>();
		BasicBlock current = null;
		// split carries over from one statement to the next, so a branching statement stays the
		// last of its block and the following statement opens a new one.
		boolean split = false;
		for (DexStmtNode stmt : code.stmts) {
			boolean isLabel = stmt instanceof DexLabelStmtNode;
			// && binds tighter than ||, so the label test is one alternative: a new block starts
			// at the first statement, after a split, or at a target label.
			if (current == null || split || isLabel && blockStarts.contains(((DexLabelStmtNode) stmt).label)
					&& !current.stmts.isEmpty()) {
				current = getNewBasicBlock(basicBlocks.size());
				// Every block shares the one statement list of the method; it is not a copy.
				current.methodStmts = code.stmts;
				basicBlocks.add(current);
				split = false;
			}
			current.stmts.add(stmt);
			// A label never sets split, so it can only open a block and never ends one.
			if (isLabel) {
				labelBlock.put(((DexLabelStmtNode) stmt).label, current);
			} else {
				split = stmt.op.canBranch() || stmt.op.canSwitch() || !stmt.op.canContinue();
			}
		}

		for (int i = 0; i < basicBlocks.size(); i++) {
			BasicBlock b = basicBlocks.get(i);
			DexStmtNode last = lastStmt(b);
			if (last instanceof JumpStmtNode)
				addEdge(b, labelBlock.get(((JumpStmtNode) last).label));
			if (last instanceof BaseSwitchStmtNode)
				for (DexLabel l : ((BaseSwitchStmtNode) last).labels)
					addEdge(b, labelBlock.get(l));
			// A null last statement means the block holds only labels, so control runs on into the
			// next block.
			if ((last == null || last.op.canContinue()) && i + 1 < basicBlocks.size())
				addEdge(b, basicBlocks.get(i + 1));
		}
		// Handler edges come from each block from the one holding tcn.start up to the one holding
		// tcn.end, but not from that last block.
		if (code.tryStmts != null)
			for (TryCatchNode tcn : code.tryStmts)
				for (int i = basicBlocks.indexOf(labelBlock.get(tcn.start)); i < basicBlocks.indexOf(labelBlock.get(tcn.end)); i++)
					for (DexLabel h : tcn.handler)
						addEdge(basicBlocks.get(i), labelBlock.get(h));
	}

	/**
	 * Skips trailing labels, so the statement found decides how the block is left; a block made
	 * only of labels gives null.
	 */
	private static DexStmtNode lastStmt(BasicBlock b) {
		for (int i = b.stmts.size() - 1; i >= 0; i--)
			if (!(b.stmts.get(i) instanceof DexLabelStmtNode))
				return b.stmts.get(i);
		return null;
	}

	/**
	 * LinkedHashSet drops repeats, so two switch cases on one label give a single edge. It also
	 * keeps insertion order: jump or switch targets, then the fall-through block, then the
	 * handlers.
	 */
	private void addEdge(BasicBlock from, BasicBlock to) {
		if (!sucBlock.containsKey(from))
			sucBlock.put(from, new LinkedHashSet<BasicBlock>());
		sucBlock.get(from).add(to);
	}

	public BasicBlock lastBlock() {
		return basicBlocks.isEmpty() ? null : basicBlocks.get(basicBlocks.size() - 1);
	}

	/**
	 * The empty set returned for a missing key is immutable, so callers must not add to it.
	 */
	public Set<BasicBlock> getNotNullSet(BasicBlock b, Map<BasicBlock, Set<BasicBlock>> map) {
		Set<BasicBlock> set = map.get(b);
		return set == null ? Collections.<BasicBlock> emptySet() : set;
	}

	/**
	 * Prints one line per block, such as "B0 --> B2 B1", with the successors in insertion order.
	 */
	public void printCFG() {
		for (BasicBlock b : basicBlocks) {
			StringBuilder sb = new StringBuilder("B" + b.getId() + " -->");
			for (BasicBlock next : getNotNullSet(b, sucBlock))
				sb.append(" B").append(next.getId());
			System.out.println(sb);
		}
	}
}
