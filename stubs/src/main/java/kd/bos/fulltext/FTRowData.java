// Stand-in for the host platform's FTRowData.
package kd.bos.fulltext;

public class FTRowData {
}
