package cn.edu.belriza.apiminier;

/**
 * What DexPacker injects into a packed porter, for the runtime's tests: the porter is SumPorter.
 */
public class Constants {
	public static final String porterName = "com.dorrelio.android.manager.SumPorter";
}
