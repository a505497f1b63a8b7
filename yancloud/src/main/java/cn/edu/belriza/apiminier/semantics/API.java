package cn.edu.belriza.apiminier.semantics;

import cn.edu.belriza.apiminier.semantics.tag.APITag;
import cn.edu.belriza.apiminier.semantics.tag.Tag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })  
@Retention(RetentionPolicy.RUNTIME)  
public @interface API {		
    /**
     * Types of API
     */
    APITag[] value() default {};
    
    /**
     * String: plain string type; otherwise a class describing the structure of a JSON value.
     */	             
    Class<?> retType() default String.class; //return type of this API
    // A class here describes a JSON parameter; a plain String parameter keeps this default.
    Class<?> paramType() default String.class;  
    
    /**
     * Tags of the return value and of the parameter.
     */
    Tag[] retTag() default {};
    // The example uses these only with a String parameter. A class parameter gets its tags from
    // @Tags on its type and fields.
    Tag[] paramTag() default {};    
    
    /**
     * Param Example
     */
    String paramExample() default "";
}
