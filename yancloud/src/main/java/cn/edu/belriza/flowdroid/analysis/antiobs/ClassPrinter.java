/*
 * Command-line entry point whose main does nothing.
 */
package cn.edu.belriza.flowdroid.analysis.antiobs;

public class ClassPrinter {
	public static void main(String[] args) {
	}
}
