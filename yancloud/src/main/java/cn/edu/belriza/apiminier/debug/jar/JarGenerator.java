/*
 * Writes a jar of stub class files rebuilt through reflection: generate filters the given classes
 * and, for each one, getClzByte drives ASM through printClass, then printMethod, printConstructor
 * and printField for every declared member. Erased descriptors come from printDesc and generic
 * signatures from printSignature. These share two static buffers: genericTypes holds class type
 * parameter names, and genericMethod gathers method-level type variables until the next method,
 * constructor or field visit resets it. Method bodies are emitted only when dumpCode is set, as
 * calls carrying the method's source lines followed by a default return; constructors get no body.
 */
package cn.edu.belriza.apiminier.debug.jar;

import cn.edu.belriza.apiminier.debug.APIPorter;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class JarGenerator {

	/**
	 * Maps each primitive type name, as Class.toString prints it, to its one-letter JVM
	 * descriptor; printDesc looks names up here before treating them as references.
	 */
	private static Map<String,String> Identifier=init();
	
	private static Map<String, String> init()
	{
		Map<String, String> Identifier=new HashMap<String, String>();
		Identifier.put("int", "I");
		Identifier.put("char", "C");
		Identifier.put("byte", "B");
		Identifier.put("double", "D");
		Identifier.put("float", "F");
		Identifier.put("long", "J");
		Identifier.put("short", "S");
		Identifier.put("boolean", "Z");
		Identifier.put("void", "V");
		return Identifier;
	}
	
	/**
	 * Writes one entry per accepted class to a new or truncated file at path. Each element must be
	 * a Class, since it is cast without a check. Skipped are arrays, names starting with java
	 * (which also covers javax) or android, names rejected by accept in dump mode, and repeated
	 * paths. Any exception prints its trace and ends the loop, so later classes are not written.
	 */
	public void generate(Object[] clzs,String path)
	{
		try
		{
			ZipOutputStream zout=new ZipOutputStream(new FileOutputStream(path, false));
			Set<String> already=new HashSet<String>();
			for(Object obj:clzs)
			{
				Class<?> clz=(Class<?>) obj;
				if(clz.isArray())
					continue;
				// Builds the internal path from the binary name, e.g. cn.edu.A$B becomes
				// cn/edu/A$B.class, so each nested class gets its own entry.
				String filePath=clz.getName().replaceAll("\\.", "/")+".class";
				if(filePath.startsWith("java"))
					continue;
				if(filePath.startsWith("javax"))
					continue;
				if(filePath.startsWith("android"))
					continue;
				// accept is consulted only in dump mode, so clzRegx must be set before generate
				// whenever dumpCode is true.
				if(dumpCode&&!accept(clz.getName()))
				{
					continue;
				}
				// A duplicate would otherwise call putNextEntry with a name already written, which
				// ZipOutputStream rejects with an exception.
				if(already.contains(filePath))
					continue;
				already.add(filePath);
				zout.putNextEntry(new ZipEntry(filePath));
				// getClzByte still returns a one-byte array on failure, so the entry is written
				// with that content instead of aborting the jar.
				byte[] clzBytes=getClzByte(clz);
				zout.write(clzBytes);
				zout.closeEntry();
			}
			zout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Normalizes a type's toString into an internal name: it drops a leading "class " or
	 * "interface ", cuts any generic arguments and turns dots into slashes, e.g. "class
	 * java.lang.String" becomes "java/lang/String" and "java.util.Map<K, V>" becomes
	 * "java/util/Map".
	 */
	private static String change(String s)
	{
		if(s.startsWith("class "))
			s=s.substring(6);
		if(s.startsWith("interface "))
			s=s.substring(10);
		if(s.contains("<"))
			s=s.substring(0,s.indexOf("<"));
		return s.replaceAll("\\.", "/");
	}

	/**
	 * Builds a generic signature fragment recursively. A parameterized type gives its raw internal
	 * name with each argument inside angle brackets, e.g. Map<String,Integer> becomes
	 * Ljava/util/Map<Ljava/lang/String;Ljava/lang/Integer;>;. A type variable becomes TName;.
	 * Generic arrays get a [ prefix and plain classes defer to printDesc. Wildcards use the first
	 * lower bound with -, else the first upper bound with +, and * only when both bound lists are
	 * empty.
	 */
	public static String printSignature(Type type)
	{
		StringBuilder ret=new StringBuilder();
		if(type instanceof ParameterizedType)
		{
			ret.append("L"+change(type.toString()));
			ret.append("<");
			Type[] types = ((ParameterizedType) type).getActualTypeArguments();
			for(Type t:types)
			{
				ret.append(printSignature(t));
			}
			ret.append(">;");
		}
		else if(type instanceof TypeVariable)
		{
			// A variable that is neither a class parameter nor already recorded is declared in
			// genericMethod with an Object bound. The leading ";" makes the check match whole
			// names, so B does not count as recorded when only AB is.
			if(!genericTypes.contains(type.toString())&&!(";"+genericMethod).contains(";"+type+":"))
				genericMethod.append(type.toString()+":Ljava/lang/Object;");
			ret.append("T"+type.toString()+";");
		}
		else if(type instanceof GenericArrayType)
		{
			ret.append("[");
			Type arrayType=((GenericArrayType)type).getGenericComponentType();
			ret.append(printSignature(arrayType));
		}
		else if(type instanceof Class<?>)
		{
			ret.append(printDesc(type));
		}
		else if(type instanceof WildcardType)
		{
			WildcardType wType=(WildcardType) type;
			if(wType.getLowerBounds().length>0)
				ret.append("-").append(printSignature(wType.getLowerBounds()[0]));
			else if(wType.getUpperBounds().length>0)
				ret.append("+").append(printSignature(wType.getUpperBounds()[0]));
			else
				ret.append("*");
		}
		return ret.toString();
	}

	/**
	 * Produces the erased descriptor of a Class: primitives map through Identifier, arrays keep
	 * their own descriptor form, and other classes are wrapped as L...;. For example int.class
	 * gives I, String[].class (printed "class [Ljava.lang.String;") gives [Ljava/lang/String;, and
	 * String.class gives Ljava/lang/String;.
	 */
	public static String printDesc(Type t)
	{
		StringBuilder ret=new StringBuilder();
		String s=t.toString();
		s=change(s);
		if(Identifier.containsKey(s))
			ret.append(Identifier.get(s));
		else
		{
			if(s.startsWith("["))
				ret.append(s);
			else
				ret.append("L"+s+";");
		}
		return ret.toString();
	}


	/**
	 * Emits the class header. The signature lists each type parameter with an Object bound, then
	 * the generic superclass, then each generic interface; Test<U,S,V>, for example, starts with
	 * <U:Ljava/lang/Object;S:Ljava/lang/Object;V:Ljava/lang/Object;>. Parameter names are added to
	 * genericTypes first, so later printSignature calls do not treat them as method-level. Class
	 * annotations are visited as runtime-visible.
	 */
	private static void printClass(Class<?> c,Annotation[] annotations,ClassWriter cw)
	{
		int accessFlags=c.getModifiers();
		StringBuilder signature=new StringBuilder();
		Type[] parameterizedTypes=c.getTypeParameters();
     	if(parameterizedTypes.length!=0)
     	{
     		signature.append("<");
     	}
     	for(Type type:parameterizedTypes)
     	{
     		genericTypes.add(type.toString());
     		signature.append(type.toString()+":Ljava/lang/Object;");
     	}
     	
        if(parameterizedTypes.length!=0)
     	{
     		signature.append(">");
     	}
		String superClassName="";
		// Interfaces and Object itself report no superclass; the class file then still names
		// java/lang/Object.
		if(c.getSuperclass()==null)
			superClassName="java/lang/Object";
		else
			superClassName=printDesc(c.getSuperclass());
		Type genericSuperClass=c.getGenericSuperclass();
		String s="";
		// The generic superclass is null in the same cases, so the signature still carries an
		// Object superclass.
		if(genericSuperClass==null)
			s="Ljava/lang/Object;";
		else
			s=printSignature(genericSuperClass);
		signature.append(s);
		Type[] inters = c.getInterfaces();
		String[] interfaces=new String[inters.length];
		Type[] genericInterface=c.getGenericInterfaces();
		// getInterfaces and getGenericInterfaces list the same interfaces in the same order, so
		// index i pairs the erased name with its generic form.
		for(int i = 0; i < inters.length; i++)
		{
			interfaces[i] = change(inters[i].toString());
			if(interfaces[i].startsWith("interface "))
				interfaces[i]=interfaces[i].substring(10);
			s=printSignature(genericInterface[i]);
			signature.append(s);
		}
		// The super name goes through uglyChange because printDesc wraps it as "L...;".
		cw.visit(Opcodes.V1_7, accessFlags, c.getName().replaceAll("\\.", "/"), signature.toString(), uglyChange(change(superClassName)), interfaces);
		for(Annotation ann:annotations)
		{
	    	String annDesc = printDesc(ann.annotationType());
	    	cw.visitAnnotation(annDesc, true);
		}
    }
	
	// Turns a descriptor "Lpkg/Name;" back into the internal name "pkg/Name".
	public static String uglyChange(String superClz)
	{
		if(superClz.startsWith("L"))
			return superClz.substring(1, superClz.length()-1);
		else
			return superClz;
	}
	
	/**
	 * Emits one method. desc is built from erased parameter and return types, and signature from
	 * generic ones. Building the signature fills genericMethod with the type variables the method
	 * introduces, so it must run before visitMethod, which puts them in angle brackets in front.
	 * For example testGeneric(B,T,S), in a class that declares S, gets
	 * <B:Ljava/lang/Object;T:Ljava/lang/Object;>(TB;TT;TS;) followed by its return signature.
	 */
	public static void printMethod(Method m,Annotation[] annotations,ClassWriter cw)
	{
		int accessFlags=m.getModifiers();
		StringBuilder signature=new StringBuilder();
		StringBuilder desc=new StringBuilder();

		Type[] argsDesc=m.getParameterTypes();
		desc.append("(");
		for(Type arg:argsDesc)
		{
			desc.append(printDesc(arg));
		}
		desc.append(")");
		desc.append(printDesc(m.getReturnType()));
		
		Type[] args=m.getGenericParameterTypes();
		signature.append("(");
		for(Type arg:args)
		{
			signature.append(printSignature(arg));
		}
		signature.append(")");
		Type ret=m.getGenericReturnType();
		signature.append(printSignature(ret));
		Type[] exceptions=m.getExceptionTypes();
		String[] ex = new String[exceptions.length];
		for(int i = 0; i < ex.length; i++)
		{
			// Exception classes print as "class pkg.Name", and change turns them into internal
			// names such as java/io/IOException.
			String exName=exceptions[i].toString();
			if(exName.startsWith("class "))
				exName=exName.substring(6);
			ex[i]=change(exName);
		}
		String gMethod="";
		if(genericMethod.length()!=0)
		{
			gMethod="<"+genericMethod.toString()+">";
		}
		MethodVisitor mv = cw.visitMethod( accessFlags, m.getName(), desc.toString(), gMethod+signature.toString(),ex);
		// The buffer is reset right after the visit so this method's type variables do not carry
		// into the next member's signature.
		genericMethod=new StringBuilder();
		
		for(Annotation ann:annotations)
		{
	    	String annDesc = printDesc(ann.annotationType());
	    	mv.visitAnnotation(annDesc, true);
		}
		
        mv.visitCode();
		// A body is written only in dump mode and only when none of the native, interface or
		// abstract bits are set; otherwise only visitCode and visitEnd are emitted.
		if((accessFlags&(Modifier.NATIVE|Modifier.INTERFACE|Modifier.ABSTRACT))==0)
		{
			if(dumpCode)
				printCode(mv,m);
		}
		
        mv.visitEnd();
	}
	
	/**
	 * Running totals across all calls: errorClz counts classes whose generation threw, and
	 * totalClz counts those that finished.
	 */
	public static int errorClz=0;
	public static int totalClz=0;
	
	/**
	 * Regular expressions that accept matches against full binary class names; empty entries are
	 * ignored.
	 */
	public static String[] clzRegx;
	/**
	 * When true, generate filters classes by clzRegx and printMethod fills in concrete method
	 * bodies.
	 */
	public static boolean dumpCode=false;
	/**
	 * Type parameter names of every class processed so far; entries are only added.
	 */
	private static List<String> genericTypes=new ArrayList<String>();
    /**
     * Method-level type variable declarations, each as Name:Ljava/lang/Object;, gathered by
     * printSignature and cleared after each method, constructor or field.
     */
    private static StringBuilder genericMethod=new StringBuilder();
	
	/**
	 * Rejects names containing $Proxy, then accepts on the first non-empty pattern that matches
	 * the whole name, since String.matches anchors at both ends. With no match, or an empty array,
	 * it returns false.
	 */
	private static boolean accept(String clzName)
	{
		if(clzName.contains("$Proxy"))
			return false;
		for(String regx:clzRegx)
		{
			if(regx.length()==0)
				continue;
			if(clzName.matches(regx))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes a stub body: each line of the text from APIPorter.getCodeStr is pushed as a string
	 * constant and passed to a static call to Insn.str, and then a zero or null of the return type
	 * is returned. boolean, byte, char and short use ICONST_0 with IRETURN because the JVM returns
	 * them as int.
	 */
	private static void printCode(MethodVisitor mv,Method m)
	{
		
		String code = APIPorter.getCodeStr(m);
		Scanner sc=new Scanner(new ByteArrayInputStream(code.getBytes()));
		while(sc.hasNextLine())
		{
			String nextLine=sc.nextLine();
			mv.visitLdcInsn(nextLine);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "Insn", "str", "(Ljava/lang/String;)V");
		}
		sc.close();
		Class<?> c=m.getReturnType();
		if(c==int.class)
		{
			mv.visitLdcInsn(Integer.valueOf("0"));
			mv.visitInsn(Opcodes.IRETURN);
		}
		else if(c==double.class)
		{
			mv.visitLdcInsn(Double.valueOf("0"));
			mv.visitInsn(Opcodes.DRETURN);
		}
		else if(c==float.class)
		{
			mv.visitLdcInsn(Float.valueOf("0"));
			mv.visitInsn(Opcodes.FRETURN);
		}		
		else if(c==long.class)
		{
			mv.visitLdcInsn(Long.valueOf("0"));
			mv.visitInsn(Opcodes.LRETURN);
		}
		else if(c==void.class)
		{
			mv.visitInsn(Opcodes.RETURN);
		}
		else if(c==boolean.class||c==byte.class||c==char.class||c==short.class)
		{
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitInsn(Opcodes.IRETURN);
		}
		else
		{
			mv.visitInsn(Opcodes.ACONST_NULL);
			mv.visitInsn(Opcodes.ARETURN);
		}
		// the writer computes both sizes
		mv.visitMaxs(0, 0);
	}
	
	/**
	 * Serializes one class. The header is visited first, then every declared method, constructor
	 * and field; getDeclared* leaves inherited members out. Any Throwable is caught: errorClz is
	 * bumped, the trace is printed and a one-byte array is returned, so the declared
	 * ClassNotFoundException never propagates.
	 */
	public byte[] getClzByte(Class<?> c)
			throws ClassNotFoundException 
	{
		try
		{
			// ASM computes max stack and locals of dumped code, but no frames.
			ClassWriter cw=new ClassWriter(ClassWriter.COMPUTE_MAXS); 
			Annotation[] annotations=c.getDeclaredAnnotations();
			printClass(c, annotations, cw);
			for(Method m:c.getDeclaredMethods())
			{
				annotations = m.getDeclaredAnnotations();
				printMethod(m, annotations, cw);
			}
			for(Constructor<?> con:c.getDeclaredConstructors())
			{
				annotations = con.getDeclaredAnnotations();
				printConstructor(con, annotations, cw);
			}
			for(Field f:c.getDeclaredFields())
			{
				annotations = f.getDeclaredAnnotations();
				printField(f, annotations, cw);
			}
			cw.visitEnd();
			totalClz++;
			return cw.toByteArray();
		} catch(Throwable e)
		{
			errorClz++;
			e.printStackTrace();
			return new byte[]{1};
		}
	}
	
	
	
	/**
	 * Emits a constructor as <init> with a void return in both descriptor and signature. It gets
	 * no body, only visitCode and visitEnd. genericMethod is cleared after the visit, so type
	 * variables collected from its parameters are not declared in its signature.
	 */
	private static void printConstructor(Constructor<?> con,Annotation[] annotations,ClassWriter cw)
	{
		int accessFlags=con.getModifiers();
		StringBuilder signature=new StringBuilder();
		StringBuilder desc=new StringBuilder();

		Type[] argsDesc=con.getParameterTypes();
		desc.append("(");
		for(Type arg:argsDesc)
		{
			desc.append(printDesc(arg));
		}
		desc.append(")V");
		
		Type[] args=con.getGenericParameterTypes();
		signature.append("(");
		for(Type arg:args)
		{
			signature.append(printSignature(arg));
		}
		signature.append(")V");
		Type[] exceptions=con.getExceptionTypes();
		String[] ex = new String[exceptions.length];
		for(int i = 0; i < ex.length; i++)
		{
			String exName=exceptions[i].toString();
			if(exName.startsWith("class "))
				exName=exName.substring(6);
			ex[i]=change(exName);
		}
		MethodVisitor mv = cw.visitMethod( accessFlags, "<init>", desc.toString(), signature.toString(), ex);
		genericMethod=new StringBuilder();
		for(Annotation ann:annotations)
		{
	    	String annDesc = printDesc(ann.annotationType());
	    	mv.visitAnnotation(annDesc, true);
		}
        mv.visitCode();
        mv.visitEnd();
	}
	
	/**
	 * Emits a field with its erased descriptor, its generic signature and no constant value;
	 * genericMethod is cleared because printSignature may have recorded a type variable there.
	 */
	private static void printField(Field f,Annotation[] annotations,ClassWriter cw)
	{
		int accessFlags=f.getModifiers();
		String desc=printDesc(f.getType());
		String signature=printSignature(f.getGenericType());
		genericMethod=new StringBuilder();
		FieldVisitor fv = cw.visitField(accessFlags, f.getName(), desc, signature, null);
		fv.visitEnd();
		for(Annotation ann:annotations)
		{
	    	String annDesc = printDesc(ann.annotationType());
	    	fv.visitAnnotation(annDesc, true);
		}
	}
}
