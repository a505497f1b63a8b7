/*
 * Defines a runtime-readable annotation attaching Tag values to classes or fields, as on the
 * example porter's nested beans.
 */
package cn.edu.belriza.apiminier.semantics;

import cn.edu.belriza.apiminier.semantics.tag.Tag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.FIELD })  
@Retention(RetentionPolicy.RUNTIME)  
public @interface Tags {
	public Tag[] value() default {};
}
