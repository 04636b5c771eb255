// Stand-in for the host platform's BusinessDataReader.
package kd.bos.data;

public class BusinessDataReader {
}
