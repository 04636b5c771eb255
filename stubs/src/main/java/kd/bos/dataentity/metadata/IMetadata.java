// Stand-in for the host platform's IMetadata.
package kd.bos.dataentity.metadata;

public class IMetadata {
}
