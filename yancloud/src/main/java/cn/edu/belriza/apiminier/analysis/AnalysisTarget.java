/*
 * Flag an analysis element carries to record whether it currently sits in a list.
 */
package cn.edu.belriza.apiminier.analysis;

public interface AnalysisTarget {

	boolean inList();

	void setInList(boolean b);

}
