/*
 * Value type for the GeoCoordinate tag, holding package-private longitude and latitude doubles.
 */
package cn.edu.belriza.apiminier.semantics.bean;

public class GeoCoordinate {
	double longitude;
	double latitude;
}
