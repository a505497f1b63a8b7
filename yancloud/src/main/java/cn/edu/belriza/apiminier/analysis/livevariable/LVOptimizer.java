package cn.edu.belriza.apiminier.analysis.livevariable;

public class LVOptimizer {
	public enum OptimizeLevel {
		none
	}
}
