/*
 * Numbered kinds of task a starter can run; fromString turns the TaskType property's integer text
 * into a constant.
 */
package cn.edu.belriza.apiminier.debug;

public enum TraceTaskType {

	GetPortAndProcess(0),

	AutoTrace(1),

	DumpHprof(2),

	DumpJar(3),

	PerformanceTest(4),

	UploadAllPTResult(5);

	private int id;

	private TraceTaskType(int id) {
		this.id = id;
	}

	/**
	 * Non-numeric text throws NumberFormatException, and numbers outside 0–5 return null.
	 */
	static TraceTaskType fromString(String id) {
		int i = Integer.valueOf(id);
		switch (i) {
		case 0:
			return GetPortAndProcess;
		case 1:
			return AutoTrace;
		case 2:
			return DumpHprof;
		case 3:
			return DumpJar;
		case 4:
			return PerformanceTest;
		case 5:
			return UploadAllPTResult;
		default:
			return null;
		}
	}
}
