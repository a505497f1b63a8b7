/*
 * Holds three values of independent types, visible only within this package.
 */
package cn.edu.belriza.flowdroid.analysis.antiobs;

public class Tuple<S1,S2,S3> {
    S1 first;
    S2 second;
    S3 third;
    Tuple(S1 first,S2 second,S3 third){
        this.first=first;
        this.second=second;
        this.third=third;
    }
}
