// Stand-in for the host platform's SequenceReader.
package kd.bos.orm.sequence;

public class SequenceReader {
}
