/*
 * Kinds of trace, each with the integer code that appears on the first line of trace.conf; parse
 * maps a code back and throws for any other value.
 */
package cn.edu.belriza.apiminier.debug;

public enum TraceType {
	Coverage(-2), MethodStat(-1), ControlFlow(0);

	private int code;

	TraceType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static TraceType parse(int type) {
		switch (type) {
		case -2:
			return Coverage;
		case -1:
			return MethodStat;
		case 0:
			return ControlFlow;
		default:
			throw new IllegalStateException(
					"Parse trace.conf error, unsupported type:" + type);
		}
	}
}
