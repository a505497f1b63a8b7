/*
 * Generic superclass with two parameters for the Test fixture, with only a no-argument
 * constructor.
 */
package cn.edu.belriza.apiminier.debug.jar;

public class TestSuper<T,S> {
	
	public TestSuper()
	{
		
	}
}
