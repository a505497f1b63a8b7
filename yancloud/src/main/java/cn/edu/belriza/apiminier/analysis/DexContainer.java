/*
 * Fills a static map from each class descriptor of an app to the object types it refers to. It
 * reads class headers, field types and every statement of the method code through a code visitor.
 */
package cn.edu.belriza.apiminier.analysis;

import com.googlecode.d2j.DexType;
import com.googlecode.d2j.Field;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.node.DexFieldNode;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.reader.DexFileReader;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexCodeVisitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The classes of a whole app, loaded from all its dex files.
 */
public class DexContainer {
	/**
	 * Maps a class descriptor to the classes it uses: its super class and interfaces, its field
	 * types, and the owners and types its code refers to. The class itself is left out.
	 */
	public static Map<String, Set<String>> usedChain = new HashMap<String, Set<String>>();

	/**
	 * Each call adds to usedChain without clearing it; a class found in two readers keeps the set
	 * from the later one.
	 */
	public static void initWholeClassesSimple(Collection<DexFileReader> readers) {
		for (DexFileReader reader : readers) {
			DexFileNode dfn = new DexFileNode();
			reader.accept(dfn);
			for (DexClassNode dcn : dfn.clzs)
				usedChain.put(dcn.className, usedBy(dcn));
		}
		System.out.println("[DexContainer] classes:" + usedChain.size());
	}

	/**
	 * TreeSet keeps the descriptors sorted and drops repeats.
	 */
	private static Set<String> usedBy(DexClassNode dcn) {
		final Set<String> used = new TreeSet<String>();
		add(used, dcn.superClass);
		if (dcn.interfaceNames != null)
			for (String itf : dcn.interfaceNames)
				add(used, itf);
		if (dcn.fields != null)
			for (DexFieldNode field : dcn.fields)
				add(used, field.field.getType());
		DexCodeVisitor refs = new DexCodeVisitor() {
			@Override
			public void visitMethodStmt(Op op, int[] args, Method method) {
				// Only the owner of a called method is recorded; its parameter and return types
				// are not.
				add(used, method.getOwner());
			}

			@Override
			public void visitFieldStmt(Op op, int a, int b, Field field) {
				add(used, field.getOwner());
				add(used, field.getType());
			}

			@Override
			public void visitTypeStmt(Op op, int a, int b, String type) {
				add(used, type);
			}

			@Override
			public void visitConstStmt(Op op, int a, Object value) {
				// A const-class statement carries a DexType whose desc is the class descriptor.
				if (value instanceof DexType)
					add(used, ((DexType) value).desc);
			}
		};
		if (dcn.methods != null)
			for (DexMethodNode dmn : dcn.methods)
				if (dmn.codeNode != null)
					dmn.codeNode.accept(refs);
		// Removed last, so that self-references from fields and code are dropped as well.
		used.remove(dcn.className);
		return used;
	}

	private static void add(Set<String> used, String type) {
		if (type == null)
			return;
		// Arrays reduce to their element type, so "[[Ljava/lang/String;" gives
		// "Ljava/lang/String;". "[I" gives "I", which is then dropped because only object
		// descriptors start with L.
		type = type.replaceAll("^\\[+", "");
		if (type.startsWith("L"))
			used.add(type);
	}
}
