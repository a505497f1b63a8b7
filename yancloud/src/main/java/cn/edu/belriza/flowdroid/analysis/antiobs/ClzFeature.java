/*
 * Holds one class's feature record and the measures used to compare it with a baseline record.
 * plusUse and updateUsedMethod raise the counters, the code vector is attached with setCodeVector,
 * and the other values are public fields. The getters group the values by TAG for calCos, while
 * vectorSim compares the code vectors. Records go to and from JSON with Gson, one object per line.
 */
package cn.edu.belriza.flowdroid.analysis.antiobs;

import com.google.iasgson.Gson;
import com.googlecode.d2j.Method;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class ClzFeature {
	public double methodCount;
	
	public double useInsideOnceCount;
	
	public double useInsideTwiceCount=0d;
	
	public double instructionCount;
	
	List<Integer> codeVector;
	
	int usedClassCount;
	
	int usedMethodCount;
	
	public String clzName;
	
	public enum TAG {
		Inside,
		Use,
		Used,
	}
	
	/**
	 * Both operands are doubles, so a methodCount of 0 gives NaN or Infinity instead of throwing.
	 */
	public double get11()
	{
		return useInsideOnceCount / methodCount;
	}
	
	public double get12()
	{
		return useInsideTwiceCount / methodCount;
	}
	
	public double get13()
	{
		// Always 0, so the third Inside dimension never changes calCos.
		return 0;
	}
	
	public double get31()
	{
		return usedClassCount;
	}
	
	public double get32()
	{
		return usedMethodCount;
	}
	
	public ClzFeature(String clzName)
	{
		useInsideOnceCount = 0;
		methodCount = 0;
		instructionCount = 0;
		usedMethodCount = 0;
		usedClassCount = 0;
		callMeOwner = new HashSet<String>();
		codeVector = new ArrayList<Integer>();
		this.clzName = clzName;
	}
	
	public void setCodeVector(List<Integer> codeVector) {
		this.codeVector = codeVector;
	}
	
	public List<Integer> getCodeVector() {
		return this.codeVector;
	}
	
	public int getVectorSum() {
		int sum = 0;
		for(int i = 0; i < codeVector.size(); i++) {
			sum += codeVector.get(i);
		}
		return sum;
	}
	
	/**
	 * Computes 1 - sum((a-b)^2) / (|a|^2 + |b|^2), which lies in 0..1 for non-negative vectors.
	 * For example, [2,0] against [2,0] gives 1, and [1,0] against [0,1] gives 1 - 2/2 = 0. It
	 * returns 0 if either vector sums to zero. The loop runs over the old vector's length, so the
	 * current vector must be at least that long.
	 */
	public double vectorSim(ClzFeature old) {
		double val = 0.0;
		List<Integer> oldVec = old.getCodeVector();
		if (old.getVectorSum() == 0 || getVectorSum() == 0)
			return val;
		
		double sum = 0;
		
		double squareA = 0;
		
		double squareB = 0;
		
		int size = oldVec.size();
		
		for(int i = 0; i < size; i++) {
			sum += ((double) oldVec.get(i) - codeVector.get(i)) * ((double) oldVec.get(i) - codeVector.get(i));
			squareA += (double) (oldVec.get(i)) * oldVec.get(i);
			squareB += (double) (codeVector.get(i)) * codeVector.get(i);
		}
		
		val = (double)(1 - sum / (squareA + squareB));
		
		return val;
	}
	
	/**
	 * Accumulates a dot product and two squared norms, one dimension at a time, for a cosine.
	 */
	private static class Triple {
		double l1;
		double l2;
		double u = 0;
		
		Triple () {
			l1 = 0;
			l2 = 0;
		}
		
		void addDimension(double d1, double d2)
		{
			l1 += d1 * d1;
			l2 += d2 * d2;
			u += d1 * d2;
		}
		
		double getCos()
		{
			// Zero unless both norms are positive; for example, (1,0) against (1,1) gives 1 /
			// sqrt(1*2) ≈ 0.707.
			if (l1 > 0 && l2 > 0)
				return u / Math.sqrt(l1 * l2);
			return 0;
		}
	}
	
	/**
	 * Builds one vector per record from the getters of the selected TAG groups (Inside 3, Use 1
	 * and Used 2 dimensions) and returns their cosine.
	 */
	public double calCos(ClzFeature other, EnumSet<TAG> set)
	{
		Triple t = new Triple();
		if (set.contains(TAG.Inside)) {
			t.addDimension(this.get11(), other.get11());
			t.addDimension(this.get12(), other.get12());
			t.addDimension(this.get13(), other.get13());
		}
		
		if (set.contains(TAG.Use)) {
			t.addDimension(this.get21(), other.get21());
		}
		
		if (set.contains(TAG.Used)) {
			t.addDimension(this.get31(), other.get31());
			t.addDimension(this.get32(), other.get32());
		}
		
		return t.getCos();
	}

	public double useCount;
	
	public double get21()
	{
		return useCount;
	}
	
	private static final Gson g = new Gson();
	
	public String jsontify()
	{
		return g.toJson(this);
	}
	
	/**
	 * transient keeps this set out of the JSON; only its size survives, in usedClassCount.
	 */
	transient Set<String> callMeOwner;
	
	/**
	 * usedMethodCount rises on every call, while usedClassCount counts distinct caller owners:
	 * callers owned by A, A and B give 3 and 2.
	 */
	public void updateUsedMethod(Method m) {
		usedMethodCount++;
		
		callMeOwner.add(m.getOwner());
		usedClassCount = callMeOwner.size();
	}
	
	/**
	 * Each line must be a bare ClzFeature JSON object.
	 */
	public static List<ClzFeature> loadFromFile(String path) throws Exception
	{
		FileInputStream fin = new FileInputStream(path);
		Scanner sc = new Scanner(fin);
		List<ClzFeature> ret = new ArrayList<ClzFeature>();
		while(sc.hasNextLine()) {
			String line = sc.nextLine();
			ClzFeature f = g.fromJson(line, ClzFeature.class);
			ret.add(f);
		}
		sc.close();
		fin.close();
		
		return ret;
	}
	
	public void plusUse() {
		useCount++;
	}
	
}
