// Stand-in for the host platform's SerializationUtils.
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
