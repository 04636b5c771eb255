// Stand-in for the host platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

public class IDataEntityProperty {
}
