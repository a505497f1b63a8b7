/*
 * Checks the class-feature arithmetic: vectorSim on code vectors, calCos limited to chosen tag
 * dimensions, and how CodeFeatureVisitor fills a 16-slot vector and a used-class map as it visits
 * statements. feature builds a ClzFeature for class La; with a given code vector.
 */
package cn.edu.belriza.flowdroid.analysis.antiobs;

import static org.junit.Assert.assertEquals;

import com.googlecode.d2j.Field;
import com.googlecode.d2j.Method;
import com.googlecode.d2j.reader.Op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FeatureRulesTest {
	static ClzFeature feature(Integer... vector) {
		ClzFeature f = new ClzFeature("La;");
		f.setCodeVector(Arrays.asList(vector));
		return f;
	}

	@Test
	public void vectorSimIsOneForEqualVectorsAndZeroWhenEitherIsEmpty() {
		assertEquals(1.0, feature(1, 2).vectorSim(feature(1, 2)), 1e-9);
		assertEquals(1 - 4.0 / 6, feature(1, 2).vectorSim(feature(1, 0)), 1e-9);
		// An all-zero vector counts as empty here and yields 0.
		assertEquals(0.0, feature(0, 0).vectorSim(feature(1, 2)), 1e-9);
	}

	@Test
	public void calCosComparesOnlyTheChosenDimensions() {
		ClzFeature a = feature(), b = feature();
		// a uses m of two classes and b uses two methods of one class. Their Used vectors (2,2)
		// and (1,2) have dot product 6 and squared norms 8 and 5, hence 6/sqrt(8*5).
		a.updateUsedMethod(new Method("Lx;", "m", new String[0], "V"));
		a.updateUsedMethod(new Method("Ly;", "m", new String[0], "V"));
		b.updateUsedMethod(new Method("Lx;", "m", new String[0], "V"));
		b.updateUsedMethod(new Method("Lx;", "n", new String[0], "V"));
		// Only b gets a use, so a's Use dimension stays 0 and the Use-only cosine must be 0.
		b.plusUse();
		// Used: a (2 classes, 2 methods), b (1 class, 2 methods)
		assertEquals(6 / Math.sqrt(8 * 5), a.calCos(b, EnumSet.of(ClzFeature.TAG.Used)), 1e-9);
		// Use: a has no use, so that dimension alone gives 0
		assertEquals(0.0, a.calCos(b, EnumSet.of(ClzFeature.TAG.Use)), 1e-9);
	}

	@Test
	public void codeFeatureVisitorCountsEachKindInItsSlotAndEachFieldTypeUserOnce() {
		// Pre-filled with 16 zeros; the visitor updates this same list in place, and the test
		// reads the result from it.
		List<Integer> vector = new ArrayList<Integer>(Collections.nCopies(16, 0));
		Map<String, List<String>> usedClz = new HashMap<String, List<String>>();
		CodeFeatureVisitor v = new CodeFeatureVisitor("La;", usedClz, vector);
		v.visitRegister(5);
		v.visitRegister(2);
		Field f = new Field("Lb;", "f", "Lc;");
		v.visitFieldStmt(Op.IGET_OBJECT, 0, 1, f);
		v.visitFieldStmt(Op.IPUT_OBJECT, 0, 1, f);
		v.visitStmt2R(Op.MOVE, 0, 1);
		v.visitPackedSwitchStmt(Op.PACKED_SWITCH, 0, 0, null);
		v.visitMethodStmt(Op.INVOKE_STATIC, new int[0], new Method("Lb;", "m", new String[0], "V"));
		// Slot 0 sums the register counts, 5 + 2 = 7. The five statements add up to 5 across slots
		// 10, 11, 12 and 15.
		assertEquals(Arrays.asList(7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 0, 0, 1), vector);
		// Lc; is recorded once, with La; as its user, although the field of that type is both read
		// and written.
		assertEquals(Collections.singletonMap("Lc;", Arrays.asList("La;")), usedClz);
	}
}
