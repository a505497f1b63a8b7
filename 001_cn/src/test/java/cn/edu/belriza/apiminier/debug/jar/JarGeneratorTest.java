package cn.edu.belriza.apiminier.debug.jar;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JarGeneratorTest {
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
		assertEquals("Ljava/util/List<+Ljava/lang/Object;>;", JarGenerator.printSignature(m.getGenericParameterTypes()[2]));
	}

	@Test
	public void descriptorsOfPrimitivesArraysAndClasses() {
		assertEquals("I", JarGenerator.printDesc(int.class));
		assertEquals("[Ljava/lang/String;", JarGenerator.printDesc(String[].class));
		assertEquals("Ljava/util/Map;", JarGenerator.printDesc(Map.class));
		assertEquals("java/lang/Object", JarGenerator.uglyChange("Ljava/lang/Object;"));
	}
}
