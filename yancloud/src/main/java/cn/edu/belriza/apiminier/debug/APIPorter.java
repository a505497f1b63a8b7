package cn.edu.belriza.apiminier.debug;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Debug helpers of a porter: object addresses that the UI visitors match views by, and a
 * method's text that JarGenerator writes into its stubs.
 */
public class APIPorter {
	/**
	 * The class name and identity hash of obj, e.g. "android.widget.TextView@1b2c3d".
	 */
	public static String getObjAddress(Object obj) {
		if (obj == null)
			return "null";
		return obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
	}

	/**
	 * The method's declaration, one line, as its source would start.
	 */
	public static String getCodeStr(Method m) {
		return Modifier.toString(m.getModifiers()) + " " + m.toGenericString();
	}
}
