// Stand-in for the host platform's FTCompare.
package kd.bos.fulltext;

public class FTCompare {
}
