package com.dorrelio.android.manager;

import cn.edu.belriza.apiminier.semantics.API;

/** The porter the runtime's tests call through the hub. */
public class SumPorter {
	@API(paramType = int[].class, retType = Integer.class)
	public static Integer sum(int[] numbers) {
		int sum = 0;
		for (int n : numbers)
			sum += n;
		return sum;
	}
}
