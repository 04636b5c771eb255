// Stand-in for the host platform's BusinessDataWriter.
package kd.bos.data;

public class BusinessDataWriter {
}
