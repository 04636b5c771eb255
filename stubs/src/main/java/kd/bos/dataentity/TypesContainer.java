// Stand-in for the host platform's TypesContainer.
package kd.bos.dataentity;

public class TypesContainer {
}
