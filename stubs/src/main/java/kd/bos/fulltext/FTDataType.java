// Stand-in for the host platform's FTDataType.
package kd.bos.fulltext;

public class FTDataType {
}
