// Stand-in for the host platform's FTFilterExp.
package kd.bos.fulltext;

public class FTFilterExp {
}
