// Stand-in for the host platform's ObjectConverter.
package kd.bos.dataentity.entity;

public class ObjectConverter {
}
