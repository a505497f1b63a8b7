/*
 * Defines a runtime-readable class annotation listing AppTag values; the example porter class
 * shows it in use.
 */
package cn.edu.belriza.apiminier.semantics;

import cn.edu.belriza.apiminier.semantics.tag.AppTag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })  
@Retention(RetentionPolicy.RUNTIME)  
public @interface AppTags {
	public AppTag[] value() default {};
}
