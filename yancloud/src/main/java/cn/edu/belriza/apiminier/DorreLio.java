package cn.edu.belriza.apiminier;

import cn.edu.belriza.apiminier.semantics.API;

import com.google.iasgson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs a porter's @API method: the porter is the class named by the injected
 * Constants.porterName, found through the class loader that loaded this class.
 */
public class DorreLio {

	/**
	 * Calls the @API method named methodName with arg, which is passed as is to a String parameter
	 * and read as JSON for any other. A String result is answered as is, any other as JSON.
	 * Throws IllegalArgumentException when there is no such method.
	 */
	public static String get(String pkgName, String methodName, String arg) {
		try {
			ClassLoader loader = DorreLio.class.getClassLoader();
			Class<?> constants = Class.forName("cn.edu.belriza.apiminier.Constants", true, loader);
			String porterName = (String) constants.getField("porterName").get(null);
			Class<?> porter = Class.forName(porterName, true, loader);
			for (Method m : porter.getMethods()) {
				if (!m.getName().equals(methodName) || m.getAnnotation(API.class) == null
						|| m.getParameterTypes().length != 1)
					continue;
				Class<?> type = m.getParameterTypes()[0];
				Object param = type == String.class ? arg : new Gson().fromJson(arg, type);
				Object ret = m.invoke(null, param);
				return ret instanceof String ? (String) ret : new Gson().toJson(ret);
			}
			throw new IllegalArgumentException("No such API:" + methodName + " in " + porterName + " of " + pkgName);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
