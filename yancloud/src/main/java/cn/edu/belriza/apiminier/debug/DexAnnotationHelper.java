package cn.edu.belriza.apiminier.debug;

import com.googlecode.d2j.node.DexAnnotationNode;

import java.util.Iterator;
import java.util.List;

/*
 * Offer some helpful function for get annotation inside the dex files. Note the
 * primitive type still has jni syntax, e.g. I -> int, Z -> boolean.
 */
public class DexAnnotationHelper {

	/*
	 * Return the annotation of @p clz if exists. Otherwise return null
	 */
	public static DexAnnotationNode getAnnotation(List<DexAnnotationNode> anns,
			Class<?> clz) {
		// The Class is mapped to its descriptor form first, e.g. java.lang.String becomes
		// "Ljava/lang/String;", because annotation types are stored that way.
		String clzName = toInternalSig(clz);
		return getAnnotation(anns, clzName);
	}

	/*
	 * Return the annotation named @p clzName if exists. otherwise return null
	 */
	public static DexAnnotationNode getAnnotation(List<DexAnnotationNode> anns,
			String clzName) {
		if (anns != null)
			for (DexAnnotationNode an : anns) {
				// Exact string match on the descriptor; the first match wins and a null list
				// yields null.
				if (an.type.equals(clzName)) {
					return an;
				}
			}
		return null;
	}

	public static String toInternalSig(Class<?> clz) {
		if (clz.isPrimitive()) {
			return convertPrimitive(clz.getName());
		}
		// Dots become slashes and the name is wrapped in L...; so it matches dex class keys.
		String ret = "L" + clz.getCanonicalName().replace(".", "/") + ";";
		return ret;
	}

	public static String toDisplaySig(String sig) {
		// Strips the leading L and trailing ';', e.g. "Lfoo/Bar;" gives "foo.Bar", and "[I" gives
		// "int[]"; any other input must be one of the primitive codes below or it throws.
		if (sig.startsWith("[")) {
			return toDisplaySig(sig.substring(1)) + "[]";
		} else if (sig.startsWith("L")) {
			return sig.subSequence(1, sig.length() - 1).toString()
					.replace("/", ".");
		} else
			return reconvertPrimitive(sig);
	}

	private static String reconvertPrimitive(String name){
		switch (name) {
		case "I":
			return "int";
		case "Z":
			return "boolean";
		case "B":
			return "byte";
		case "C":
			return "char";
		case "S":
			return "short";
		case "D":
			return "double";
		case "F":
			return "float";
		case "J":
			return "long";
		default:
			break;
		}
		throw new IllegalStateException("No such primitive type:" + name);
	}
	/*
	 * Convert primitive type to jni syntax
	 */
	private static String convertPrimitive(String name) {
		switch (name) {
		case "int":
			return "I";
		case "boolean":
			return "Z";
		case "byte":
			return "B";
		case "char":
			return "C";
		case "short":
			return "S";
		case "double":
			return "D";
		case "float":
			return "F";
		case "long":
			return "J";
		default:
			break;
		}
		throw new IllegalStateException("No such primitive type:" + name);
	}

	/*
	 * return the value of @p name
	 */
	public static Object getItem(List<DexAnnotationNode.Item> items, String name) {
		if (items != null)
			for (DexAnnotationNode.Item item : items) {
				// A null return means either no such item or an item whose value is null.
				if (item.name.equals(name)) {
					return item.value;
				}
			}
		return null;
	}

	public static String getGenericType(List<DexAnnotationNode> anns ){
		DexAnnotationNode ann = getAnnotation(anns, "Ldalvik/annotation/Signature;");
		// The third string of the first item's array is taken as the element type descriptor and
		// used as a class key.
		Object[] values = (Object[]) ann.items.get(0).value;
		String genericType = (String)values[2];
		return genericType;
	}
}
