// Stand-in for the host platform's DynamicObjectSerializationBinder.
package kd.bos.dataentity.serialization;

public class DynamicObjectSerializationBinder {
}
