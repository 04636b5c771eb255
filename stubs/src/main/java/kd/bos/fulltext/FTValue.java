// Stand-in for the host platform's FTValue.
package kd.bos.fulltext;

public class FTValue {
}
