// Stand-in for the host platform's FTFilter.
package kd.bos.fulltext;

public class FTFilter {
}
