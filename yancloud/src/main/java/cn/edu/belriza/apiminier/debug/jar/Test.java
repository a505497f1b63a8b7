/*
 * Test is a fixture of generic shapes for JarGenerator: class type parameters, array and nested
 * generic arguments to its superclass and interface, an inner generic class, and throwing,
 * abstract, final, annotated and generic methods. main writes the four fixture classes to
 * ./generated.jar, then prints each declared method of Test in generic form for comparison with
 * the output.
 */
package cn.edu.belriza.apiminier.debug.jar;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class Test<U,S,V> extends TestSuper<S[][],Test<S,Integer,TestSuper<U,Integer>>> implements Runnable,Testable<Test<U,S,Integer>> {
	public int a=1;
	public Map<ArrayList<String>,Test> x = new HashMap<ArrayList<String>, Test>();
	Integer i=new Integer(2);
	public static boolean c;
	/**
	 * Its own S shadows Test's S, so the middle argument in extends Test<U,S,V> is the inner
	 * class's variable.
	 */
	public class innerClass<S> extends Test<U,S,V>{
		int a;
		Test b;
		protected void testAbstract() {
			
		}
		@Override
		public long skip(int n) throws Exception {
			return 0;
		}
	}
	innerClass y;
	public abstract long skip(int n) throws Exception;
	
	public static void main(String[] args) throws Exception
	{
		System.out.println(Long.MAX_VALUE+"   VS  "+Integer.MAX_VALUE);
		String[] clzNames=new String[]{"cn.edu.belriza.apiminier.debug.jar.Test$innerClass","cn.edu.belriza.apiminier.debug.jar.Test","cn.edu.belriza.apiminier.debug.jar.TestSuper","cn.edu.belriza.apiminier.debug.jar.Testable"};
		Object[] clzs=convert(clzNames);
		JarGenerator jGen=new JarGenerator();
		jGen.generate(clzs, "./generated.jar");
		try {
			
            Class c = Class.forName("cn.edu.belriza.apiminier.debug.jar.Test");  

            Method[] declaredMethods = c.getDeclaredMethods();
            for (Method m : declaredMethods) {
                    System.out.println();
                    System.out.println(m.toGenericString());
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
    /**
     * Loads each name with Class.forName; an unknown name throws and stops main before any jar is
     * written.
     */
    private static Object[] convert(String[] clzNames) throws Exception {
    	List<Class> ret=new ArrayList<Class>();
		for(String name:clzNames){
			ret.add(Class.forName(name));
		}
		return ret.toArray();
	}

	public Test()
    {
    	
    }
    
    public Test(int a,Map<Test,String> b)
    {
    	
    }
	@Override
	public void run() {
		
	}
	
	public static Test<String,Integer,String> testMethod(int a, Test<String[],TestSuper<int[],String>,int[]> b, byte c) throws Exception
	{
		return null;
	}
	
	private final void testVoid(Map<Integer,String> a) throws IOException, ClassNotFoundException
	{
		
	}
	
	@Deprecated
	abstract protected void testAbstract();

	final int testSimple()
	{
		return 1;
	}

	/**
	 * B and T are method-level variables while S belongs to the class, so JarGenerator declares
	 * only B and T in front of this signature.
	 */
	public <B,T> Test<U,S,V> testGeneric(B b,T t,S s)
	{
		return null;
	}
}
