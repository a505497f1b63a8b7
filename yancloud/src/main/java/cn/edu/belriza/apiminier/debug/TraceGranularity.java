/*
 * Trace detail levels used as bit flags; each code is a distinct power of two, so any set of
 * levels fits in one int mask.
 */
package cn.edu.belriza.apiminier.debug;

public enum TraceGranularity {
	Arg(1), Method(2), Field(4), Exception(8), Heap(16),Thread(32);

	private int code;

	TraceGranularity(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
