package cn.edu.belriza.apiminier.transformer;

import com.googlecode.d2j.visitors.DexClassVisitor;

/**
 * A class visitor that rewrites what it passes on, and records whether it changed anything.
 */
public class BasicTransformer extends DexClassVisitor {
	private boolean isModified = false;

	public BasicTransformer(DexClassVisitor cv) {
		super(cv);
	}

	public void setIsModified(boolean isModified) {
		this.isModified = isModified;
	}

	public boolean isModified() {
		return isModified;
	}
}
