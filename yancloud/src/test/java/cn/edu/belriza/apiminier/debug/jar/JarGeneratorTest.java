/*
 * Checks how JarGenerator writes types and stub classes. printSignature runs on reflected generic
 * types, printDesc and uglyChange on plain classes and descriptors. getClzByte runs on a small
 * nested class, whose bytes are read back with ASM and run through its verifier.
 */
package cn.edu.belriza.apiminier.debug.jar;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.BasicVerifier;

public class JarGeneratorTest {
	/**
	 * Exists only to be reflected on: its declared types supply an upper-bounded, a lower-bounded
	 * and an unbounded wildcard, plus a nested int array.
	 */
	static List<Map<String, int[]>> sample(List<? extends Number> a, List<? super Integer> b, List<?> c) {
		return null;
	}

	@Test
	public void signaturesOfGenericsArraysAndWildcards() throws Exception {
		Method m = JarGeneratorTest.class.getDeclaredMethod("sample", List.class, List.class, List.class);
		assertEquals("Ljava/util/List<Ljava/util/Map<Ljava/lang/String;[I>;>;",
				JarGenerator.printSignature(m.getGenericReturnType()));
		assertEquals("Ljava/util/List<+Ljava/lang/Number;>;", JarGenerator.printSignature(m.getGenericParameterTypes()[0]));
		assertEquals("Ljava/util/List<-Ljava/lang/Integer;>;", JarGenerator.printSignature(m.getGenericParameterTypes()[1]));
		// An unbounded ? prints as an upper bound of Object.
		assertEquals("Ljava/util/List<+Ljava/lang/Object;>;", JarGenerator.printSignature(m.getGenericParameterTypes()[2]));
	}

	@Test
	public void descriptorsOfPrimitivesArraysAndClasses() {
		assertEquals("I", JarGenerator.printDesc(int.class));
		assertEquals("[Ljava/lang/String;", JarGenerator.printDesc(String[].class));
		assertEquals("Ljava/util/Map;", JarGenerator.printDesc(Map.class));
		// uglyChange drops the leading L and trailing ';' of a class descriptor, leaving the
		// internal name.
		assertEquals("java/lang/Object", JarGenerator.uglyChange("Ljava/lang/Object;"));
	}

	static class Dumped {
		Object same(Object a, long b) throws IOException {
			return a;
		}

		boolean flag() {
			return true;
		}

		void none() {
		}
	}

	/**
	 * Generates class bytes for c, parses them into an ASM tree and returns the named method, or
	 * null if there is none. Before returning, BasicVerifier checks a method that has code, so a
	 * bad stack or type shape throws and fails the test.
	 */
	static MethodNode method(Class<?> c, String name) throws Exception {
		ClassNode cn = new ClassNode();
		new ClassReader(new JarGenerator().getClzByte(c)).accept(cn, 0);
		for (MethodNode mn : cn.methods)
			if (mn.name.equals(name)) {
				// Methods with an empty instruction list are returned without analysis.
				if (mn.instructions.size() > 0)
					new Analyzer<>(new BasicVerifier()).analyze(cn.name, mn);
				return mn;
			}
		return null;
	}

	@Test
	public void dumpedCodeVerifiesAndReturnsItsTypeAndExceptionsTakeInternalNames() throws Exception {
		// dumpCode is a static switch shared by the whole JVM, so it is reset in finally to keep
		// it from leaking into other tests.
		JarGenerator.dumpCode = true;
		try {
			MethodNode same = method(Dumped.class, "same");
			// The last instruction must match each return type: ARETURN for Object, IRETURN for
			// boolean (booleans travel as ints), RETURN for void. The throws clause comes out as
			// an internal slash name.
			assertEquals(Opcodes.ARETURN, same.instructions.getLast().getOpcode());
			assertEquals(List.of("java/io/IOException"), same.exceptions);
			assertEquals(Opcodes.IRETURN, method(Dumped.class, "flag").instructions.getLast().getOpcode());
			assertEquals(Opcodes.RETURN, method(Dumped.class, "none").instructions.getLast().getOpcode());
		} finally {
			JarGenerator.dumpCode = false;
		}
	}
}
