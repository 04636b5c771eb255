// Stand-in for the host platform's DataMutex.
package kd.bos.mutex;

public class DataMutex {
}
