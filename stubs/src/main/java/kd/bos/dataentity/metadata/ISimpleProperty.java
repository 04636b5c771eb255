// Stand-in for the host platform's ISimpleProperty.
package kd.bos.dataentity.metadata;

public class ISimpleProperty {
}
