/*
 * Generic interface with no members, implemented by the Test fixture.
 */
package cn.edu.belriza.apiminier.debug.jar;

public interface Testable<S> {

}
