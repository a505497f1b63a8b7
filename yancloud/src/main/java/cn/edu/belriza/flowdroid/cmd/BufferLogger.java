/*
 * Runs as a thread that copies lines from a reader to a print stream and folds uninteresting lines
 * into a running count. A line is shown if it contains Success, Failure or DelayDroid, or if the
 * stream is System.err or printAll is set. A line containing "processing" is always counted
 * instead. While lines are counted, the count is printed at 1, 2, 4, 8 and so on, and the next
 * shown line is preceded by the final count and "!".
 */
package cn.edu.belriza.flowdroid.cmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

public class BufferLogger extends Thread {
    private BufferedReader br;
    private PrintStream out;
    private boolean needLog;
    private boolean printAll;

    public BufferLogger(BufferedReader br, PrintStream out) {
        this(br, out, false);
    }

    public BufferLogger(BufferedReader br, PrintStream out, boolean printAll) {
        super();
        this.br = br;
        this.out = out;
        this.needLog = true;
        this.printAll = printAll;
    }

    public void run() {
        String line;
        int lineCounter = 0;
        boolean putAnotherLine = false;
        try {
            while ((line = this.br.readLine()) != null) {
                // || binds loosest, so "processing" lines are counted even when writing to
                // System.err or with printAll.
                if (line.contains("processing")||(!line.contains("Success") && !line.contains("Failure") && !line.contains("DelayDroid")) && this.out != System.err
                        && !printAll) {
                	lineCounter++;
                } else {
                	if(putAnotherLine){
                		if (needLog)
                            out.println(lineCounter+"!");
                        putAnotherLine=false;
                	}
                    if (needLog)
                        this.out.println(line);
                    lineCounter = 0;
                }
                // Example: five counted lines and then a Success line produce "1... 2... 4... 5!"
                // followed by the Success line.
                if (count1(lineCounter) && lineCounter>0) {
                    if (needLog)
                        this.out.print(lineCounter+"... ");
                    putAnotherLine = true;
                }
            }
            // Ends any progress line left open by print.
            if (needLog && !printAll)
                this.out.println();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * True for zero and for every power of two, since n & (n-1) clears the lowest set bit; the
     * caller excludes zero.
     */
    private boolean count1(int n) {
    	if((n & (n-1)) == 0) return true;
		return false;
	}
}
