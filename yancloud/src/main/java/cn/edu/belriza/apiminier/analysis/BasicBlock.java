package cn.edu.belriza.apiminier.analysis;

import com.googlecode.d2j.node.insn.DexStmtNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of statements that is entered only at its first statement and left only after its last.
 */
public class BasicBlock {
	private final int id;
	protected final List<DexStmtNode> stmts = new ArrayList<DexStmtNode>();
	/** The statements of the whole method, which a deletion in this block also leaves. */
	protected List<DexStmtNode> methodStmts = new ArrayList<DexStmtNode>();

	public BasicBlock(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public List<DexStmtNode> getStmts() {
		return stmts;
	}
}
