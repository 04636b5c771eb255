// Stand-in for the host platform's DataEntityPropertyCollection.
package kd.bos.dataentity.metadata.clr;

public class DataEntityPropertyCollection {
}
