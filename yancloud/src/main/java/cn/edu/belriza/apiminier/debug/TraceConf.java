package cn.edu.belriza.apiminier.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

public class TraceConf {
	private static final String confPath = "/sdcard/dumpDex/conf.txt";
	
	// list of traced classes, written to the conf file for ControlFlow and Coverage traces
	private List<String> monitoredClz;
	
	TraceType type;
	Set<TraceGranularity> traceGra;
	private int strExpandLimit;
	int traceCount;
	int heapCount;
	public TraceConf(TraceType type, Set<TraceGranularity> traceGranularity,
			int expandLimit, int traceCount, int heapCount,
			List<String> monitoredClz) {
		this.type = type;
		this.traceGra = traceGranularity;
		this.strExpandLimit = expandLimit;
		this.traceCount = traceCount;
		this.heapCount = heapCount;
		this.monitoredClz = monitoredClz;
	}
	
	/*
	 * return the string form in the native conf file
	 */
	public String getConfCode(){
		switch (type) {
		case Coverage:
		case MethodStat:
			return type.getCode() + "";
		case ControlFlow:{
			StringBuilder sb = new StringBuilder();
			// ControlFlow writes five lines: its code, the OR of granularity codes, expand limit,
			// trace count and heap count.
			sb.append(type.getCode()).append("\n");
			int ret = 0;
			for(TraceGranularity granu : traceGra){
				// Codes are bit flags, e.g. codes 1 and 4 give 5; an empty set gives 0.
				ret |= granu.getCode();
			}
			// A negative combined value, which only a sign-bit code can give, is rejected.
			if(ret >= 0)
				sb.append(ret).append("\n")
				.append(strExpandLimit).append("\n")
				.append(traceCount).append("\n")
				.append(heapCount);
			else
				throw new IllegalStateException("Unknow Type!");
			return sb.toString();
		}
		default:
			throw new IllegalStateException("Unknow Type!");
		}
	}
	
	
	/*
	 * write the conf file to confPath
	 */
	public void printToConfFile(){
		try {
			File f = new File(confPath);
			if(!f.getParentFile().exists() ){
					f.getParentFile().mkdirs();
			}
			// The conf file is overwritten each time; errors are printed and leave no file.
			try (PrintStream ps = new PrintStream(new FileOutputStream(f,false))) {
				generateConfFile(ps);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
		
	}
	
	private void generateConfFile(PrintStream ps){
		String confCode = getConfCode();
		ps.println(confCode);
		// Only ControlFlow and Coverage list classes, one per line after the code, so monitoredClz
		// must be non-null for them.
		if(type == TraceType.ControlFlow || type == TraceType.Coverage){
			for(String clz : monitoredClz)
				ps.println(clz);
		}
	}
	
	
	
}
