/*
 * Defines a runtime-visible method annotation that marks a method with zero or more App.Type
 * categories, empty by default.
 */
package cn.edu.belriza.apiminier.semantics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })  
@Retention(RetentionPolicy.RUNTIME)  
public @interface App {
	public static enum Type {
		ShopApp,
		EntertainmentApp
	}
	public Type[] value() default {};
}
