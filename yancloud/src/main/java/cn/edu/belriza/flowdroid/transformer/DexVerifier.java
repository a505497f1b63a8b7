/*
 * Adds to DexFileWriter only a field holding the smallest signed 16-bit value.
 */
package cn.edu.belriza.flowdroid.transformer;

import com.googlecode.d2j.dex.writer.DexFileWriter;

public class DexVerifier extends DexFileWriter {
	short minShort = -0x8000;
}
